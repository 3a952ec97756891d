/*
 * Shows the tenant's web login page in a LoginWebView and then completes the login natively by
 * fetching the session details. onCreate checks that a tenant with a non-blank id exists, sets the
 * static baseUrl from the tenant's region, and builds loginUrl from baseUrl, the tenant session
 * path and the query parameters from appendQueryParams. onStart runs the version check and then
 * the pre-login hooks, and only after both does showLoginPage load loginUrl. When the page reports
 * that the form was submitted, submitVerifyForm copies the WebView cookies to the native side and
 * calls requestSessionDetails. That request stores the AuthnResponse and sets success, which then
 * decides the activity result and whether the activity finishes. The downloadResponseReceived and
 * success flags carry state between these lifecycle callbacks and request callbacks.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * LoginActivity is used for carrying out ION authentication. It displays the
 * login page in a {@link LoginWebView} and handles submission of the form.
 */
public class LoginActivity extends IonActivity {

    /**
     * Extra that keeps this Activity open even when a user is already logged in.
     */
    public static final String ADDITIONAL_AUTH_EXTRA = "ADDITIONAL_AUTH";

    /**
     * Extra that can be used to indicate whether to run device storage sync after completing login
     */
    public static final String COMPLETE_LOGIN_EXTRA = "COMPLETE_LOGIN";

    /**
     * Extra holding the username returned when the login is not completed
     */
    public static final String LOGIN_USER_ID_EXTRA = "LOGIN_USERID";

    /**
     * Extra to give the title of the LoginActivity, or null for default
     */
    public static final String TITLE_EXTRA = LoginActivity.class.getName() + ".TITLE_EXTRA";

    /**
     * Extra that can be used to indicate the reason LoginActivity is being called.
     */
    public static final String UNLOCKING_EXTRA = LoginActivity.class.getName() + ".UNLOCKING";

    /**
     * Identifies that the user is signing up in the provisioning workflow and does not have a {@link com.ixravio.ion.session.User} object
     * attached to their session yet.
     */
    public static final String PROVISIONING_FLAG = "provisioning";

    public static final String LOGIN_PROVISION_FAIL = "LOGIN_PROVISION_FAIL";

    /**
     * Path requested by requestSessionDetails; it is set with encodedPath, so it replaces any path
     * already in baseUrl instead of being appended to it.
     */
    public static final String GET_AUTHN_INFO = "authn/session/details";

    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Static, so every instance shares it and the most recent onCreate wins; requestSessionDetails
     * and submitVerifyForm read it, so both depend on onCreate having run first.
     */
    public static String baseUrl;

    /**
     * The %s is filled with the tenant id, so tenant id "t1" gives the path "authn/t1/session".
     */
    public static final String CREATE_SESSION_URL = "authn/%s/session";

    public static final String USERNAME_PARAM = "username";

    public static final String GLOBAL_ID_PARAM = "global_id";

    /**
     * Null when the activity has no support action bar; when it exists, onCreate configures and
     * hides it, and showActionBar shows it again.
     */
    public ActionBar actionBar;

    /**
     * The dialog currently shown by this activity, kept so that hideErrorDialog can dismiss it
     * before the login page is loaded again.
     */
    public AlertDialog alertDialog;

    /**
     * Set in onCreate; showKeyboard and hideKeyboard need it, so they must not run before
     * onCreate.
     */
    public InputMethodManager inputManager;

    /**
     * Built once in onCreate and reused both for the first page load from onStart and for every
     * retry from the error dialog.
     */
    public String loginUrl;

    /**
     * Ensures the LOGIN_SCREEN_DISPLAYED event is logged only once per activity instance, even
     * when the page is reloaded after errors.
     */
    public boolean showedFirstPage;

    public LoginWebView webView;

    // flag to indicate whether the session information has completed successfully.
    public boolean success = false;

    /**
     * Reset in onCreate and set to true just before the login page is loaded; while it is true,
     * onStart skips the version check and page load, so a restart of this activity does not load
     * the page again.
     */
    public boolean downloadResponseReceived = false;

    /**
     * Append query parameters to the URL based on the current provisioning state.
     * Appended params will look like this: url.do?native_login=true&provisioning=false&username=abc&global_id=xyz
     * @param url base URL to be appended to
     * @return the url including the query params
     */
    public static String appendQueryParams(String url) {
        // The existing path and query of url are kept and the new parameters are added after them;
        // Uri.Builder encodes each value.
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        User newUser = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        String username = null;
        String globalId = null;

        // Always added, whatever the provisioning or user state.
        urlBuilder.appendQueryParameter("native_login", "true");

        // While provisioning there is no user yet, so no user data params are added.
        if (IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            urlBuilder.appendQueryParameter(PROVISIONING_FLAG, "true");
        } else {
            urlBuilder.appendQueryParameter(PROVISIONING_FLAG, "false");
            // Prefer the tenant's user; otherwise fall back to the session user.
            if (tenant != null && tenant.user != null) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getTenant().user");
                username = tenant.user.username;
                globalId = tenant.user.globalId;
                // use the session user's open id when the tenant user has no global id
                if (globalId == null && newUser != null) {
                    globalId = newUser.getOpenId();
                }
            } else if (newUser != null) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getUser");
                username = newUser.getUsername();
            }
        }

        // Null or empty values are skipped, so during provisioning the URL carries only
        // native_login and provisioning=true.
        if (!NullCheckUtils.isNullOrEmpty(username)) {
            urlBuilder.appendQueryParameter(USERNAME_PARAM, username);
        }
        if (!NullCheckUtils.isNullOrEmpty(globalId)) {
            urlBuilder.appendQueryParameter(GLOBAL_ID_PARAM, globalId);
        }
        String urlStringAfter = urlBuilder.build().toString();

        Logger.d(TAG, String.format("appendQueryParams [ before : %s || after : %s ]", url, urlStringAfter));
        return urlStringAfter;
    }

    /**
     * Finish this activity with a result code of Activity.RESULT_CANCELED.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void loginFailedCheckpoint() {
        // Records a failed-login checkpoint event; it is called from the error path and the
        // no-tenant path of requestSessionDetails.
        IonAuthnCheckpointLogger.logEvent(this, "USER_LOGIN_FAILED");
    }

    @Override
    public void onBackPressed() {
        // Back is handled only during provisioning; otherwise the press is ignored and the user
        // stays on the login screen.
        if (IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        // reset
        downloadResponseReceived = false;

        forceOverflowMenu();
        // set up the view
        final ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
        // Without a tenant id the session URL cannot be built, so the activity finishes before the
        // layout is set and without calling setResult, which leaves the default RESULT_CANCELED.
        if (tenantInfo == null || TextUtils.isEmpty(tenantInfo.tenantId)) {
            Logger.e(TAG, "Finishing LoginActivity because tenant is null or blank");
            finish();
            return;
        }

        setContentView(R.layout.activity_login_screen);

        // False unless the caller asks for it; it only chooses the inactivity banner text below.
        boolean unlocking = getIntent().getBooleanExtra(UNLOCKING_EXTRA, false);

        webView = (LoginWebView) findViewById(R.id.loginWebView);

        RelativeLayout bannerBar = findViewById(R.id.banner_bar);
        TextView infoBanner = findViewById(R.id.login_info_banner);

        // setup the informational banner
        if("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(getIntent().getAction())) {
            // The reauthentication action is checked first, so it takes precedence over the
            // unlocking extra when both are present.
            bannerBar.setVisibility(View.VISIBLE);
            infoBanner.setText(R.string.login_info_locked);
        } else if (unlocking) {
            bannerBar.setVisibility(View.VISIBLE);
            // The fromHtml overload that takes flags exists only from API 24; older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                infoBanner.setText(Html.fromHtml(getString(R.string.login_info_inactivity), Html.FROM_HTML_MODE_LEGACY, null, null));
            } else {
                infoBanner.setText(Html.fromHtml(getString(R.string.login_info_inactivity)));
            }
        }

        // used to hide/show keyboard
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // get the toolbar and set its title and color
        actionBar = getSupportActionBar();
        // A title passed in TITLE_EXTRA wins; otherwise the tenant's display name is used.
        if (actionBar != null) {
            String title = getIntent().getStringExtra(TITLE_EXTRA);
            if (title != null) {
                actionBar.setTitle(title);
            } else {
                actionBar.setTitle(ProvisionedTenant.getDisplayName(tenantInfo));
            }
            actionBar.setDisplayUseLogoEnabled(false);
            // A fully transparent drawable, so no icon is visible next to the title.
            actionBar.setIcon(new ColorDrawable(0));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            // The bar starts hidden and appears only when showActionBar is called.
            actionBar.hide();
        }

        // This is also the host that requestSessionDetails and submitVerifyForm use later.
        baseUrl = IonSecurityRequestHelper.getRegionUrl(tenantInfo.prod, tenantInfo.regionId);
        // Build a URL for starting the login process
        Uri loginUri = Uri.parse(baseUrl)
                .buildUpon()
                .encodedPath(String.format(CREATE_SESSION_URL, tenantInfo.tenantId))
                .build();
        loginUrl = appendQueryParams(loginUri.toString());

        // Lets the login page's scripts use DOM storage in this WebView.
        webView.getSettings().setDomStorageEnabled(true);

        // Don't reuse sessions if there is no user; could be an indicator of leftover junk from provisioning
        if (IonAuthnSessionUtils.getUser() == null) {
            Logger.d(TAG, "onResume clearing potential cookies by previous login attempt");
            CernVolley.clearSessionCookie(this);
        }
        // show the progress dialog (spinner)
        getDialogs().showProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.login, menu);

        MenuItem changeLocationItem = menu.findItem(R.id.menu_item_change_location);
        MenuItem logoutItem = menu.findItem(R.id.menu_item_logout);

        // Hide both options when a custom title was given
        if (getIntent().getStringExtra(TITLE_EXTRA) == null) {
            Logger.d(TAG, "Inflating menu");

            // Hide change location when there is a user, logout when there is none
            if (IonAuthnSessionUtils.getUser() != null) {
                // A signed-in user can only log out, not switch tenant; the emergency bypass item
                // is shown only when the helper reports that it is enabled.
                changeLocationItem.setVisible(false);

                if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(this)) {
                    MenuItem emergencyBypassItem = menu.findItem(R.id.menu_emergency_call);
                    emergencyBypassItem.setVisible(true);
                }
            } else {
                // With no user there is nothing to log out of, so only change location remains.
                logoutItem.setVisible(false);
            }
        } else {
            changeLocationItem.setVisible(false);
            logoutItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu);
        // Always returns true so the menu is displayed.
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // webView is null when onCreate finished early because the tenant was missing.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        // Make sure the keyboard will be hidden even in case of switching tenant
        hideKeyboard();
        // Handle item selection
        if (item.getItemId() == R.id.menu_emergency_call) {
            // Sends the bypass intent as a broadcast and leaves this activity open.
            sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(this));
            return true;
        } else if (item.getItemId() == R.id.menu_item_change_location) {
            Logger.d(TAG, "Change Location selected");
            // Turns off auto login and clears the tenant before finishing, so the next screen does
            // not try to log in to the same tenant again; no result is set.
            IonAuthnHelper.attemptAutoLogin = false;
            IonAuthnSessionUtils.setTenant(null);
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_item_logout) {
            Logger.d(TAG, "Logout selected");
            showLogoutDialog();
            return true;
        } else if (item.getItemId() == R.id.menu_item_about_app) {
            Logger.d(TAG, "About app selected");
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            Logger.d(TAG, "Up selected");
            // Up is consumed without any navigation.
            return true;
        } else if (item.getItemId() == R.id.menu_item_refresh) {
            Logger.d(TAG, "Refresh selected");

            IonAuthnCheckpointLogger.logEvent(this, "SECURITY_REFRESH_WEBVIEW_SELECTED");
            // Reloads through the WebView's own retry handling instead of rebuilding the login
            // URL.
            webView.onRetry();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // An already logged-in user gets no use from this screen, so it closes unless the caller
        // asked for additional authentication.
        if (!getIntent().getBooleanExtra(ADDITIONAL_AUTH_EXTRA, false) && AuthenticationManager.Factory.get().isLoggedIn()) {
            finish();
        }
        View topView = getWindow().getDecorView();
        View first = topView.findViewById(android.R.id.content);
        // Restores full opacity of the content view each time the activity resumes.
        first.setAlpha(1f);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        // Runs only until a page load has started; see downloadResponseReceived.
        if (!downloadResponseReceived) {
            if (getDialogs() != null) {
                getDialogs().cleanup();
            }
            ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();

            if (tenantInfo != null) {
                // A region that resolves to no URL means there is no server to log in to, so the
                // result is set to canceled.
                String regionUrl = IonSecurityRequestHelper.getRegionUrl(tenantInfo.prod, tenantInfo.regionId);
                // Verify there is a valid URL
                if (regionUrl == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            // The page is loaded only from the version check's callback, after the pre-login hooks
            // complete; the hooks' listener runs on a UIExecutor.
            VersionChecker.checkVersion(this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // run the pre-login hooks, then show the login page
                    IonAuthnHelper
                            .executePreLoginHooks()
                            .addListener(new Runnable() {
                                             @Override
                                             public void run() {
                                                 // Set before the load so that a later onStart does
                                                 // not start the sequence again.
                                                 downloadResponseReceived = true;
                                                 showLoginPage(loginUrl);
                                             }
                                         },
                                    new UIExecutor());
                }
            });
        }

    }

    public void requestSessionDetails() {
        IonAuthnCheckpointLogger.logEvent(this, "SECURITY_REQUEST_SESSION_DETAILS_START");
        // Defaults to true, which means a full login: the session is stored and the device storage
        // sync runs. With false, only the username is returned to the caller.
        final boolean completeLogin = getIntent().getBooleanExtra(COMPLETE_LOGIN_EXTRA, true);
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        Uri builtUri;
        // encodedPath replaces the path of baseUrl, so a base URL with its own path still requests
        // exactly authn/session/details on that host.
        builtUri = builder.encodedPath(GET_AUTHN_INFO).build();

        LoginJsonRequest request = new LoginJsonRequest(builtUri.toString(),
            new CernResponseListenerImpl<CernResponse<AuthnResponse>>() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    loginFailedCheckpoint();
                    // If we received an error, just display an error dialog
                    showLoginErrorDialog(error);
                }

                @Override
                public void onRequestFinished() {
                    // A reauthentication launch also passes the outcome to the common unauthorized
                    // handler before the result is set.
                    boolean unauthorized = "com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(getIntent().getAction());
                    if (unauthorized) {
                        IonCommonResponseHandler.handleUnauthorizedLoginResult(LoginActivity.this, success);
                    }
                    // set final result for activity
                    setResult(success ? RESULT_OK : RESULT_CANCELED, getIntent());
                    IonAuthnCheckpointLogger.logEvent(LoginActivity.this, "SECURITY_REQUEST_SESSION_DETAILS_END");
                    // finish this activity depending whether the login was successful
                    if (success) {
                        // After a full login the activity finishes only after the cache sync
                        // reports completion or that a sync is already running; it finishes
                        // whether or not the sync succeeded.
                        if (completeLogin) {
                            DeviceStorageUtil.getInstance().synchronizeCache(new DeviceStorageUtil.DeviceStorageListener() {
                                @Override
                                public void alreadyInProgress() {
                                    finish();
                                }
                                @Override
                                public void onComplete(boolean successful) {
                                    finish();
                                }
                            }, false);
                        } else {
                            finish();
                        }
                    }
                }

                @Override
                public void onResponse(CernResponse<AuthnResponse> response) {
                    // A full login stores the response as the current session and marks the user
                    // as logged in.
                    if (completeLogin) {
                        IonAuthnCheckpointLogger.logEvent(LoginActivity.this, "LOGIN_COMPLETE");
                        AuthnResponse authnResponse = response.data;
                        // The session is tagged with the current server session id, and the
                        // exceeded-attempts flag is cleared after a successful login.
                        authnResponse.getUser().setSharedBadge(false);
                        authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                        IonAuthnSessionUtils.setAuthnResponse(LoginActivity.this, authnResponse);
                        IonAuthnSessionUtils.persistHasExceededMaxAttempts(LoginActivity.this, false);
                        // The server's capabilities decide whether screen capture is allowed for
                        // this session.
                        allowInsecureWindowCapability = authnResponse.getCapabilities().screenCaptureEnabled();
                        // Perform a provisioning update
                        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
                        if (tenant != null) {
                            try {
                                // An IOException while updating the provisioned tenant is only
                                // logged; the login still counts as successful.
                                ProvisionedTenantStore.update(IonAuthnSessionUtils.getTenantId(),
                                                              IonAuthnSessionUtils.getIdsp(),
                                                              tenant.isSharedTenant(),
                                                              response.data,
                                                              LoginActivity.this);
                            } catch (IOException e) {
                                Logger.w(TAG, "During provisioning update: " + e.getMessage());
                            }
                            IonAuthnHelper.setLoggedIn(true);
                        } else {
                            // Returning here skips the success flag, so the result stays canceled
                            // and the no-tenant dialog leads back to tenant management.
                            loginFailedCheckpoint();
                            showLoginNoTenantDialog();
                            return;
                        }
                    } else {
                        // Without a full login the session is not stored; only the username is put
                        // on the intent, which is returned through setResult in onRequestFinished.
                        if (response.data != null && response.data.getUser() != null && response.data.getUser().getUsername() != null) {
                            getIntent().putExtra(LOGIN_USER_ID_EXTRA, response.data.getUser().getUsername());
                        }
                    }
                    IonAuthnCheckpointLogger.logEvent(LoginActivity.this, "USER_LOGIN_SUCCESSFUL");
                    success = true;
                }

            },
            getIonContext());
        // Caching is off so that each call fetches the current session from the server.
        request.setShouldCache(false);
        addRequest(request);
    }

    public void showActionBar() {
        actionBar.show();
    }

    /**
     * Callable from the login page's JavaScript; it forces the soft keyboard open and moves focus
     * into the WebView.
     */
    @JavascriptInterface
    public void showKeyboard() {
        Logger.d(TAG, "showkeyboard");
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        webView.requestFocus(View.FOCUS_DOWN);
    }

    public void showLoginErrorDialog(final VolleyError error) {

        // The error is logged before the dialog is chosen; retry reloads loginUrl and cancel
        // returns to tenant management.
        CernVolley.logVolleyError("error accessing login page", error);

        final OnClickListener retryListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // try again
                IonAuthnCheckpointLogger.logEvent(LoginActivity.this, "SECURITY_USER_RETRY_FAILED_LOGIN");
                // Marked as loaded so that a later onStart does not run the version check again.
                downloadResponseReceived = true;
                showLoginPage(loginUrl);
            }

        };
        OnClickListener cancelLoginListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IonAuthnCheckpointLogger.logEvent(LoginActivity.this, "CANCEL_LOGIN");
                returnToTenantManagement();
            }
        };

        // If there is logged in user we show offer log out option
        if (null == IonAuthnSessionUtils.getUser()) {
            // The logout variant of the error dialog is offered only when a user is on the
            // session.
            alertDialog = getDialogs().showVolleyError(error, cancelLoginListener, retryListener);
        } else {
            alertDialog = getDialogs().showVolleyErrorWithLogoutOption(error, cancelLoginListener, retryListener);
        }
    }

    private void showLoginMessage(String loginUrl) {
        // The progress messages appear only in debug builds.
        if (!IonApplication.getInstance().isDebugBuild()) {
            return;
        }
        Logger.d(TAG, "showLoginMessage url = " + loginUrl);

        boolean connectingToDomain = false;
        if (loginUrl.contains("://millennia.")) {
            connectingToDomain = true;
        }
        boolean connectingToAppServer = false;
        if (loginUrl.contains("/login?")) {
            connectingToAppServer = true;
        }
        boolean startingSession = false;
        if (loginUrl.contains("/session")) {
            startingSession = true;
        }

        // A millennia host takes precedence: the app-server and session messages are used only
        // when the URL is not on that domain.
        if (!connectingToDomain && connectingToAppServer) {
            // check if we're connecting to the app server
            String appName = AppUtils.getAppName(this);
            String message = getString(R.string.login_progress_connecting_to_app_server, appName);
            String delayMessage = getString(R.string.login_progress_connecting_to_app_server_delayed);
            getDialogs().showAcknowledgment(message, delayMessage);
        } else if (!connectingToDomain && startingSession) {
            // check if we're starting the login session
            String message = getString(R.string.login_progress_starting_login);
            String delayMessage = getString(R.string.login_progress_connecting_to_app_server_delayed);
            getDialogs().showAcknowledgment(message, delayMessage);
        } else if (connectingToDomain) {
            // connecting to the tenant's domain
            try {
                URI uri = new URI(loginUrl);
                String domain;
                // use an empty domain when the URL has no host
                if (uri.getHost() == null) {
                    domain = "";
                } else {
                    domain = uri.getHost();
                }
                // strip a leading "www."
                if (domain.startsWith("www.")) {
                    domain = domain.substring(4);
                }
                String message = getString(R.string.login_progress_connecting_to_domain, domain);
                String delayMessage = getString(R.string.login_progress_connecting_to_domain_delayed, domain);
                getDialogs().showAcknowledgment(message, delayMessage);
            } catch (URISyntaxException e) {
                // A URL that cannot be parsed shows no message; the page load itself continues.
                Logger.e(TAG, "URL syntax exception thrown during login", e);
            }
        }
    }

    /**
     * Shown when a login response arrives but no tenant is set; OK leads back to tenant
     * management.
     */
    public void showLoginNoTenantDialog() {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToTenantManagement();
            }
        };
        String title = getString(R.string.login_dialog_no_tenant_title);
        String positiveButtonText = getString(android.R.string.ok);
        alertDialog = getDialogs().showError(title, null, positiveButtonText, buttonListener);
    }

    private void returnToTenantManagement() {
        // The result is canceled, and the screen change uses no animation.
        setResult(RESULT_CANCELED);
        overridePendingTransition(0, 0);
        // Auto login is reset only when no session response was ever stored.
        if (null == IonAuthnSessionUtils.getAuthnResponse()) {
            //We were not logged in, reset autoLogin
            IonAuthnHelper.attemptAutoLogin = false;
        }
        // The logout runs in every case, including when a session response exists.
        IonApplication.getInstance().getAuthenticationManager().logout(LoginActivity.this);
    }

    /**
     * The progress message is built from the loginUrl field while the page loaded is the url
     * argument; every shown caller passes loginUrl.
     */
    public void showLoginPage(final String url) {
        Logger.d(TAG, "showLoginPage");
        // make sure any error dialog is dismissed
        hideErrorDialog();
        // The message is shown before the error dialog is hidden on the UI thread, since
        // hideErrorDialog runs first on the calling thread.
        showLoginMessage(loginUrl);
        if (!showedFirstPage) {
            IonAuthnCheckpointLogger.logEvent(this, "LOGIN_SCREEN_DISPLAYED");
            showedFirstPage = true;
        }
        // The load is posted to the UI thread because the WebView and dialogs must be used there,
        // and callers may run on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "showLoginPage thread");
                if (getDialogs() != null) {
                    getDialogs().cleanup();
                }
                webView.loadLoginPage(url);
            }
        });
    }

    public void showLogoutDialog() {
        final OnClickListener logoutListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The logout is marked as started by the user before this activity closes.
                IonApplication.getInstance().getAuthenticationManager().userInitiatedLogout(LoginActivity.this);
                finish();
            }
        };
        final OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IonAuthnCheckpointLogger.logEvent(LoginActivity.this, "SECURITY_CANCELED_LOGOUT");
            }
        };
        String title = getString(R.string.login_screen_logout_dialog_title);
        User user = IonAuthnSessionUtils.getUser();
        String messageNoUserFormat = getString(R.string.login_screen_logout_dialog_message_no_user_format);
        String cancelText = getString(android.R.string.cancel);
        String logoutText = getString(R.string.logout);
        // The username is put into the message when a user exists; otherwise a message with no
        // user is shown.
        String messageFormat = user != null ? getString(R.string.login_screen_logout_dialog_message_format,
                                                        user.getUsername()) :
                messageNoUserFormat;
        // Uses the dialogs field directly, unlike the other methods, which call getDialogs().
        alertDialog = dialogs.showError(title, messageFormat, null, null, cancelText, cancelListener, logoutText,
                                        logoutListener);
    }

    /**
     * Runs when the login form on the page has been submitted.
     */
    public void submitVerifyForm() {
        Logger.d(TAG, "submitVerifyForm");
        // temporary feedback for developers that the login page was submitted
        IonAuthnCheckpointLogger.logEvent(this, "USER_LOGIN_SUBMIT");
        if (IonApplication.getInstance().isDebugBuild()) {
            String message = getString(R.string.login_progress_finishing_starting_session);
            String delayMessage = getString(R.string.login_progress_finishing_delay);
            getDialogs().showAcknowledgment(message, delayMessage);
        }
        // make sure we copy cookies to the native side; without this we will not have session cookies at this point
        CookieUtil.copyWebviewCookies(this, baseUrl);
        // When provisioning with a tenant credential, the caller gets RESULT_OK with the
        // access-code-claimed extra, and no session details are requested.
        if(IonAuthnSessionUtils.isInProvisioningWorkflow() && IonAuthnSessionUtils.getProvisioningWorkflow().tenantCredential != null) {
            setResult(RESULT_OK, getIntent().putExtra("com.ixravio.ion.ACCESS_CODE_CLAIMED", true));
            finish();
        } else {
            requestSessionDetails();
        }
    }

    /**
     * Hides the dialog if it is currently showing. Does nothing if there is no current dialog.
     */
    @UiThread
    public void hideErrorDialog(){
        // Clearing the reference means repeated calls do nothing.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void hideKeyboard() {
        Logger.d(TAG, "hidekeyboard");
        // The WebView's window token is used, so this requires webView to be set.
        inputManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    /**
     * A GET request that parses the session details body into an AuthnResponse.
     */
    public static class LoginJsonRequest extends IonJsonRequest<AuthnResponse> {
        public LoginJsonRequest(final String url, final CernResponseListener<CernResponse<AuthnResponse>> listener, Context context) {
            super("Retrieve authentication info", Request.Method.GET, url, listener, null, AuthnResponse.class, context);
        }

        @Override
        public void deliverError(VolleyError error) {
            // Communication and server errors skip the superclass handling whenever an error
            // listener is set; other errors, or any error without a listener, go to the
            // superclass.
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) {
                // Communication and server errors go straight to the error listener when there is one
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                    return;
                }
            }
            super.deliverError(error);
        }
    }
}
