/*
 * Shows the stored provisioned tenants in an expandable list grouped into production and
 * non-production sections, and drives login, joining a session requested by another app, and
 * tenant removal. onResume picks a path from the intent action. A null action initializes the
 * screen, the joined action looks up the tenant named in the extras and joins its session, and the
 * login-request action redisplays the list after a cancelled login or a deprovision. Login
 * completion and deprovisioning both report through onActivityResult. The intent action and
 * resumeFromDeprovision carry which path ran last between resumes.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This activity displays all the provisioned tenants to the user, and allows the user to add a new
 * tenant.
 */
public class TenantManagementActivity extends IonActivity {
    /**
     * Set to true in onActivityResult just before the deprovision request starts. It is read by
     * onResume when the intent action is null, so that resume skips device discovery and
     * auth-session setup. initializeTenantScreen resets it on every run.
     */
    public boolean resumeFromDeprovision = false;
    /**
     * Filled by refreshTenantList, and hidden while initializeAuthSession is in progress.
     */
    public ExpandableListView expandableListView;
    public static final String TAG = TenantManagementActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        forceOverflowMenu();
        super.onCreate(savedInstanceState);
        IonAuthnCheckpointLogger.logEvent(this, "BADGE_SCREEN_DISPLAYED");
        setContentView(R.layout.activity_tenant_management);
        expandableListView = findViewById(R.id.tenantList);

        // Group clicks are consumed so the groups that refreshTenantList expands cannot be
        // collapsed by the user.
        expandableListView.setOnGroupClickListener(TenantManagementActivity::consumeGroupClick);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //We need to get the new intent to know what action caused this activity to resume
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a home-category intent with NEW_TASK sends the user to
        // the launcher's home screen.
        Intent homeScreen = new Intent(Intent.ACTION_MAIN);
        homeScreen.addCategory(Intent.CATEGORY_HOME);
        homeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeScreen);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume called");
        /*
         * If a system message was successfully displayed, do not allow the rest of
         * onResume to execute. Updating the ui while a dialog is displayed can cause crashes.
         */
        if (SystemMessage.displaySystemMessage(this)) {
            return;
        }
        // The error dialog and completeLogin call setIntent(null), so the intent may be missing
        // here; a missing intent takes the same start path as a null action.
        final Intent activityIntent = getIntent();
        String activityAction = null;
        if (activityIntent != null) {
            activityAction = activityIntent.getAction();
        }

        if (activityAction == null) { // Activity called from start of application
            Logger.d(TAG, "onResume: Called through start activity");
            // True only when a deprovision result set the flag before this resume, in which case
            // discovery and auth-session setup are skipped.
            initializeTenantScreen(resumeFromDeprovision);
        } else if (activityAction.equalsIgnoreCase("com.ixravio.ion.security.JOINED_ACTION")) {
            Logger.d(TAG, "onResume: JoinAny invoked this activity");
            // Called through join any
            List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
            resumeFromJoinAnyAttempt(activityIntent.getExtras(), tenants);

        } else if (activityAction
                .equalsIgnoreCase("com.ixravio.ion.security.LOGIN_REQUEST_ACTION")) {
            /*
             * Called through cancelled login or deprovisioning.
             */
            Logger.d(TAG, "onResume: Called through cancelling login or deprovisioning");
            // Passing true skips discovery and auth-session setup; the list is redisplayed, or the
            // activity finishes if no tenants remain. Any other action leaves the screen
            // unchanged.
            initializeTenantScreen(true);
        }
    }

    /**
     * Before the Tenant Screen can be displayed, it needs to perform a few necessary actions
     * to set itself up. It needs to initialize the authentication session, rebuild
     * the Device Map, and restart the Zenvovo connection.
     *
     * @param afterDeprovision Whether this method has been called following a de-provision.
     */
    private void initializeTenantScreen(boolean afterDeprovision) {
        // Start and check for connections to the Zenvovo agent.
        if (ZenvovoManager.isZenvovoSupported()
                && !ZenvovoManager.getInstance().isImdaConnected()) {
            // Reconnects only when Zenvovo is supported and not already connected, using the
            // application instance as the context.
            ZenvovoManager.getInstance().restartConnection(IonAuthnApplication.getInstance());
        }
        /*
         * Rebuild device map through discovery. Don't re-discover devices
         * if this is preR or if this method is called following a de-provision.
         */
        if (!DeviceStorageUtil.isBeforeR() && !afterDeprovision) {
            DeviceStorageUtil.getInstance().rebuildDeviceMapThroughDiscoveryAsync(null, false);
        }
        // Cleared once consumed so the next start-path resume runs the full initialization again.
        resumeFromDeprovision = false;
        // If we have any tenants, allow the user to make a selection and refresh our view.
        // If not, close this activity.
        if (!ProvisionedTenantStore.getAll().isEmpty()) {
            if (!afterDeprovision) { // Initialize the auth session and take action as necessary
                // A true result leaves the list hidden behind a progress dialog instead of
                // refreshing it here; a false result shows the list immediately.
                if (IonApplication.getInstance().getAuthenticationManager()
                        .initializeAuthSession(this)) {
                    expandableListView.setVisibility(View.GONE);
                    getDialogs().showProgressDialog();
                } else {
                    refreshTenantList();
                }
            } else { // If we are just returning from de-provision, just show the tenant list.
                refreshTenantList();
            }
        } else { // If there are no tenants, close this activity
            // With no stored tenants there is nothing to choose, so this screen closes.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tenant_selection_menu, menu);
        super.onCreateOptionsMenu(menu);
        // Returns true so the menu is shown whatever the superclass returned.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_item_add_location == item.getItemId()) {
            // A fresh workflow status is stored in the session before AccessCodeActivity starts.
            // Its RESULT_OK with RETRIEVE_ACCESS_CODE is handled in onActivityResult like a
            // completed login and finishes this activity.
            IonAuthnCheckpointLogger.logEvent(this, "ADD_TENANT_SELECTED");
            Logger.d(TAG, "onOptionsItemSelected: User clicked the Add Tenant Button in the "
                    + "Action Bar. Beginning Provisioning Workflow.");
            // Create new ProvisioningWorkflowStatus object to track provisioning
            ProvisioningWorkflowStatus workflow = new ProvisioningWorkflowStatus();
            IonAuthnSessionUtils.setProvisioningWorkflow(workflow);
            // Launch AccessCodeActivity for adding new tenants
            startActivityForResult(new Intent(this, AccessCodeActivity.class), AccessCodeActivity.RETRIEVE_ACCESS_CODE);
            return true;
        } else if (item.getItemId() == R.id.menu_item_about_app) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }

        Logger.d(TAG, "onOptionsItemSelected: Menu item click not handled.");
        // Unhandled items fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the activity is resumed from JoinAny, join the session
     *
     * @param extras The extras contained in this Activity's intent.
     */
    private void resumeFromJoinAnyAttempt(Bundle extras, List<ProvisionedTenant> allTenants) {
        /*
         * If extras are null, just refresh the tenant list.
         */
        if (extras == null) {
            // Without extras there is no tenant to look up, so only the list is shown.
            refreshTenantList();
        }
        else {
            // The first lookup matches on tenantId, idsp and principalUri from the extras, all
            // against the snapshot passed in.
            ProvisionedTenant joinTenant = ProvisionedTenantStore.findTenant(extras.getString("tenantId"), extras.getString("idsp"), extras.getString("principalUri"), allTenants);

            if (joinTenant == null) {
                //Retry without the principal URI
                joinTenant = ProvisionedTenantStore.findTenant(extras.getString("tenantId"), extras.getString("idsp"), null, allTenants);
            }

            // A matched tenant is joined using the extras, which also carry the "code" that
            // completeLogin needs; no callback is passed.
            if (joinTenant != null) {
                joinSession(extras, joinTenant, null);
            } else {
                Logger.d(TAG, "onResume: An unsuccessful join any attempt");
                // Auto-login only happens when the flag is set and exactly one tenant exists. For
                // example, an unknown tenantId with one stored tenant logs in to that tenant,
                // while two stored tenants show the list instead. The flag is cleared first so
                // this fallback fires at most once until it is set again.
                if ((IonAuthnHelper.attemptAutoLogin) && (allTenants.size() == 1)) {
                    // Start log in process for the only tenant that we know about
                    IonAuthnHelper.attemptAutoLogin = false;
                    IonAuthnSessionUtils.setTenant(allTenants.get(0));
                    // The login-request action makes the resume after login run
                    // initializeTenantScreen(true).
                    getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
                    IonApplication.getInstance().getAuthenticationManager()
                            .forceLogin(this, null, false);
                } else {
                    refreshTenantList();
                }
            }
        }
    }

    /**
     * Displays the dialog which is shown when there is an error during the login process.
     *
     * @param cause        the volley error that caused this to be shown
     */
    private void showLoginErrorDialog(VolleyError cause) {
        // Logs the error, then offers two buttons: log out, or retry.
        CernVolley.logVolleyError("error after logging in", cause);
        getDialogs().showVolleyErrorWithLogoutOption(
                cause,
                (dialogInterface, i) -> {
                    // The intent is cleared so this activity no longer carries the join action and
                    // its extras.
                    setIntent(null);
                    ProvisionedTenant selectedTenant = IonAuthnSessionUtils.getTenantInfo();
                    // With a selected tenant, a forced SSO logout is started against that tenant's
                    // region URL, built from prod and regionId; with none, the activity is simply
                    // recreated.
                    if (selectedTenant != null) {
                        SSOLoginManager.startForceLogout(
                                this,
                                IonSecurityRequestHelper.getRegionUrl(selectedTenant.prod, selectedTenant.regionId));
                    } else {
                        recreate();
                    }
                },
                (dialogInterface, i) -> {
                    setIntent(null);
                    // Retrying logs the checkpoint and recreates the activity to start over.
                    IonAuthnCheckpointLogger.logEvent(this, "SECURITY_USER_RETRY_FAILED_LOGIN");
                    recreate();
                });
    }

    /**
     * Join session after tenant selection.
     *
     * @param extras   The extras for the Intent.
     * @param tenant   The tenant to join.
     * @param callback An optional callback to be run after the pre-login hooks complete.
     */
    public void joinSession(final Bundle extras, final ProvisionedTenant tenant, final Runnable callback) {
        IonAuthnCheckpointLogger.logEvent(this, "BADGE_SELECTED");
        Logger.d(TAG, "Join any session found tenant: " + tenant);
        // The chosen tenant becomes the session tenant, the previous authentication response is
        // cleared, and the request queue is invalidated before any login request is sent.
        IonAuthnSessionUtils.setTenant(tenant);
        IonAuthnSessionUtils.setAuthnResponse(this, null);
        IonAuthnApplication.getInstance().invalidateRequestQueue();
        // Everything after the version check runs inside its button callback, so nothing is joined
        // until that dialog path calls back.
        VersionChecker.checkVersion(this, (dialog, which) -> {
            // The pre-login hooks, are tasks asynchronously executing in background before any log-in activity.
            ListenableFuture<?> futures = IonAuthnHelper.executePreLoginHooks();
            // completeLogin runs through UIExecutor once the pre-login hooks finish, using the
            // "code" extra of the join intent.
            futures.addListener(() -> completeLogin(extras.getString("code"), tenant), new UIExecutor());
            if (callback != null) {
                // The callback is attached with an executor that runs it directly on the thread
                // that completes the futures, or at once if they are already done. It is not
                // routed through UIExecutor, so it does not wait for completeLogin.
                futures.addListener(callback, runnable -> callback.run());
            }
        });
    }

    /**
     * Complete login and update the stored record for the tenant.
     *
     * @param code                the conversation code to complete
     * @param tenantToComplete    the tenant which is about to be completed
     */
    private void completeLogin(String code, final ProvisionedTenant tenantToComplete) {
        // If SSOLoginManager.completeLogin returns false, the listener is not relied on: the
        // intent is cleared and the activity recreated.
        if (!SSOLoginManager.completeLogin(this, new CernResponseListenerImpl<com.ixravio.ion.request.CernResponse<SSOAuthnResponse>>() {
            // Set only at the end of a successful onResponse. Its value when onRequestFinished
            // runs decides between RESULT_OK and RESULT_CANCELED.
            public boolean success = false;

            @Override
            public void onRequestFinished() {
                // Reports under request code 201. onActivityResult finishes this activity on
                // RESULT_OK and ignores RESULT_CANCELED.
                TenantManagementActivity.this.onActivityResult(
                        201,
                        success ? RESULT_OK : RESULT_CANCELED,
                        TenantManagementActivity.this.getIntent());
            }

            @Override
            public void onErrorResponse(VolleyError cause) {
                IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "USER_LOGIN_FAILED");
                // A failed login logs the checkpoint and shows the logout/retry dialog.
                showLoginErrorDialog(cause);
            }

            @Override
            public void onResponse(com.ixravio.ion.request.CernResponse<SSOAuthnResponse> ssoAuthnResponse) {
                IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "LOGIN_COMPLETE");
                // The converted response is stamped with the current server session id and marked
                // as SSO before it is stored in the session.
                AuthnResponse authResponse = ssoAuthnResponse.data.toAuthnResponse();
                authResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authResponse.setIsSSOSession(true);
                IonAuthnSessionUtils.setAuthnResponse(TenantManagementActivity.this, authResponse);
                // The stored tenant record is updated with the new response. An IOException here
                // is only logged and login still completes.
                try {
                    ProvisionedTenantStore.update(
                            tenantToComplete.tenantId,
                            tenantToComplete.idsp,
                            tenantToComplete.isSharedTenant(),
                            authResponse,
                            TenantManagementActivity.this
                    );
                } catch (IOException ioException) {
                    Logger.w(TAG, "During provisioning update: " + ioException.getMessage());
                }
                // Cookies are copied to the web view after the session response is stored.
                CookieUtil.copyCookiesToWebview(TenantManagementActivity.this);
                SSOLoginManager.setCompleteLoginStatus(authResponse);
                IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "USER_LOGIN_SUCCESSFUL");
                success = true;

                // SSO tracking uses the current base activity when there is one, otherwise this
                // activity.
                IonActivity theActivityToUse = IonActivity.getCurrentIONBaseActivity();
                if (theActivityToUse == null)
                    theActivityToUse = TenantManagementActivity.this;
                SSOAuthnStateTracker.track(theActivityToUse.getSSOTracking());
                // A Zenvovo resync check runs for the logged-in user only where Zenvovo is
                // supported.
                if (ZenvovoManager.isZenvovoSupported()) {
                    ZenvovoManager.shouldResync(TenantManagementActivity.this, authResponse.getUser());
                }
            }
        }, code)) {
            setIntent(null);
            recreate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult request code = " + requestCode
                + " result code = " + resultCode);
        /*
         * If result is cancelled, or we came through the allow-login-without-SSO request with
         * no result code do not continue.
         */
        if (resultCode != RESULT_OK || requestCode == 99) {
            Logger.d(TAG, "onActivityResult cancelled or sso disabled");
            if (resultCode == SSOLoginActivity.RESULT_SSO_DISABLE) {
                if (requestCode == 202) {
                    IonApplication.getInstance().getAuthenticationManager().deprovisioningLogin(this);
                } else {
                    finish();
                }
            }
            return;
        }

        // Handle user login
        if (requestCode == 201 || requestCode == AccessCodeActivity.RETRIEVE_ACCESS_CODE) {
            Logger.d(TAG, "onActivityResult finishing login activity");
            this.finish();
            return;
        }

        // Handle Deprovisioning
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        final String userIdFromLogin = data.getStringExtra("LOGIN_USERID");

        // Remove session on server and provision store file locally
        dialogs.showProgressDialog();
        // Set before the request so that the next resume with a null action shows the list without
        // discovery or auth setup.
        resumeFromDeprovision = true;
        ProvisioningApiClient.deprovisionTenant(new CernResponseListenerImpl<com.ixravio.ion.request.CernResponse<ProvisioningApiClient.DeprovisioningError>>() {
            @Override
            public void onRequestFinished() {
                // The username for the checkpoint comes from the tenant's user when present, else
                // from the login result.
                String username = tenant.user == null ? userIdFromLogin : tenant.user.username;

                IonAuthnCheckpointLogger.logEvent(
                        TenantManagementActivity.this,
                        new Checkpoint(
                                "SECURITY_USER_INITIATED_DEPROVISION",
                                (String) null,
                                (String) null
                        ),
                        username
                );

                // When the request finishes, the session is deleted and the tenant removed, then
                // the list is refreshed and the progress dialog hidden. If no tenants remain, the
                // getting-started flow begins.
                IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
                ProvisionedTenantStore.remove(tenant);
                refreshTenantList();
                dialogs.showAcknowledgment(getResources().getString(R.string.tenant_delete_successful), null);
                dialogs.hideProgressDialog();
                if (ProvisionedTenantStore.getAll().isEmpty()) {
                    IonAuthnHelper.startGettingStarted(TenantManagementActivity.this);
                }
            }
        }, this, tenant.prod, tenant.regionId);
    }

    /**
     * Refresh tenant list.
     */
    private void refreshTenantList() {
        // Clearing the action makes the next resume take the start path unless it is set again
        // below.
        getIntent().setAction(null);
        final List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();

        //Auto-join any for a single tenant to bypass tenant screen
        if (IonAuthnHelper.attemptAutoLogin && (tenants.size() == 1)) {

            Logger.d(TAG, "refreshTenantList forcing login to the single provision");
            IonAuthnSessionUtils.setTenant(tenants.get(0));
            getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
            IonApplication.getInstance().getAuthenticationManager()
                    .forceLogin(this, null, false);
        } else {
            Logger.d(TAG, "refreshTenantList loading multiple badges");

            // Groups are keyed by their display labels, and each is expanded. There are at most
            // two groups, so the loop runs zero to two times.
            HashMap<String, List<ProvisionedTenant>> data = loadTenants();
            TenantListAdapter adapter = new TenantListAdapter(this, data);
            expandableListView.setAdapter(adapter);
            expandableListView.clearChoices();
            for (int i = 0; i < data.keySet().size(); i++) {
                expandableListView.expandGroup(i);
            }
            expandableListView.setVisibility(View.VISIBLE);
        }
        // Hidden on both paths, which also covers the dialog shown by initializeTenantScreen.
        getDialogs().hideProgressDialog();
    }

    /**
     * Splits all stored tenants into production (filter true) and non-production (filter false)
     * lists and omits any empty list. For example, two production tenants and no others give one
     * key. The map is a HashMap, so group order is not fixed.
     */
    private HashMap<String, List<ProvisionedTenant>> loadTenants() {
        HashMap<String, List<ProvisionedTenant>> tenants = new HashMap<>();

        List<ProvisionedTenant> tenantGroup;
        tenantGroup = ProvisionedTenantStore.getAll();

        List<ProvisionedTenant> prodTenants = ProvisionedTenantStore.filterTenants(tenantGroup, true);
        if (!prodTenants.isEmpty()) {
            tenants.put(getString(R.string.tenant_production), prodTenants);
        }

        List<ProvisionedTenant> nonprodTenants = ProvisionedTenantStore.filterTenants(tenantGroup, false);
        if (!nonprodTenants.isEmpty()) {
            tenants.put(getString(R.string.tenant_nonproduction), nonprodTenants);
        }

        return tenants;
    }

    // Consumes group clicks so the groups stay expanded
    public static boolean consumeGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        return true;
    }

    /**
     * Presents the label-to-tenants map as groups of tenant rows. Group and child ids are plain
     * positions, which is why hasStableIds returns false.
     */
    public class TenantListAdapter extends BaseExpandableListAdapter {

        public final Context context;
        public final List<String> groups;
        public final HashMap<String, List<ProvisionedTenant>> tenants;

        public TenantListAdapter(final Context context, final HashMap<String, List<ProvisionedTenant>> data) {
            super();
            this.context = context;
            // The key order is copied once, so group positions stay consistent across calls for
            // the life of this adapter.
            this.groups = new ArrayList<>(data.keySet());
            this.tenants = data;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // With fewer than two groups, an empty FrameLayout replaces the header, so a lone
            // group shows no title.
            if (getGroupCount() < 2) {
                return new FrameLayout(context);
            }

            String headerTitle = (String) getGroup(groupPosition);
            // A new view is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.tenant_group, parent, false);
                }
            }

            if (convertView != null) {
                TextView prodBanner = convertView.findViewById(R.id.prodBanner);
                prodBanner.setTypeface(null, Typeface.BOLD);
                prodBanner.setText(headerTitle);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The bound check uses the map's size, which equals the size of groups because both
            // come from the same keys.
            if (tenants == null || groupPosition >= tenants.size()) {
                return 0;
            }
            String key = groups.get(groupPosition);
            if (key != null) {
                List<ProvisionedTenant> tenantGroup = tenants.get(key);
                if (tenantGroup != null) {
                    return tenantGroup.size();
                }
            }
            return 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // An out-of-range group or a missing key or list gives null. childPosition must be
            // within the group's list or get throws.
            if (groupPosition >= groups.size()) {
                return null;
            }
            String key = groups.get(groupPosition);
            if (key == null) {
                return null;
            }
            List<ProvisionedTenant> tenantGroup = tenants.get(key);
            if (tenantGroup == null) {
                return null;
            }
            return tenantGroup.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // setup the view
            final ProvisionedTenant tenant = (ProvisionedTenant) getChild(groupPosition, childPosition);
            // A null tenant yields a null row view.
            if (tenant == null) {
                return null;
            }

            Logger.d(TAG, "BadgeAdapter.getView() for tenant: " + tenant);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) TenantManagementActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    convertView = inflater.inflate(R.layout.tenant_selection_view, parent, false);
                }
            }

            if (convertView != null) {
                // Listeners are reattached on every bind, so a recycled row acts on the tenant it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IonAuthnCheckpointLogger.logEvent(TenantManagementActivity.this, "BADGE_SELECTED");
                        Logger.d(TAG, "tenantList.onItemClickListener: User Selected the tenant: " + tenant);
                        IonAuthnSessionUtils.setTenant(tenant);

                        // The stored authentication response is cleared only when SSO is disabled;
                        // with SSO it is kept for the login.
                        if (!IonAuthnApplication.isSSOEnabled()) {
                            IonAuthnSessionUtils.setAuthnResponse(TenantManagementActivity.this, null);
                        }
                        IonAuthnApplication.getInstance().invalidateRequestQueue();
                        AuthenticationManager.Factory.get().forceLogin(
                                TenantManagementActivity.this,
                                null,
                                false
                        );
                    }
                });

                //Setup delete dialog UI
                final View selectedView = convertView;
                // The row stays highlighted while the confirmation is shown, and dismissal clears
                // the highlight. Choosing remove stores this tenant and starts a deprovisioning
                // login, whose result onActivityResult handles.
                convertView.setOnLongClickListener(view -> {
                    Logger.d(TAG, "tenantList.onItemLongClickListener: User attempting to delete the tenant: " + tenant);
                    selectedView.setSelected(true);
                    dialogs.showConfirmationDialog(
                            R.string.tenant_delete_title,
                            R.string.tenant_delete_message,
                            R.string.tenant_delete_keep,
                            null,
                            R.string.tenant_delete_remove,
                            (dialog, which) -> {
                                IonAuthnSessionUtils.setTenant(tenant);
                                IonApplication.getInstance().getAuthenticationManager()
                                        .deprovisioningLogin(TenantManagementActivity.this);
                            },
                            View.NO_ID,
                            null,
                            dialogInterface -> selectedView.setSelected(false)
                    );
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                });

                //Setup UI
                FrameLayout imageFrame = convertView.findViewById(R.id.imageFrame);
                ImageView sharedTenant = convertView.findViewById(R.id.sharedTenantImage);
                TextView tenantInitial = convertView.findViewById(R.id.tenantInitial);
                TextView tenantDomain = convertView.findViewById(R.id.tenant_domain_name_pretty);
                TextView tenantUsername = convertView.findViewById(R.id.tenant_name);
                TextView tenantDomainFull = convertView.findViewById(R.id.tenant_domain_name_full);
                TextView idspDescriptionText = convertView.findViewById(R.id.tenant_idsp_description);

                // Check if it is a shared tenant
                if (tenant.isSharedTenant()) {
                    sharedTenant.setVisibility(View.VISIBLE);
                    tenantInitial.setVisibility(View.GONE);
                    tenantUsername.setText(TenantManagementActivity.this.getResources().getString(R.string.tenant_name_shared));
                } else {
                    sharedTenant.setVisibility(View.GONE);
                    tenantInitial.setVisibility(View.VISIBLE);
                    tenantInitial.setText(tenant.tenantDisplay.substring(0, 1));
                    tenantUsername.setVisibility(View.VISIBLE);
                    tenantUsername.setText(tenant.user.fullName);
                }

                // Check if tenantId and IDSP are same
                if (tenant.idsp != null && !tenant.idsp.equals(tenant.tenantId)) {
                    idspDescriptionText.setText(tenant.idspDescription);
                    idspDescriptionText.setVisibility(View.VISIBLE);
                } else {
                    idspDescriptionText.setVisibility(View.GONE);
                }

                // The tenant's stored color fills the image frame behind the initial or the shared
                // icon.
                imageFrame.setBackgroundColor(tenant.tenantColor);
                tenantDomain.setText(tenant.tenantDisplay);
                tenantDomainFull.setText(tenant.tenantDomain);

                // Both flags are set explicitly so the row receives the click and long-click
                // listeners above.
                convertView.setClickable(true);
                convertView.setLongClickable(true);
            }

            return convertView;
        }

    }
}
