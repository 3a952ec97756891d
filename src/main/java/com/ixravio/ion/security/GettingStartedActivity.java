package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * First screen on a device that has no organization provisioned (no client certificate, or no
 * tenants). IonAuthnHelper.startGettingStarted starts it for a result with request code 12; it
 * leads to provisioning by access code and reports RESULT_OK once an organization was added.
 */
public class GettingStartedActivity extends IonActivity {

    public static final String TAG = GettingStartedActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);

        findViewById(R.id.btnGetStarted).setOnClickListener(view -> startProvisioning());
    }

    /**
     * Starts a new provisioning workflow and the access code screen, as the badge screen's
     * "add location" does.
     */
    public void startProvisioning() {
        Logger.d(TAG, "startProvisioning");
        IonAuthnSessionUtils.setProvisioningWorkflow(new ProvisioningWorkflowStatus());
        startActivityForResult(new Intent(this, AccessCodeActivity.class), AccessCodeActivity.RETRIEVE_ACCESS_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An organization was provisioned: this step is done and the caller's life cycle goes on
        // to login. Otherwise the user stays here to try again.
        if (requestCode == AccessCodeActivity.RETRIEVE_ACCESS_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
