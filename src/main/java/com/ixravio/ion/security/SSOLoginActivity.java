/*
 * Completes an SSO sign-in after the browser login returns, or finishes unlocking a locked
 * session. onCreate reads the completion, unlocking and action values from the launching intent,
 * and onNewIntent swaps in any later intent. onResume then picks one of three paths from the
 * current intent: none (complete the unlock, or cancel), a FINISH_ACTION intent whose extras hold
 * the code or a disable flag, or any other intent (start the SSO login). The code exchange reports
 * back through SSOResponseListenerImpl, which stores the session, updates the provisioned tenant,
 * sets the result and finishes. The error dialogs clear the intent and then either restart the
 * login or log out.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Receives the SSO login callback and completes the login or the session unlock.
 */
public class SSOLoginActivity extends IonActivity {
    public static final String TAG = SSOLoginActivity.class.getSimpleName();

    public static final String SSO_CODE = "code";
    public static final String SSO_DISABLE = "disableSSO";
    /**
     * Result code returned to the caller when the callback extras ask for SSO to be turned off.
     */
    public static final int RESULT_SSO_DISABLE = 97;

    /**
     * True if the code was returned and login is to be completed.
     */
    public boolean completeLogin;
    /**
     * True if a user is unlocking a session.
     */
    public boolean unlocking;
    /**
     * Intent action used to start the login. May be either the normal login action or the reauthentication action.
     */
    public String loginAction;

    /**
     * Alert dialog shown if the login fails, allowing the user to try again.
     */
    public AlertDialog alertDialog;

    // Public no-args constructor is required for all Activity sub-classes to
    // satisfy the Android lifecycle policy.
    public SSOLoginActivity() {
        //Nothing to do here
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "onActivityResult request code = " + requestCode + " result code = " + resultCode);

        // Only the force-logout results close this screen here. Any other result leaves it open, and
        // onResume decides the next step from the current intent.
        if (resultCode == SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE ||
                resultCode == SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS) {
            Logger.d(TAG, "An SSO forced logout occurred");

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        Logger.d(TAG, "onCreate");

        super.onCreate(icicle);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to true when the extra is absent; the value is handed to the response
            // listener, where false skips storing the session and only passes the user name back.
            completeLogin = intent.getBooleanExtra("COMPLETE_LOGIN", true);
            // Compared later against the reauthentication action to decide whether the
            // unauthorized-login handler is told of success.
            loginAction = getIntent().getAction();
            unlocking = getIntent().getBooleanExtra(LoginActivity.UNLOCKING_EXTRA, false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this, so replacing the intent makes it read the SSO callback rather
        // than the intent that first started the screen.
        setIntent(intent);
    }


    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");

        super.onResume();

        Intent intent = getIntent();

        // A null intent means an earlier onResume cleared it to start the login and no callback
        // has arrived since, so the user came back without finishing.
        if (intent == null) {
            Logger.d(TAG, "onResume with intent = null");
            if (unlocking) {
                completeUnlock();
            } else {
                // Auto-login is switched off before cancelling, so the caller gets RESULT_CANCELED
                // without an automatic retry.
                IonAuthnHelper.attemptAutoLogin = false;
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (intent.getAction() != null
                && intent.getAction().equalsIgnoreCase("com.ixravio.ion.security.FINISH_ACTION")) {

            Logger.d(TAG, "onResume with FINISH_ACTION");
            if (unlocking) {
                completeUnlock();
            } else {
                Bundle extras = intent.getExtras();
                completeLogin(extras);
            }
        } else {
            Logger.d(TAG, "onResume with Login Page closed through dismissal");
            // Clearing the intent makes the next onResume take the null branch unless a callback
            // intent arrives, so the login is not started a second time.
            setIntent(null);
            // Any error dialog from an earlier attempt is dismissed before the login page opens
            // again.
            hideErrorDialog();
            SSOLoginManager.startLogin(this, unlocking);
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Hides the error dialog from the screen until it is shown again.
     */
    private void hideErrorDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            // Set to null so a second call does nothing.
            alertDialog = null;
        }
    }

    /**
     * Completes the SSO logic by code fetching and security user creation.
     */
    private void completeLogin(Bundle extras) {

        boolean disableSSO = false;
        String code = null;

        if (extras != null) {
            disableSSO = extras.getBoolean(SSO_DISABLE, false);
            code = extras.getString(SSO_CODE);
        }

        // The disable flag is checked first, so it wins even when a code is also present.
        if (disableSSO) {
            // Set feature flag back to false.
            IonAuthnApplication.getInstance().disableSSOFeatureFlag();

            // Return back to main screen with SSO disable
            setResult(RESULT_SSO_DISABLE, getIntent());
            finish();
        } else if (code == null) {
            // A callback without a code counts as a failed login, and the dialog offers a retry or
            // a logout.
            loginFailedCheckpoint();
            showServerErrorDialog();
        } else {
            final DialogController dialogController = getDialogs();
            if (getDialogs() != null) {
                // The progress dialog stays up until the listener finishes or hides it on error.
                dialogController.showProgressDialog();
            }
            // The listener gets the flags read in onCreate and holds the activity weakly, so a
            // late response after the screen is gone does nothing.
            SSOLoginManager.completeLogin(this, new SSOResponseListenerImpl(completeLogin, this, loginAction, code), code);
        }
    }

    /**
     * Completes an unlock by returning a successful set result.
     */
    private void completeUnlock() {
        // Show progress while the unlock completes.
        final DialogController dialogController = getDialogs();

        if (dialogController != null) {
            dialogController.showProgressDialog();
        }

        SSOLoginManager.completeUnlock(this, new SessionCheckHandler() {
            @Override
            public void onSuccess(Status status) {
                // Only the unlocked status counts as success; any other status cancels, as a
                // failure does.
                if (status == SessionCheckHandler.Status.unlocked) {
                    IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
                    // The tracking flag comes from the foreground IonActivity, falling back to
                    // this screen when there is none.
                    SSOAuthnStateTracker.track((currentActivity == null ? SSOLoginActivity.this : currentActivity).getSSOTracking());
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    setResult(Activity.RESULT_OK);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }

            @Override
            public boolean onFailure() {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return false;
            }
        });
    }

    /**
     * Returns the user to the tenant management screen.
     */
    private void returnToTenantManagement() {
        setResult(Activity.RESULT_CANCELED);
        // Passing 0 for both animations turns off the close transition.
        overridePendingTransition(0, 0);

        // Avoid an auto-relogin while no login has been completed yet.
        if (IonAuthnSessionUtils.getAuthnResponse() == null) {
            IonAuthnHelper.attemptAutoLogin = false;
        }

        ProvisionedTenant currentTenant = IonAuthnSessionUtils.getTenantInfo();
        if (currentTenant != null) {
            // The region URL is built from the tenant's prod flag and region id; onActivityResult
            // closes this screen when a force-logout result code comes back.
            String regionUrl = IonSecurityRequestHelper.getRegionUrl(currentTenant.prod, currentTenant.regionId);
            SSOLoginManager.startForceLogout(this, regionUrl);
        } else {
            // Without a tenant there is no region to target, so the general logout is used.
            IonApplication.getInstance().getAuthenticationManager().logout(this);
        }
    }

    /**
     * Shows an error dialog that informs the user that there is no tenant associated with their mobile id.
     */
    public void showLoginNoTenantDialog() {
        // The dialog has only an OK button, and it returns the user to tenant management.
        DialogInterface.OnClickListener dialogOnClickListener = (DialogInterface dialog, int whichButton) -> returnToTenantManagement();
        alertDialog = getDialogs().showError(getString(R.string.login_dialog_no_tenant_title), null,
                getString(android.R.string.ok), dialogOnClickListener);
    }

    private void showLoginErrorDialog(VolleyError volleyError) {
        CernVolley.logVolleyError("error accessing login page", volleyError);

        DialogInterface.OnClickListener positiveOnClickListener = (DialogInterface dialog, int whichButton) -> {
            // The intent is cleared before retrying so the next onResume does not treat the old
            // callback as a new one.
            setIntent(null);
            // Launch SSO login when dialog got clicked
            IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "SECURITY_USER_RETRY_FAILED_LOGIN");
            // This retry reuses the unlocking flag, while the server-error retry derives the mode
            // from the login action.
            SSOLoginManager.startLogin(SSOLoginActivity.this, unlocking);
        };
        DialogInterface.OnClickListener negativeOnClickListener = (DialogInterface dialog, int whichButton) -> {
            IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "CANCEL_LOGIN");
            returnToTenantManagement();
        };
    	// Cancel logs out through tenant management; retry starts the SSO login again.
    	alertDialog = getDialogs().showVolleyErrorWithLogoutOption(volleyError, negativeOnClickListener, positiveOnClickListener);
    }

    private void loginFailedCheckpoint() {
        IonAuthnCheckpointLogger.logEvent(this, "USER_LOGIN_FAILED");
    }

    private void showServerErrorDialog() {
        DialogInterface.OnClickListener positiveOnClickListener = (DialogInterface dialog, int whichButton) -> {
            setIntent(null);
            // Launch SSO login when dialog got clicked
            IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "SECURITY_USER_RETRY_FAILED_LOGIN");
            SSOLoginManager.startLogin(SSOLoginActivity.this, "com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction));
        };
        DialogInterface.OnClickListener negativeOnClickListener = (DialogInterface dialog, int whichButton) -> {
            //forced logout
            IonAuthnCheckpointLogger.logEvent(SSOLoginActivity.this, "CANCEL_LOGIN");
            // Unlike returnToTenantManagement, this cancel path never starts a force logout and
            // always uses the general logout.
            setResult(Activity.RESULT_CANCELED);
            overridePendingTransition(0, 0);

            // Avoid an auto-relogin while no login has been completed yet.
            if (IonAuthnSessionUtils.getAuthnResponse() == null) {
                IonAuthnHelper.attemptAutoLogin = false;
            }
            IonApplication.getInstance().getAuthenticationManager().logout(SSOLoginActivity.this);
        };

    	alertDialog = getDialogs().showServerErrorWithLogoutOption(negativeOnClickListener, positiveOnClickListener);
    }

    /**
     * Handles the result of exchanging the SSO code. Each callback first reads the weak reference
     * and returns at once if the activity has already been collected.
     */
    public static class SSOResponseListenerImpl extends CernResponseListenerImpl<CernResponse<SSOAuthnResponse>> {
        /**
         * Named after CernResponseListener, not after this class.
         */
        public static final String TAG = CernResponseListener.class.getSimpleName();

        public final boolean completeLogin;
        public final WeakReference<SSOLoginActivity> weakLoginActivity;
        public final String loginAction;
        public final String token;


        public SSOResponseListenerImpl(boolean completeLogin, SSOLoginActivity activity, String loginAction, String token) {
            this.completeLogin = completeLogin;
            this.weakLoginActivity = new WeakReference<>(activity);
            this.loginAction = loginAction;
            this.token = token;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final SSOLoginActivity activity = weakLoginActivity.get();
            if (activity == null) {
                return;
            }
            // Every error response counts as a failed login before anything is shown.
            IonAuthnCheckpointLogger.logEvent(activity, "USER_LOGIN_FAILED");

            // Report the failed token exchange without the token itself.
            new IonAuthnRemoteErrorLog().report(IonApplication.getInstance(),
                    "Token exchange failed (most likely due to an invalid_grant).");

            final DialogController dialogController = activity.getDialogs();
            if (activity.getDialogs() != null) {
                dialogController.hideProgressDialog();
            }
            // The error dialog lets the user retry the login or cancel to tenant management.
            activity.showLoginErrorDialog(error);

        }

        @Override
        public void onResponse(CernResponse<SSOAuthnResponse> resultData) {
            SSOLoginActivity activity = weakLoginActivity.get();
            if (activity == null) {
                return;
            }

            // When true, the full session is built; when false, only the user name is copied into
            // the result intent.
            if (completeLogin) {
                IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_COMPLETE");
                AuthnResponse authnResponse = resultData.data.toAuthnResponse();

                // The server session id and the SSO marker are set before the response is stored,
                // so the stored session carries both.
                authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authnResponse.setIsSSOSession(true);
                IonAuthnSessionUtils.setAuthnResponse(activity, authnResponse);

                // A successful login clears the stored max-attempts flag.
                IonAuthnSessionUtils.persistHasExceededMaxAttempts(activity, false);
                // Screen-capture permission for the window follows the capability returned with
                // this login.
                allowInsecureWindowCapability = resultData.data.getCapabilities().screenCaptureEnabled();

                ProvisionedTenant currentTenant = IonAuthnSessionUtils.getTenantInfo();
                // Without a tenant the login is reported as failed and no result is set; the
                // dialog's OK leads to the logout path.
                if (currentTenant == null) {
                    activity.loginFailedCheckpoint();
                    activity.showLoginNoTenantDialog();
                    return;
                }

                // A failure to write the tenant store is only logged, and the login continues.
                try {
                    ProvisionedTenantStore.update(IonAuthnSessionUtils.getTenantId(),
                            IonAuthnSessionUtils.getIdsp(), currentTenant.isSharedTenant(), authnResponse, activity);
                } catch (IOException e) {
                    Logger.w(TAG, "During provisioning update: " + e.getMessage());
                }

                // The session cookies are copied into the WebView cookie store.
                CookieUtil.copyCookiesToWebview(activity);

                //Access code Provisioning, do not set login status
                final boolean accessCode = IonAuthnSessionUtils.getProvisioningWorkflow() != null;
                if (!accessCode) {
                    //set complete login status
                    SSOLoginManager.setCompleteLoginStatus(authnResponse);
                } else {
                    // putExtra changes the activity's own intent, so the extra is still there when
                    // the result is set again with getIntent() below.
                    activity.setResult(Activity.RESULT_OK, activity.getIntent().putExtra(
                            "com.ixravio.ion.ACCESS_CODE_CLAIMED", true));
                }

                // Stop here if Zenvovo has to resync the user.
                if (ZenvovoManager.isZenvovoSupported()) {
                    // When a resync is needed, this returns before the final result and finish,
                    // leaving the screen open; in the access-code case an OK result is already
                    // set.
                    if (ZenvovoManager.shouldResync(activity, authnResponse.getUser())) {
                        return;
                    }
                }

            } else if (resultData.data != null && resultData.data.getUser() != null && resultData.data.getUser().getUsername() != null) {
                // Pass the SSO user name back through the intent.
                Intent intent = activity.getIntent();
                // The user name rides on the activity's intent, which is returned as the result
                // data below.
                intent.putExtra("LOGIN_USERID", resultData.data.getUser().getUsername());
            }


            IonAuthnCheckpointLogger.logEvent(activity, "USER_LOGIN_SUCCESSFUL");

            // Notify the reauthentication handler of the successful login.
            if ("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction)) {
                // Only a login started with the reauthentication action notifies the
                // unauthorized-login handler.
                IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, true);
            }

            IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
            if (currentActivity == null) {
                currentActivity = activity;
            }
            SSOAuthnStateTracker.track(currentActivity != null && currentActivity.getSSOTracking());
            // The result carries the same intent, including any extras added above.
            activity.setResult(Activity.RESULT_OK, activity.getIntent());
            activity.finish();
        }
    }
}
