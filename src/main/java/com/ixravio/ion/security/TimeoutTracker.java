package com.ixravio.ion.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.BiometricManager;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.security.timeout.UserTimeoutRecord;
import com.ixravio.ion.session.Capabilities;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;

/**
 * keep track of inactivity between login and logout events, if the user is inactive for too long the
 * application can become locked requiring the user to enter a pin again.
 * 
 * login/logout events call onUserLogin()/onUserLogout(), which create
 * and clear the UserTimeoutRecord with the username and a lastActivityTimestamp, and 
 * onUserActivity() broadcasts activity (and is called potentially very frequently).
 * 
 * Activity is communicated with other applications via broadcasts built by the
 * SharedInactivityReceiver; activity reported by others is applied through updateActivity().
 */
public final class TimeoutTracker {
   
    // how long to wait in milliseconds before locking automatically
    // we have a default inactivity lock timeout or 15 minutes
    public static final int DEFAULT_LOCK_INACTIVITY_MS = 15 * 60 * 1000;
    /**
     * Set by setTimeouts during login. If it is 0, the alarm scheduled at login carries the logout
     * flag.
     */
    public static int pinLockInactivityMs = DEFAULT_LOCK_INACTIVITY_MS;
    
    /**
     * Null means logged out. Login creates an unlocked record, logout clears it, and
     * initializeCachedUserRecord may create a locked one.
     */
    public static UserTimeoutRecord cachedUserTimeoutRecord = null;
    public static long lastPersistUpdate = 0;
    public static long lastBroadcastUpdate = 0;

    public static final String TAG;
    static {
        TAG = TimeoutTracker.class.getSimpleName();
        Logger.d(TAG, "TimeoutTracker initialization occurred.");
    }
    
    /**
     * Also used as the receiver permission in sendBroadcast, so only receivers that hold it get
     * activity and auth broadcasts.
     */
    public static final String INACTIVITY_BROADCAST = "com.ixravio.ion.INACTIVITY";
    public static final String TIMEOUT_OCCURRED_ACTION = TimeoutTracker.class.getName() + ".TIMEOUT_OCCURRED_ACTION";
    public static final String LOGIN_LOGOUT = TIMEOUT_OCCURRED_ACTION + ".LOGIN_LOGOUT";
    public static final String SCHEME = TimeoutTracker.class.getSimpleName();
    
    /**
     * Cancels any pending timeout broadcasts for the user
     */
    public static void cancelExistingAlarm(Context appContext, long intentTimeout, String userName) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = getAlarmPendingIntent(appContext, intentTimeout, userName);
        // Cancel matches by intent equality, so intentTimeout and userName must be the same values
        // used when the alarm was scheduled.
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Create an IntentFilter to detect timeout events.
     */
    public static IntentFilter createTimeoutFilter() {
        IntentFilter intentFilter = new IntentFilter(TIMEOUT_OCCURRED_ACTION);
        // An action-only filter matches only intents without data. These intents always carry a
        // TimeoutTracker URI, so the scheme is needed for the filter to match at all.
        intentFilter.addDataScheme(SCHEME);
        return  intentFilter;
    }
    
    /**
     * Return a pending intent to detect a timeout, uses an uri for a timeout period that applies to a particular user.
     * For no timeout (logout) set timeout to 0, for no cancellation or logout processing up to the user
     */
    public static PendingIntent getAlarmPendingIntent(Context appContext, long intentTimeout, String userName){
            Intent timeoutIntent = new Intent(TIMEOUT_OCCURRED_ACTION);
            //URI includes intentTimeout so that we can handle multiple intent timeout requests
            Uri data = Uri.fromParts(SCHEME, userName + intentTimeout, null);
            timeoutIntent.setData(data);
            //special case intentTimeout==0 to indicate immediate logout
            timeoutIntent.putExtra(TimeoutTracker.LOGIN_LOGOUT, intentTimeout == 0);
            return PendingIntent.getBroadcast(appContext, 0, timeoutIntent, 0);    
    }
    
    /**
     * Determine whether our user is logged in, locked or logged out.
     * 
     * @return the current authentication state.
     */
    public synchronized static AuthnState getCurrentState() {
        // check for a client certificate
        if (!CertUtil.hasAnyClientCerts()) {
            return AuthnState.NO_CERTIFICATE;
        }
        
        // check we have a user and a tenant
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();
        if (tenant == null || user == null) {
            return AuthnState.LOGIN_REQUIRED;
        }
        initializeCachedUserRecord();
        
        //if we have no timeout record, we are logged out
        if (cachedUserTimeoutRecord == null) {
            return AuthnState.LOGIN_REQUIRED;            
        }
        //check for IMDA switched user scenario and require login if the current IMDA session is not for our expected username
        if (ZenvovoManager.isZenvovoSupported()) {
            //checks if the imda user is the same we are logged in as
            ZenvovoManager zenvovoManager = ZenvovoManager.getInstance();
            // Once an IMDA has ever connected, login is required unless it is still connected and
            // the user matches. If no IMDA has connected, the check is skipped.
            if (ZenvovoManager.hasImdaBeenConnected() && !(zenvovoManager.isImdaConnected() && zenvovoManager.isCorrectIMDAUser(user.getUsername()))) {
                return AuthnState.LOGIN_REQUIRED;
            }
        }
        
        //check our timeout record, if it exists then do activity block if we last recorded activity
        //within our intentTimeout block
        if (cachedUserTimeoutRecord.getLastActivityTimestamp() != null) {
            // Timestamps must use SystemClock.elapsedRealtime, which keeps counting through sleep.
            // Mixing in wall-clock times would make this difference meaningless.
            long inactivity = SystemClock.elapsedRealtime() - cachedUserTimeoutRecord.getLastActivityTimestamp();
            // A limit of zero or less disables the inactivity lock. The comparison is >=, so with
            // 900000 ms, activity at 1000000 and now 1900000 already locks.
            if (pinLockInactivityMs > 0 && inactivity >= pinLockInactivityMs) {
                Logger.d(TAG, "getCurrentState: session lock reached, requiring pin");
                return AuthnState.PIN_REQUIRED;
            }
        }
        
        //check the user record for a locked state
        if (cachedUserTimeoutRecord.isLocked()) {
            Logger.d(TAG, "getCurrentState: found lock flag, requiring pin");
            return AuthnState.PIN_REQUIRED;
        }

        //all validation passed, logged in state
        Logger.d(TAG, "getCurrentState: no timeouts or flags, returning valid");
        return AuthnState.LOGGED_IN;
    }
    
    /**
     * Ensures that our static cached user record exists, creating a locked one for the current user if need be
     */
    public synchronized static void initializeCachedUserRecord() {
        // create our local static reference if we haven't done so
        if (cachedUserTimeoutRecord == null) {
            // initialize the reference to the most recent record, assume the last activity timestamp is now
            User user = IonAuthnSessionUtils.getUser();
            if (user != null) {
                // A record rebuilt without a login starts locked, so getCurrentState reports
                // PIN_REQUIRED instead of LOGGED_IN.
                cachedUserTimeoutRecord = new UserTimeoutRecord(user.getUsername(), 
                        user.getOpenId(), SystemClock.elapsedRealtime(), true);
            }
        }
    }
    
    /**
     * Handles user activity, should be called fairly frequently.
     * it does this by broadcasting the activity to other applications
     */
    public  static void onUserActivity(Context appContext) {
        // throttle the rate at which we broadcast inactivity
        synchronized (TimeoutTracker.class) {
            long now = System.currentTimeMillis();
            // At most one broadcast per 10000 ms of wall-clock time. With the last broadcast at
            // 100000, a call at 105000 returns here.
            if (now < (lastBroadcastUpdate + 10000)) {
                return;
            }
            // The window is used up before the auth-state check below, so a call rejected there
            // still blocks broadcasts for 10 s.
            lastBroadcastUpdate = now;
        }
        
        Logger.d(TAG, "onUserActivity");
        User user = IonAuthnSessionUtils.getUser();
        
        // Our activity update is invalid for two reasons:
        //
        // 1. When we are not currently authenticated, hard to tell but this is always true when we
        // have no user set due to logout.
        // 2. When our saved record indicates we are locked. In this scenario the user did nothing,
        // instead the user activity was broadcasted by the system because the pin dialog/activity
        // received it instead. The thing is, we don't want a screen locking event
        // to reset our activity time, it must be an actual interaction with the device.
        if (user == null || !AuthenticationManager.Factory.get().getAuthnState().equals(AuthnState.LOGGED_IN)) {
            Logger.d(TAG, "onUserActivity: already locked or not logged in, ignoring activity");
            return;
        }

        // broadcast activity so we can communicate with other applications using this same component
        Intent intent = SharedInactivityReceiver.createInactivityIntent(user.getUsername());
        sendInactivityBroadcast(appContext, intent);
    }

    public static void sendInactivityBroadcast(Context appContext, Intent intent) {
        appContext.sendBroadcast(intent, INACTIVITY_BROADCAST);
    }
        
    /**
     * An alert suggesting that a user has logged in or out, this will lock the timeout record if the user logs in/out doesn't match
     * our saved entry.
     */
    public static void onUserAuthEvent(Context appContext, String newTenant, String newUser, boolean loginEvent) {
        // No principal is known for the new user here, so null is passed on and only the user
        // names are compared.
        onUserAuthEvent(appContext, newTenant, newUser, null, loginEvent);
    }

    public static void onUserAuthEvent(Context appContext, String newTenant, String newUser, String newPrincipal, boolean loginEvent) {
        String currentTenant = IonAuthnSessionUtils.getTenantId();
        if (currentTenant == null) {
            Logger.d(TAG, "No current tenant, ignoring login alert");
            return;
        }
        
        if (cachedUserTimeoutRecord == null) {
            Logger.d(TAG, "No current cached user timeout record, ignoring login alert");
            return;
        }
        
        Logger.d(TAG, String.format("userLoggedIn new User:%s, current user:%s, new tenant:%s, current tenant:%s", 
                newUser, cachedUserTimeoutRecord.getUserName(), newTenant, currentTenant));

        //if our record is locked, ignore the user auth event
        if (cachedUserTimeoutRecord.isLocked()) {
            Logger.d(TAG, "Record already locked, not checking if this login was for a different user");
            return;
        }

        // Same user means the same tenant, plus either an equal user name or an equal principal
        // that is not null.
        boolean sameUser = currentTenant.equals(newTenant)
                && (cachedUserTimeoutRecord.getUserName().equals(newUser) || (newPrincipal != null && newPrincipal.equals(cachedUserTimeoutRecord.getPrincipal())));
        
        //kick user out if a non-login event is for our user or
        //a login even is not for our user
        boolean alreadyLocked = loginEvent != sameUser;
        
        cachedUserTimeoutRecord.setLocked(alreadyLocked);
        
        //schedule a logout right away if need be
        if (cachedUserTimeoutRecord.isLocked()) {
            // Timeout 0 fires at once and sets the logout flag. The URI uses newUser, not the
            // recorded user name.
            scheduleTimeoutEvent(appContext, 0, newUser);
        }
    }
    
    /**
     * called when the current user logs in
     * 
     * @param performStartups whether to start the pin and biometric wizards
     */
    synchronized public static boolean onUserLogin(boolean performStartups) {
        User user =  IonAuthnSessionUtils.getUser();
        if (user == null) {
            Logger.d(TAG, "onUserLogin: user not set, ignoring login");
            return false;
        }
        
        IonApplication appContext = IonApplication.getInstance();
        appContext.setAuthnState(AuthnState.LOGGED_IN);
        
        //when logging in, reset the throttler for broadcasting activity
        //this will ensure that a broadcast occurs on the next activity
        lastBroadcastUpdate = 0;
        
        
        boolean startupPerformed = false;
        Logger.d(TAG, "onUserLogin");
        
        //grab timeout capabilities from user authn response
        Capabilities caps = IonAuthnSessionUtils.getAuthnResponse().getCapabilities();
        
        // Set the timeouts for this user type
        if (caps != null) {
            // Must run before the record and alarm are created below, so the new timeout applies
            // to this session.
            setTimeouts(caps.getSessionLockTimeout(), caps.getPersonalSessionLockTimeout(), caps.getSharedSessionLockTimeout(), caps.getKioskSessionLockTimeout());
        }
        String user_name = user.getUsername();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        String tenant_id = tenant != null ? tenant.tenantId : null;
        
        //create a new user timeout record and notify that we logged in
        cachedUserTimeoutRecord = new UserTimeoutRecord(user_name, user.getOpenId(), SystemClock.elapsedRealtime(), false);
        
        //schedule inactivity timeout event
        scheduleTimeoutEvent(appContext, pinLockInactivityMs, user_name);
        
        //send broadcast intent
        sendInactivityBroadcast(appContext, SharedInactivityReceiver.createAuthIntent(user_name, user.getOpenId(), tenant_id, true));

        //send the remote logs
        new IonAuthnRemoteErrorLog().flush(appContext);
        
        //start our security prompts if requested
        if (performStartups) {
            //trigger a PIN prompt, require that the user create one if they haven't done so.
            IonActivity activity = (IonActivity) appContext.getCurrentActivity();
            if (activity != null) {
                IonPinManager ionPinManager = (IonPinManager)PinManager.Factory.get();
                // If the biometric wizard also runs, its result overwrites this one. The method
                // then returns whether the last wizard started.
                startupPerformed = ionPinManager.startPinWizard(activity);
                //If the SDK version is on Pie or higher
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext())
                        && BiometricUtils.remindForBiometric() && !new ProvisionedTenant().isSharedTenant()) {
                    IonBiometricManager ionBiometricManager = (IonBiometricManager) BiometricManager.Factory.get();
                    //If the device has a biometric scanner, and the user hasn't opted-out of enabling biometric login, we start the biometric wizard.
                    startupPerformed = ionBiometricManager.startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                }
            }
        }
        
        return startupPerformed;
    }

    /**
     * called when a user has logged out.
     */
    public synchronized static void onUserLogout() {
       Logger.d(TAG, "onUserLogout");
        IonAuthnApplication appContext = IonAuthnApplication.getInstance();
        // The request queue is invalidated even when no user is logged in.
        appContext.invalidateRequestQueue();
        
       ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
       User user = IonAuthnSessionUtils.getUser();
       
        if (tenant == null || user == null) {
            Logger.d(TAG, "onUserLogout: no user logged in!");
            //clear out the rest of our auth data just in case
            IonSessionUtils.clear(appContext);
            return;
        }
        
        //cancel pending intents(if any)
        cancelExistingAlarm(appContext, pinLockInactivityMs, user.getUsername());
        
        //send broadcast intent to log out
        sendInactivityBroadcast(appContext, SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenant.tenantId, false));
        
        //clean our record and broadcast we logged out via time 0
        cachedUserTimeoutRecord = null;
        // With the record already null, getCurrentState reports LOGIN_REQUIRED. The zero-delay
        // alarm carries the logout flag.
        scheduleTimeoutEvent(appContext, 0, user.getUsername());
        
        // Cleared last, because the earlier steps read the user and tenant from the session.
        IonSessionUtils.clear(appContext);
    }
        
    public static void scheduleTimeoutEvent(Context appContext, long intentTimeout, String userName) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = getAlarmPendingIntent(appContext, intentTimeout, userName);
        // With now 5000000 and a timeout of 900000, the alarm is due at 5900000. ELAPSED_REALTIME
        // does not wake the device.
        long triggerTime = SystemClock.elapsedRealtime() + intentTimeout;
        
        if (alarmManager != null) {
            // The same user and timeout give the same PendingIntent, so this moves any pending
            // alarm instead of adding another.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, (triggerTime), pending);
        }
    }

    /**
     * set the the cached record based on a user activity event
     * @param time
     */
    public static void setLastActivityForRecord(long time) {
        // set the last activity time on our record.
        cachedUserTimeoutRecord.setLastActivityTimestamp(time);
    }

    /**
     * called by our intent receiver when
     * someone else has alerted us as to  broadcasts occurred
     */
    public static void updateActivity(Context appContext, String tenantId, String userName, long time) {
        //no point in processing activity if we aren't even logged in
        initializeCachedUserRecord();
        if (cachedUserTimeoutRecord == null) {
            Logger.d(TAG, "Had no active user, ignoring activity for user:" + userName);
            return; 
        }
        
        //a locked current user always ignores updates (the user must first be unlocked
        //and the user cannot switch
        if (cachedUserTimeoutRecord.isLocked()) {
            Logger.d(TAG, "Not updating activity because the record is locked");
            return;
        }
        
        //is our activity for a different tenant
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        if (tenant == null || !tenant.tenantId.equals(tenantId)) {
            Logger.d(TAG, "Received activity for different tenant");
            return;
        }
        
        //is our activity for our active user
        if (!userName.equals(cachedUserTimeoutRecord.getUserName())) {
            Logger.d(TAG, "Alerted of activity for a different user");
            return;
        }
        
        //set the last activity of our timestamp
        setLastActivityForRecord(time);
        
        //schedule a timeout removal event with the our new timestamp
        scheduleTimeoutEvent(appContext, pinLockInactivityMs, userName);
    }

    public static synchronized void setTimeouts(Integer sessionLockTimeout, Integer personalTimeout, Integer sharedTimeout, Integer kioskTimeout) {
        pinLockInactivityMs = sessionLockTimeout != null? sessionLockTimeout : DEFAULT_LOCK_INACTIVITY_MS;
        
        if (Boolean.parseBoolean(IonApplication.getInstance().getBuildSettings().getValue("isKioskApp"))){
            // Kiosk builds use kioskTimeout when it is set; otherwise the value from the line above stays.
            if (kioskTimeout != null) {
                pinLockInactivityMs = kioskTimeout;
            }
        } else {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                // A shared tenant with no shared timeout falls through to the personal timeout. If
                // neither applies, the value from the line above stays.
                if (tenant.isSharedTenant() && sharedTimeout != null) {
                     pinLockInactivityMs = sharedTimeout;
                } else if (personalTimeout != null) {
                    pinLockInactivityMs = personalTimeout;
                }
            } else {
                // log the issue, flags are already set to timeout at default rate.
                Logger.w(TAG, "Unable to obtain tenant while updating timeouts, ignoring timeout update");
            }           
        }
    }
}
