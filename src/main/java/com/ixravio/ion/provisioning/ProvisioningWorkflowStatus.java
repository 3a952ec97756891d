package com.ixravio.ion.provisioning;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.gson.IonModel;

/**
 * This object encapsulates the status of the provisioning workflow.
 */
public class ProvisioningWorkflowStatus extends IonModel {

    /**
     * The access code of the provision.
     */
    public String accessCode = "";

    /**
     * The credential of the tenant being provisioned.
     */
    public TenantCredential tenantCredential = null;

    /*
     * Whether the provision uses discovery.
     */
    public boolean discovery = false;

    /**
     * Only accessCode and tenantCredential appear in the text. The discovery flag is left out.
     */
    @Override
    public String toString() {
        return "ProvisioningStatus{" +
                "accessCode='" + accessCode + '\'' +
                ", tenantCredential=" + tenantCredential +
                '}';
    }
}
