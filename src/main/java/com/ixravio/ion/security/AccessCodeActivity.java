package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ClaimAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.apiclient.provisioning.RegionCheckAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.AccessCodeUtil;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.Validate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

/**
 * Screen for a user with a provided access code to associate the access code to a user account
 */
public class AccessCodeActivity extends IonActivity implements View.OnKeyListener, TextWatcher {
    /**
     * Log tag used by every log call here, including the static helpers that other activities can
     * call.
     */
    public static final String TAG = AccessCodeActivity.class.getSimpleName();
    /* Extra to indicate that an access code was successfully claimed */
    public static final String ACCESS_CODE_CLAIMED_EXTRA = "com.ixravio.ion.ACCESS_CODE_CLAIMED";

    /**
     * Request code; onActivityResult finishes this screen with RESULT_OK for any result that comes
     * back under it.
     */
    public static final int RETRIEVE_ACCESS_CODE = 12;

    /**
     * RESULT_FIRST_USER is 1, so this is 2; onActivityResult leaves it out of the branch that
     * deletes client certificates when no tenant is provisioned.
     */
    public static final int RESULT_RETRY = RESULT_FIRST_USER + 1;

    /**
     * Static, so it is shared by every instance and survives finish(); it picks the label text,
     * the region URL lookup, the prod flag written into credentials and the environment used for
     * the claim call. The switch menu item flips it and starts a fresh instance, which reads the
     * new value in onCreate.
     */
    public static boolean prod = true;
    /**
     * Static so it survives recreate(); requestSessionDetails and the SSO claim path set it,
     * onResume runs synchCache while it is true, and synchCache resets it to false first.
     */
    public static boolean setLoggedInOnResume = false;
    /**
     * Set by onBackPressed; onSubmitClicked consumes it once, resetting it and returning without
     * submitting.
     */
    public boolean backPressed = false;

    /**
     * Assigned in onCreate; setEditingEnabled and onPause use it to show, hide or toggle the soft
     * keyboard.
     */
    public InputMethodManager inputManager;
    public Button btnSubmit;
    public EditText editTextAccessCode;

    /**
     * Static so callers without an AccessCodeActivity can show the same provisioning error; the
     * dialog's OK listener logs out of SSO when SSO is enabled and then clears the authn response
     * and tenant from the session.
     */
    public static void showProvisioningErrorDialog(final IonActivity activity) {
        DialogInterface.OnClickListener provisioningFailOkBtnListener = (dialog, which) -> {
            if (IonAuthnApplication.isSSOEnabled()) {
                SSOAuthzManager.Factory.get().logout(activity, false, false);
            }

            IonAuthnSessionUtils.setAuthnResponse(activity, null);
            IonAuthnSessionUtils.setTenant(null);
        };

        // With a null activity no dialog is shown, so the listener never runs and nothing is
        // cleared.
        if (activity != null) {
            activity.getDialogs()
                    .showError(activity.getString(R.string.provisioning_error_title),
                            activity.getString(R.string.provisioning_error_message),
                            activity.getString(android.R.string.ok),
                            provisioningFailOkBtnListener);
        }
    }

    /**
     * Handles an HTTP 422 (Unprocessable Entity) response from a request (e.g., an access code has been used by a prior user).
     *
     * @param activity   ION Activity used to show the error dialog.
     * @param accessCode The Access Code value that the user is trying to use.
     */
    public static void handleUnprocessableEntity(final IonActivity activity, final String accessCode) {

        Logger.i(TAG, "UnprocessableEntity: begin method");

        final String accessCodeUnprocessableTitle = activity.getString(R.string.access_code_error);
        final String retryBtn = activity.getString(R.string.retry);
        final String cancelBtn = activity.getString(android.R.string.cancel);
        // The message is formatted with the access code inserted, so the user sees which code was
        // rejected.
        final String accessCodeUnprocessableMessage = activity.getString(R.string.access_code_intended_for_another_user_message, accessCode);

        if (activity.getDialogs() != null) {
            // cleanup any existing dialog if present
            activity.getDialogs().cleanup();
        }

        // Both buttons only dismiss; Retry does not resubmit, the user must enter a code again.
        DialogInterface.OnClickListener finishListener = (dialog, which) -> {
            // nothing to do, just dismiss
            dialog.dismiss();
        };
        DialogInterface.OnClickListener retryListener = (dialog, which) -> {
            // nothing to do, just dismiss
            dialog.dismiss();
        };

        // If the access code has been claimed by someone else, then inform the user.
        if (activity.getDialogs() != null) {
            //show a generic error and ask them to re-enter the Access Code
            activity.getDialogs().showError(accessCodeUnprocessableTitle, accessCodeUnprocessableMessage, null, null,
                    cancelBtn, finishListener, retryBtn, retryListener);
        }

        // Runs right after the dialog is requested rather than from a button, so the session is
        // deleted whatever the user taps.
        IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);

    }

    /**
     * Reads the same static flag every instance shares.
     */
    public static boolean isProd() {
        return prod;
    }

    /**
     * Reuses the workflow already in the session, or starts a new one, and stores the typed code
     * on it; an empty code only shows an error, while a non-empty one is saved to the session
     * before region discovery starts.
     */
    private void onSubmitClicked() {
        ProvisioningWorkflowStatus pwStatus = IonAuthnSessionUtils.getProvisioningWorkflow();
        // Checked before anything else, so a submit arriving right after a back press is dropped
        // and the flag cleared.
        if (backPressed) {
            backPressed = false;
            Logger.i(TAG, "Made attempt to submit access code with null status.");
            return;
        }
        if (pwStatus == null) {
            pwStatus = new ProvisioningWorkflowStatus();
        }
        // Marks the workflow as in discovery; both region paths set this back to false once a
        // region URL is found.
        pwStatus.discovery = true;

        pwStatus.accessCode = editTextAccessCode.getText().toString();

        // On an empty code the workflow is not saved and no progress dialog is shown.
        if (NullCheckUtils.isNullOrEmpty(pwStatus.accessCode)) {
            showEmptyAccessCodeError();
        } else {
            // set the access code in the provisioning status object
            IonAuthnSessionUtils.setProvisioningWorkflow(pwStatus);

            // The listeners of checkRegion and getCredentials hide this in onRequestFinished.
            getDialogs().showProgressDialog();

            AccessCodeActivity.this.discoverRegionForAccessCode(pwStatus);
        }
    }

    /**
     * Displays an error when the client certificate could not be saved
     */
    private void showCertificateError() {
        // A checkpoint event is logged before the dialog so the alert is recorded even if it is
        // dismissed at once.
        IonAuthnCheckpointLogger.logEvent(this, "DEVICE_CERTIFICATION_ALERT_DISPLAYED");
        getDialogs().showError(
                getString(R.string.certificate_error_title),
                getString(R.string.certificate_error_message),
                getString(android.R.string.ok), null, null, null, null, null);
    }

    /**
     * Displays an error when an access code was not entered (the length == 0 when submitted)
     */
    private void showEmptyAccessCodeError() {
        getDialogs().showError(
                getString(R.string.access_code_no_code_entered_title),
                getString(R.string.access_code_no_code_entered_message),
                getString(android.R.string.ok), null, null, null, null, null);
    }

    /**
     * The caller supplies the title: the environment switch uses the authorization title, region
     * lookup uses the access code error title; the dialog has a single OK button.
     */
    private void showUnsupportedRegionError(String title) {
        Logger.e(TAG, "Region returned for given access code not configured.");
        getDialogs().showError(
                title, getString(R.string.access_code_unsupported_region),
                null, null, getString(android.R.string.ok), null, null, null);
    }

    /**
     * Convert the tenantCredential object to the a tenant object which contains all of the user information.
     *
     * @param context a fallback context to use in case one from a resumed activity cannot be acquired
     * @param isNonUserLess user credential can be nonUserLess or with username
     *
     * @return Tenant object.
     */
    public static ProvisionedTenant convertTenant(TenantCredential tenantCredential, boolean isNonUserLess, IonActivity context) {
        // A null credential is rejected before any field is read.
        Validate.notNull(tenantCredential, "TenantCredential is null!");
        ProvisionedTenant tenant = new ProvisionedTenant();

        // With no color from the server, the tenant gets the R.color.DomainBlue colour value.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        tenant.tenantColor = (tenantCredential.tenantColor == null) ? ContextCompat.getColor(IonApplication.getInstance(), R.color.DomainBlue) : Color.parseColor(tenantCredential.tenantColor);
        // The remaining credential fields are copied one for one into the tenant.
        tenant.tenantDisplay = tenantCredential.tenantDisplay;
        tenant.tenantDomain = tenantCredential.tenantDomain;
        tenant.tenantId = tenantCredential.tenantId;
        tenant.tenantLocation = tenantCredential.tenantLocation;
        tenant.regionId = tenantCredential.regionId;
        tenant.prod = tenantCredential.prod;
        tenant.idsp = tenantCredential.idsp;
        tenant.idspDescription = tenantCredential.idspDescription;

        // The user object is always created, so callers never see a null tenant.user; for userless
        // credentials or no authn user its fields stay unset.
        tenant.user = new ProvisionedTenant.ProvisionedTenantUser();

        // User details come only from the current session's authn response, and only when the
        // credential is not userless.
        if(!isNonUserLess && IonAuthnSessionUtils.getAuthnResponse() != null &&
            IonAuthnSessionUtils.getAuthnResponse().getUser() != null) {

            User user = IonAuthnSessionUtils.getAuthnResponse().getUser();
            // The full name is formatted with the current activity's string if there is one, then
            // the passed context, then a literal pattern; for last name "Doe" and first name "Ann"
            // the last fallback gives "Doe, Ann".
            Activity currentActivity = IonActivity.getCurrentIONBaseActivity();

            // With SSO enabled the tenant keeps the user's global id, otherwise the open id.
            tenant.user.globalId = IonAuthnApplication.isSSOEnabled() ? user.getGlobalId() : user.getOpenId();
            tenant.user.username = user.getUsername();
            tenant.user.firstName = user.getFirstName();
            tenant.user.lastName = user.getLastName();

            if (currentActivity != null) {
                tenant.user.fullName = String.format(
                        currentActivity.getString(R.string.full_name), user.getLastName(), user.getFirstName());
            } else if (context != null) {
                tenant.user.fullName = String.format(
                        context.getString(R.string.full_name), user.getLastName(), user.getFirstName());
            } else {
                tenant.user.fullName = String.format("%s, %s", user.getLastName(), user.getFirstName());
            }
        }

        return tenant;
    }

    /**
     * Convert the tenantCredential object to the a tenant object which contains all of the user information.
     *
     * @param tenantCredential user credential
     * @param isNonUserLess user credential is userless or not
     *
     * @return Tenant object.
     */
    public static ProvisionedTenant convertTenant(TenantCredential tenantCredential, boolean isNonUserLess) {
        // Passing a null context leaves only the current activity or the literal pattern to format
        // the full name.
        return convertTenant(tenantCredential, isNonUserLess, null);
    }

    /**
     * Clears setLoggedInOnResume first so onResume does not sync again, then starts a cache sync
     * whose listener decides how the screen ends; the current authn response and its user must be
     * present when this is called.
     */
    private void synchCache(boolean prod, String regionId) {
        setLoggedInOnResume = false;
        // Read once before the sync starts, so the listener acts on the provision type at call
        // time.
        final boolean isNonUserLess = IonAuthnSessionUtils.getAuthnResponse().getUser().isSharedProvision();
        DeviceStorageUtil.DeviceStorageListener storageListener = new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                // Reset the ProvisioningWorkflowStatus in SessionUtils
                IonAuthnSessionUtils.setProvisioningWorkflow(null);
                // The workflow is cleared before this event, so later steps cannot resume it.
                IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this,
                        "SECURITY_ACCESS_CODE_CLAIM_END");
                // A shared provision logs out and returns RESULT_OK; otherwise the user is marked
                // logged in.
                if(isNonUserLess){
                    // Logout and go back to the badge screen.
                    IonApplication.getInstance().getAuthenticationManager().logout(AccessCodeActivity.this);
                    Logger.d(TAG, "Userless badge added. Returning to the badge screen.");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Only a false return from setLoggedIn finishes this screen; on true it stays
                    // open.
                    if (!IonAuthnHelper.setLoggedIn(true)) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                // Sent after either branch and whatever the success flag says, even when finish()
                // was just called.
                ProvisionedTenantStore.sendProvisionChangedBroadcast(prod, regionId);
            }

            // A sync already running gets no finish and no broadcast from this listener.
            @Override
            public void alreadyInProgress() {
                // do nothing
            }
        };
        // The second argument is true while a provisioning workflow is still in the session; the
        // listener clears it only on completion.
        DeviceStorageUtil.getInstance().synchronizeCache(storageListener, IonAuthnSessionUtils.getProvisioningWorkflow() != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Force all devices to show the overflow button
        forceOverflowMenu();

        super.onCreate(savedInstanceState);
        enableSecureWindow();

        // Views are looked up right after the layout is set; every later handler relies on these
        // fields being assigned here.
        setContentView(R.layout.access_code_activity_screen);

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        editTextAccessCode = (EditText) findViewById(R.id.editTextAccessCode);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView textView = (TextView) findViewById(R.id.txtAccessCode);
        // Picks the label from the static prod flag, so the instance started by the environment
        // switch shows the other label.
        textView.setText(getString(prod ? R.string.access_code : R.string.access_code_nonprod));

        Button btnDoNotHaveCode = (Button) findViewById(R.id.btnDoNotHaveCode);
        // Started with startActivity, not for a result.
        btnDoNotHaveCode.setOnClickListener(view -> {
            Intent intent = new Intent(AccessCodeActivity.this, AccessRequestActivity.class);
            startActivity(intent);
        });

        btnSubmit.setOnClickListener(view -> onSubmitClicked());
        // Stays disabled until text exists; afterTextChanged and onKey enable it.
        btnSubmit.setEnabled(false);

        // Both the key listener and the text watcher update the submit button, and Enter on the
        // hardware key path submits.
        editTextAccessCode.setOnKeyListener(this);
        editTextAccessCode.addTextChangedListener(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Up navigation is routed to onBackPressed in onOptionsItemSelected.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setIcon(android.R.color.transparent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true below keeps the inflated menu shown.
        getMenuInflater().inflate(R.menu.access_code, menu);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only events for the access code field are handled. Delete with exactly one character
        // left disables submit before it is removed (text "A" plus Delete gives length 1 and
        // disables); Enter submits only on ACTION_UP so one press submits once; any other key
        // enables submit. Returning false lets the field still process the key.
        if (v == editTextAccessCode) {
            // Disable submit when the last character is being deleted
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                if (editTextAccessCode.getText().length() == 1) {
                    btnSubmit.setEnabled(false);
                    Logger.d(TAG, "submit disabled");
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                onSubmitClicked();
            } else {
                btnSubmit.setEnabled(true);
                Logger.d(TAG, "submit enabled");
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About opens its screen and consumes the item.
        if (item.getItemId() == R.id.menu_item_about_app) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_item_switch_app) {
            // Going to non-prod needs a default non-prod base URL (getDefaultBaseUrl(!prod) with
            // prod true asks for non-prod); without one only an error is shown and the mode stays.
            // Going back to prod has no such check.
            if (prod) {
                final String baseUrlNonProd = IonApplication.getInstance().getBuildSettings().getDefaultBaseUrl(!prod);
                if (baseUrlNonProd == null) {
                    showUnsupportedRegionError(getString(R.string.application_authorization_title));
                } else {
                    // finish() does not destroy the instance at once, so the static flag is
                    // flipped before the new instance's onCreate reads it.
                    finish();
                    prod = false;
                    startActivity(new Intent(this, AccessCodeActivity.class));
                }
            } else {
                finish();
                prod = true;
                startActivity(new Intent(this, AccessCodeActivity.class));
            }

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up is treated as back, so it clears the workflow and blocks auto-login the same way.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        inputManager.toggleSoftInput(0, 0);    // Reset SoftInput to default visibility.
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the menu item to switch apps has the correct title
        menu.findItem(R.id.menu_item_switch_app).setTitle(getString(prod ?
                R.string.switch_to_nonprod_app_menu_item :
                R.string.switch_to_prod_app_menu_item));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Editing and the keyboard come back on every resume, including after recreate().
        setEditingEnabled(true);
        // After requestSessionDetails recreates the screen, the new instance's resume sees the
        // flag and syncs using the tenant stored in the session before recreate.
        if (setLoggedInOnResume) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            synchCache(tenant.prod, tenant.regionId);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 201, RESULT_OK with ACCESS_CODE_CLAIMED_EXTRA claims the code,
        // RESULT_SSO_DISABLE logs in again for the workflow's tenant, and other results are
        // handled by the failure branches below.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    boolean isFromAccessRequestActivity = data.getBooleanExtra(ACCESS_CODE_CLAIMED_EXTRA, false);
                    if (isFromAccessRequestActivity) {
                        claimAccessCode();
                    }
                }
            } else if (resultCode == SSOLoginActivity.RESULT_SSO_DISABLE) {
                // Log in again with the tenant of the current provisioning workflow
                ProvisioningWorkflowStatus pwStatus = IonAuthnSessionUtils.getProvisioningWorkflow();
                // The authn response is cleared before forceLogin, the same order getCredentials
                // uses; the workflow and its tenant credential must be in the session here.
                IonAuthnSessionUtils.setAuthnResponse(this, null);
                IonAuthnApplication.getInstance().getAuthenticationManager().forceLogin(this, pwStatus.tenantCredential.tenantDisplay, false);
            } else {
                // With no provisioned tenant and a result other than RESULT_RETRY, a
                // provision-fail flag shows the dialog, otherwise device certificates are cleaned
                // up. Example: RESULT_RETRY with an empty store skips this, fails the
                // RESULT_CANCELED test too, and nothing happens.
                if (ProvisionedTenantStore.getAll().isEmpty() && (resultCode != RESULT_RETRY)) {
                    if (data != null && data.getBooleanExtra("LOGIN_PROVISION_FAIL", false)) {
                        showProvisioningErrorDialog(this);
                    } else {
                        // Removes every client certificate from the device and invalidates the
                        // request queue, the same queue getCredentials invalidates after saving a
                        // certificate.
                        CertUtil.deleteAllClientCertsFromDevice();
                        IonAuthnApplication.getInstance().invalidateRequestQueue();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (data != null && data.getBooleanExtra("LOGIN_PROVISION_FAIL", false)) {
                        showProvisioningErrorDialog(this);
                    } else {
                        // A plain cancel ends the screen as failed but keeps the session.
                        finishWithFail(false);
                    }
                }
            }
        } else if (requestCode == RETRIEVE_ACCESS_CODE) {
            // Any result under this request code ends the screen with RESULT_OK.
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE) {
            //Get the provisioning workflow from the Session
            ProvisioningWorkflowStatus pwStatus = IonAuthnSessionUtils.getProvisioningWorkflow();
            // The workflow must exist; with a null access code on its credential no error is
            // shown.
            Validate.notNull(pwStatus, "No provisioning workflow object in the cache!");
            //Pull out the access code
            final String accessCodeStr = pwStatus.tenantCredential.accessCode;
            if (accessCodeStr != null) {
                //show appropriate error message.
                handleUnprocessableEntity(this, accessCodeStr);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The workflow is cleared and backPressed set before super finishes the screen, so a late
        // submit cannot restart provisioning.
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        backPressed = true;
        // Prevent autoLogin
        IonAuthnHelper.attemptAutoLogin = false;
        super.onBackPressed();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Logger.d(TAG, "afterTextChanged");
        // Recomputes submit state from the final text length after every edit, covering changes
        // that onKey never sees.
        if (editable.length() > 0) {
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }
    }

    /**
     * Required by TextWatcher; only afterTextChanged acts on text changes.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Tries to discover the region information by the access code. First tries to discover the locally
     * and on fails asks the provisioning api.
     *
     * @param pwStatus provisioning workflow status with the access code.
     */
    public void discoverRegionForAccessCode(final ProvisioningWorkflowStatus pwStatus) {

        // attempt to get region locally from access code
        try {
            // decodeRegion throws IllegalArgumentException for a code it cannot decode, which the
            // catch turns into the API lookup; a decoded region with no URL falls through to
            // checkRegion as well.
            String region = AccessCodeUtil.decodeRegion(pwStatus.accessCode);
            // verify that we have a url for the region
            String url = IonSecurityRequestHelper.getRegionUrl(prod, region);
            if (url != null) {
                // Editing stops only once a region URL is known, so a failed local decode leaves
                // the field editable.
                setEditingEnabled(false); // disable editing now that we have a valid access code while getting the identity providers

                TenantCredential credential = new TenantCredential();
                pwStatus.tenantCredential = credential;
                credential.regionId = region;
                credential.prod = prod;
                pwStatus.discovery = false;
                // Must be stored before getCredentials, which rereads the workflow from the
                // session and returns early when the tenant credential is missing.
                IonAuthnSessionUtils.setProvisioningWorkflow(pwStatus);
                getCredentials(region);
                return;
            }
        } catch (IllegalArgumentException ex) {
            // could not decode the region from access code
            Logger.d(TAG, "Could not decode the region from the access code");
        }

        // could not determine the region locally so try the provisioning api for discovery
        checkRegion(pwStatus);
    }

    /**
     * Asks the provisioning API for the code's region. A missing region id or unsupported region
     * shows an error; a supported one fills a new tenant credential and continues with
     * getCredentials. Request errors split into a communication dialog with retry, finishing as
     * failed for server errors, or an invalid-code dialog.
     */
    public void checkRegion(final ProvisioningWorkflowStatus pwStatus) {
        CernResponseListenerImpl<CernResponse<RegionCheckAccessCodeResponse>> listener =
                new CernResponseListenerImpl<CernResponse<RegionCheckAccessCodeResponse>>() {
                    @Override
                    public void onResponse(final CernResponse<RegionCheckAccessCodeResponse> response) {
                        Logger.d(TAG, "found region for access code");
                        //if response.data is not null
                        if (response.data == null || response.data.getId() == null) {
                            // could not find region for access code
                            DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishWithFail(false);

                            // Retry has no listener here, so it does not resubmit; Cancel finishes
                            // as failed.
                            DialogInterface.OnClickListener retryListener = null;
                            getDialogs().showError(getString(R.string.access_code_error),
                                    getString(R.string.access_code_not_valid_message, pwStatus.accessCode),
                                    null,
                                    null,
                                    getString(android.R.string.cancel),
                                    cancelListener,
                                    getString(R.string.retry),
                                    retryListener);

                            return;
                        }

                        // now we have the region_id
                        //verify that the  region id has ION installed
                        String url = IonSecurityRequestHelper.getRegionUrl(prod, response.data.getId());
                        if (url == null) {
                            showUnsupportedRegionError(getString(R.string.access_code_error));
                            return;
                        }

                        // Editing is disabled only after the region is confirmed, before the
                        // credential request.
                        setEditingEnabled(false); // disable editing now that we have a valid access code while getting the identity providers

                        pwStatus.tenantCredential = new TenantCredential();
                        pwStatus.tenantCredential.regionId = response.data.getId();
                        pwStatus.tenantCredential.prod = prod;
                        pwStatus.discovery = false;

                        RegionCheckAccessCodeResponse data = response.data;
                        if (data == null) {
                            showCertificateError();
                            finish();
                        } else {
                            IonAuthnSessionUtils.setProvisioningWorkflow(pwStatus);
                            getCredentials(data.getId());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "access code region check error", error);
                        // Editing comes back so the user can correct the code.
                        setEditingEnabled(true);

                        DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishWithFail(false);

                        // Retry restarts from onSubmitClicked, which reads the field again and
                        // redoes region discovery.
                        DialogInterface.OnClickListener retryListener = (dialog, which) -> onSubmitClicked();

                        if (RequestHelper.isCommunicationError(error)) {
                            getDialogs().showCommunicationError(cancelListener, retryListener);
                        } else if (RequestHelper.isServerError(error)) {
                            finishWithFail(false);
                        } else {
                            // could not find region for access code
                            getDialogs().showError(getString(R.string.access_code_error),
                                    getString(R.string.access_code_not_valid_message, pwStatus.accessCode),
                                    null,
                                    null,
                                    getString(android.R.string.cancel),
                                    cancelListener,
                                    getString(R.string.retry),
                                    null);
                        }
                    }

                    @Override
                    public void onRequestFinished() {
                        // Runs after a response or an error, hiding the progress dialog shown on
                        // submit.
                        getDialogs().hideProgressDialog();
                    }
                };

        // The lookup uses the typed code and the current environment flag.
        ProvisioningApiClient.discoverRegionForAccessCode(pwStatus.accessCode, prod, listener, this);
    }
    /**
     * Gets the tenant credentials for the access code.
     *
     * @param region access code region
     */
    public void getCredentials(final String region) {
        //Get the provisioning workflow from the Session
        final ProvisioningWorkflowStatus pwStatus = IonAuthnSessionUtils.getProvisioningWorkflow();

        //check access code workflow is not null and that a tenant credential has been saved on it
        if (pwStatus == null || pwStatus.tenantCredential == null) {
            // Returns without a request when discovery has not stored a credential on the
            // workflow.
            Logger.i(TAG, "Made attempt to get credential for access code with null status or null tenantCredential.");
            return;
        }

        getDialogs().showProgressDialog();

        CernResponseListenerImpl<CernResponse<TenantCredential>> listener = new CernResponseListenerImpl<CernResponse<TenantCredential>>() {
            @Override
            public void onResponse(final CernResponse<TenantCredential> response) {
                Logger.d(TAG, "valid access code");

                // The response object replaces the credential, so region and prod are written back
                // from the argument and the static flag before the workflow is stored again.
                pwStatus.tenantCredential = response.data;
                pwStatus.tenantCredential.regionId = region;
                pwStatus.tenantCredential.prod = prod;
                IonAuthnSessionUtils.setProvisioningWorkflow(pwStatus);
                try {
                    // The certificate is stored under the environment and region; a
                    // GeneralSecurityException shows the certificate error, finishes the screen
                    // and skips the login.
                    CertUtil.saveClientCertificate(response.data.credential, prod, pwStatus.tenantCredential.regionId);
                } catch (GeneralSecurityException e) {
                    Logger.e(TAG, "Error saving client certificate", e);

                    showCertificateError();
                    finish();
                    return;
                }

                // After the certificate is saved, the request queue is invalidated, editing
                // stopped and the authn response cleared before the forced login for the tenant's
                // display name.
                IonAuthnApplication.getInstance().invalidateRequestQueue();
                setEditingEnabled(false);
                IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, null);

                IonAuthnApplication ionAuthnApplication = IonAuthnApplication.getInstance();
                ionAuthnApplication.getAuthenticationManager()
                        .forceLogin(AccessCodeActivity.this, pwStatus.tenantCredential.tenantDisplay, false);
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                Logger.e(TAG, "access code error", volleyError);
                // Editing comes back so the user can retype the code.
                setEditingEnabled(true);

                DialogInterface.OnClickListener cancelListener = (dialog, which) -> finishWithFail(false);

                DialogInterface.OnClickListener retryListener = (dialog, which) -> onSubmitClicked();

                // Communication errors offer retry and server errors finish as failed; anything
                // else is parsed into a provisioning error from the network response.
                if (RequestHelper.isCommunicationError(volleyError)) {
                    getDialogs().showCommunicationError(cancelListener, retryListener);
                } else if (RequestHelper.isServerError(volleyError)) {
                    finishWithFail(false);
                } else {
                    //parse the error response into the provisioning error object and the code in the object
                    ProvisioningApiClient.ProvisioningError error = ProvisioningApiClient.parseProvisioningError(volleyError.networkResponse);

                    String errorTitle = getString(R.string.access_code_error);
                    String errorMessage = null;
                    String cancelButton = null;
                    String retryButton = null;

                    // A 404 means the code is unknown. Otherwise the provisioning error code
                    // decides: already claimed, expired, revoked (OK only, no retry).
                    // Any other code shows the generic server error.
                    if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        //not a valid access code
                        errorMessage = getString(R.string.access_code_not_valid_message, pwStatus.accessCode);
                        cancelButton = getString(android.R.string.cancel);
                        retryButton = getString(R.string.retry);
                    } else {
                        switch (error.code) {
                            // Already-claimed and expired codes both offer Cancel and Retry with
                            // their own messages.
                            case ProvisioningApiClient.ProvisioningError.ACCESS_CODE_ALREADY_CLAIMED:
                                // an access code has already been claimed
                                errorMessage = getString(R.string.access_code_already_claimed_message,
                                        pwStatus.accessCode);
                                cancelButton = getString(android.R.string.cancel);
                                retryButton = getString(R.string.retry);
                                break;
                            case ProvisioningApiClient.ProvisioningError.ACCESS_CODE_EXPIRED:
                                // an access code has expired
                                errorMessage = getString(R.string.access_code_expired_message,
                                        pwStatus.accessCode);
                                cancelButton = getString(android.R.string.cancel);
                                retryButton = getString(R.string.retry);
                                break;
                            case ProvisioningApiClient.ProvisioningError.ACCESS_CODE_REVOKED:
                                // an access code has been revoked
                                errorMessage = getString(R.string.access_code_revoked_message,
                                        pwStatus.accessCode);
                                // Revoked codes show a single OK button, which still runs
                                // cancelListener and so finishes the screen as failed.
                                cancelButton = getString(android.R.string.ok);
                                retryButton = null;
                                break;
                            default:
                                // An unknown error code shows the generic server error with cancel
                                // and retry listeners and returns before the specific dialog
                                // below.
                                if (getDialogs() != null) {
                                    getDialogs().showServerError(cancelListener, retryListener);
                                }
                                return;
                        }
                    }
                    // The labelled cancel button always runs finishWithFail(false); the retry
                    // button, when labelled, gets no listener here.
                    getDialogs().showError(errorTitle, errorMessage, null, null, cancelButton, cancelListener,
                            retryButton, null);
                }
            }

            @Override
            public void onRequestFinished() {
                getDialogs().hideProgressDialog();
            }
        };
        // The credential request is keyed only by the access code; region and prod are applied
        // from local values on success.
        ProvisioningApiClient.getTenantCredentials(pwStatus.accessCode, listener, this);
    }

    /**
     * Sets RESULT_CANCELED, deletes the session when asked, and clears workflow and tenant before
     * finishing; the claim paths pass true, the others false.
     */
    private void finishWithFail(final boolean shouldDeleteClientCert) {
        setResult(RESULT_CANCELED);

        if (shouldDeleteClientCert) {
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }

        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        IonAuthnSessionUtils.setTenant(null);

        finish();
    }

    /**
     * @param deregister true to enable editing of the access code and show the keyboard,
     *                   false to disable editing and hide the keyboard.
     */
    public void setEditingEnabled(boolean deregister) {
        // True enables and focuses the field, false disables it; the IME action is set to Go
        // either way.
        if (editTextAccessCode != null) {
            editTextAccessCode.setEnabled(deregister);
            editTextAccessCode.setFocusable(deregister);
            editTextAccessCode.setFocusableInTouchMode(deregister);
            editTextAccessCode.setImeOptions(EditorInfo.IME_ACTION_GO);
        }

        if (deregister) {
            if (editTextAccessCode != null) {
                editTextAccessCode.requestFocus();
            }
            // Enabling forces the keyboard up; disabling hides it using the submit button's window
            // token.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            inputManager.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
        }
    }

    /**
     * Needs a workflow whose tenant credential carries an access code, otherwise it finishes as
     * failed and deletes the session. The claim call uses the current environment and the
     * credential's region; an error response or an empty result also finishes as failed with the
     * session deleted.
     */
    public void claimAccessCode() {
        Logger.d(TAG, "claimAccessCode");

        //Get the provisioning workflow from the Session
        final ProvisioningWorkflowStatus pwStatus = IonAuthnSessionUtils.getProvisioningWorkflow();
        if(pwStatus != null) {
            Logger.d(TAG,  new StringBuilder("claimAccessCode tenant credential").append(pwStatus.tenantCredential).toString());
        } else {
            Logger.d(TAG,  "claimAccessCode tenant credential is null");
        }
        //check access code workflow is not null and that a tenant credential has been saved on it
        if (pwStatus == null || pwStatus.tenantCredential == null || pwStatus.tenantCredential.accessCode == null) {
            Logger.d(TAG, "Access Code, Tenant Credential or Provision Workflow Status is null");
            finishWithFail(true);
            return;
        }

        getDialogs().showProgressDialog();

        Logger.d(TAG, "ProvisioningApiClient.claimAccessCode is being called");

        ProvisioningApiClient.claimAccessCode(pwStatus.tenantCredential.accessCode, new CernResponseListenerImpl<CernResponse<ClaimAccessCodeResponse>>() {
            @Override
            public void onResponse(CernResponse<ClaimAccessCodeResponse> response) {

                Logger.d(TAG, String.format("claimAccessCode success: user = %s, statusCode = %s", response.data.getUsername(), response.statusCode));

                // store the associated tenant info
                final ProvisionedTenant tenant = convertTenant(pwStatus.tenantCredential, NullCheckUtils.isNullOrEmpty(response.data.getUsername()), AccessCodeActivity.this);
                IonAuthnSessionUtils.setTenant(tenant);

                // Without SSO the tenant store is filled only after the session details call; with
                // SSO it is filled here.
                if (!IonAuthnApplication.isSSOEnabled()) {
                    requestSessionDetails(pwStatus.tenantCredential, NullCheckUtils.isNullOrEmpty(response.data.getUsername()));
                } else {
                    try {
                        ProvisionedTenantStore.add(tenant);
                        Logger.i(TAG, String.format("claimAccessCode tenant %s added to the tenant store", tenant.tenantId));
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this, "SECURITY_ACCESS_CODE_CLAIM_END");
                        // A shared tenant syncs right away; otherwise the session's authn response
                        // is first marked as not a shared badge and stored back, and it must
                        // already be present.
                        if(tenant.isSharedTenant()) {
                            synchCache(tenant.prod, tenant.regionId);
                        } else {
                            // Restore AuthnResponse for user
                            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
                            authnResponse.getUser().setSharedBadge(false);
                            IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, authnResponse);
                            setLoggedInOnResume = true;
                            synchCache(tenant.prod, tenant.regionId);
                        }
                    } catch (IOException ioe) {
                        // If the store cannot be written, the provisioning error dialog replaces
                        // the progress dialog.
                        showProvisioningErrorDialog(AccessCodeActivity.this);
                        getDialogs().hideProgressDialog();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(TAG, "claimAccessCode: error claiming access code");

                CernVolley.logVolleyError("error claiming access code", error);
                finishWithFail(true);
            }

            @Override
            public void onNoContent(CernResponse<ClaimAccessCodeResponse> response) {
                Logger.d(TAG, "claimAccessCode:onResponse: Data received was null");
                finishWithFail(true);
            }
        }, this, prod, pwStatus.tenantCredential.regionId);
    }

    /**
     * Get the user details from ION
     *
     * @param tenantCredential {@link TenantCredential}
     * @param isNonUserLess if is a user less request
     */
    public void requestSessionDetails(final TenantCredential tenantCredential, final boolean isNonUserLess) {
        // Fetches the user session for the claimed tenant, updates the authn response and tenant
        // store, then recreates the screen so onResume runs synchCache.
        IonAuthnCheckpointLogger.logEvent(this, "SECURITY_REQUEST_SESSION_DETAILS_START");
        // Now that we have used the tenant access code, we need to get the session info for the tenant user from the Session/details call
        CernResponseListenerImpl<CernResponse<AuthnResponse>> listener =
                new CernResponseListenerImpl<CernResponse<AuthnResponse>>() {
                    @Override
                    public void onRequestFinished() {
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this, "SECURITY_REQUEST_SESSION_DETAILS_END");
                    }

                    @Override
                    public void onResponse(final CernResponse<AuthnResponse> response) {
                        // On success the user's shared-badge flag is set from the userless flag
                        // and the server session id is attached before the response is stored.
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this, "LOGIN_COMPLETE");

                        AuthnResponse authnResponse = response.data;
                        authnResponse.getUser().setSharedBadge(isNonUserLess);

                        authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                        IonAuthnSessionUtils.setAuthnResponse(AccessCodeActivity.this, authnResponse);
                        // A completed login resets the stored exceeded-max-attempts state to
                        // false.
                        IonAuthnSessionUtils.persistHasExceededMaxAttempts(AccessCodeActivity.this, false);
                        // Screen-capture permission now comes from the returned capabilities.
                        allowInsecureWindowCapability = authnResponse.getCapabilities().screenCaptureEnabled();
                        IonAuthnCheckpointLogger.logEvent(AccessCodeActivity.this, "SECURITY_REQUEST_SESSION_DETAILS_END");

                        // Converted after the new authn response is stored, so convertTenant fills
                        // the user fields from this response unless the credential is userless.
                        final ProvisionedTenant tenant = convertTenant(tenantCredential, isNonUserLess, AccessCodeActivity.this);
                        try {
                            ProvisionedTenantStore.add(tenant);
                            Logger.i(TAG, String.format("RequestSessionDetails - tenant %s added to the tenant store", tenant.tenantId));
                            IonAuthnSessionUtils.setTenant(tenant);
                            //Set the extra in the intent
                            getIntent().putExtra(ACCESS_CODE_CLAIMED_EXTRA, true);
                            //Sync the cache in onResume after the activity is recreated
                            setLoggedInOnResume = true;
                            // recreate() ends this instance; the new one keeps this intent with
                            // the claimed extra, and its onResume reads setLoggedInOnResume and
                            // the session tenant to run synchCache.
                            recreate();
                        } catch (IOException ioe) {
                            // A tenant store write failure shows the provisioning error and hides
                            // the progress dialog instead of recreating.
                            showProvisioningErrorDialog(AccessCodeActivity.this);
                            getDialogs().hideProgressDialog();
                        }
                    }
                };

        // encodedPath replaces any path already in LoginActivity.baseUrl with the session-details
        // path.
        LoginActivity.LoginJsonRequest request = new LoginActivity.LoginJsonRequest(Uri.parse(LoginActivity.baseUrl).buildUpon().encodedPath("authn/session/details").build().toString(), listener, getIonContext());
        // Volley does not cache this response, so each call reaches the server.
        request.setShouldCache(false);
        addRequest(request);
    }
}
