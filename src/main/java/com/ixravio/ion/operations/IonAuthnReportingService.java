/*
 * Sends operations reports through an AeonOperationsLogsClient transmitter. When SSO is enabled,
 * it first rebuilds the authentication session from stored state. It then asks the server for the
 * session status and records it in SSOAuthnStateTracker. Only after that does it hand the intent
 * to the base ReportingService. Without SSO it delegates straight to the base class.
 */
package com.ixravio.ion.operations;

import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AeonOperationsLogsClient;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.util.CertUtil;

/**
 * An extension of {@link ReportingService} to ensure that SSO-based functionality is supported. This is especially
 * important to do in case this service is started without user engagement. This is only allowed if the application
 * can re-create any required session.
 *
 */
public class IonAuthnReportingService extends ReportingService {

    @Override
    public ServerTransmitter getTransmitter() {
        return new AeonOperationsLogsClient();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger.d(IonAuthnReportingService.class.getName(), "onHandleIntent");
        // An intent with no extras carries nothing to report, so it is dropped without calling the
        // base class.
        if (intent == null || intent.getExtras() == null) {
            // ignore
        } else if (IonAuthnApplication.isSSOEnabled()) {
            IonApplication securityApplication = IonApplication.getInstance();
            CertUtil.resetAll();
            // The certificate cache is cleared first, so the reload starts from fresh certificate
            // state rather than values cached earlier in the process.
            boolean success = IonAuthnSessionUtils.reloadAuthnResponse(securityApplication, false);

            // This runs whether or not the reload succeeded, so the remote session is set up from
            // the intent in both cases.
            ReportingService.initializeRemoteSession(intent);

            // If the reload failed or no session ID exists, nothing is submitted for this intent.
            // Otherwise submission waits until the asynchronous session check reports success.
            if (success && IonSecurityRequestHelper.getSessionId() != null) {
                // check if there's a session...
                IonSessionHelper.checkSession(null, new SessionCheckHandler() {

                    @Override
                    public boolean onFailure() {
                        return true;
                    }

                    @Override
                    public void onSuccess(Status status) {

                        // The status is mapped onto the SSO state before the base class runs. For
                        // example, locked becomes PIN_REQUIRED. Any other status leaves the
                        // current state unchanged.
                        switch (status) {
                            case locked:
                                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);
                                break;
                            case logged_off:
                                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGIN_REQUIRED);
                                break;
                            case unlocked:
                                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
                                break;
                            default:
                                // intentionally empty
                        }

                        // submit
                        IonAuthnReportingService.super.onHandleIntent(intent);
                    }
                });
            }
        } else {
            super.onHandleIntent(intent);
        }
    }
}
