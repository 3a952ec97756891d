package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Model object for the tenant credential response of an access code
 * (GET /devices/access_codes/{code}).
 */
public class TenantCredential extends IonModel {

    public String accessCode;
    /**
     * The client certificate issued to the device, as given to CertUtil.saveClientCertificate.
     */
    public String credential;
    public String tenantId;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    /**
     * The badge colour as "#rrggbb", or null when the tenant has none.
     */
    public String tenantColor;
    public String regionId;
    public boolean prod;
    public String idsp;
    public String idspDescription;

    /**
     * The credential itself is left out of the text.
     */
    @Override
    public String toString() {
        return "TenantCredential{accessCode='" + accessCode + "', tenantId='" + tenantId
                + "', tenantDisplay='" + tenantDisplay + "', regionId='" + regionId + "', prod=" + prod
                + ", idsp='" + idsp + "'}";
    }
}
