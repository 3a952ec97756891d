package com.ixravio.ion.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TimeoutTracker;

import java.util.Locale;

/**
 * Broadcast receiver for inactivity broadcasts.
 */
public class SharedInactivityReceiver extends BroadcastReceiver {

    public static final String ACTIVITY_TIME_EXTRA = "com.ixravio.ion.session.ACTIVITY_TIME";
    public static final String INTENT_NAME = "com.ixravio.ion.session.USER_ACTIVITY";
    public static final String LOGIN_BROADCAST_EXTRA = "com.ixravio.ion.session.LOGIN_BROADCAST";
    public static final String LOGOUT_BROADCAST_EXTRA = "com.ixravio.ion.session.LOGOUT_BROADCAST";
    public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";
    public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
    public static final String USER_PRINCIPAL_EXTRA = "com.ixravio.ion.session.USER_PRINCIPAL";

    public static final String TAG = SharedInactivityReceiver.class.getSimpleName();

    /**
     * Creates an intent for broadcasting a user state change as a result of a SSO login/logout.
     *
     * @param userName      Display user name of the user logging in or logging out.
     * @param userPrincipal User principal information
     * @param tenantId      id of the tenant to which the broadcast applies.
     * @param login         True if the user is logging in, false if logging out.
     * @return Intent of the user state change as a result of a SSO login/logout.
     */
    public static Intent createAuthIntent(String userName, String userPrincipal, String tenantId,
            boolean login) {
        Intent intent = createInactivityIntent(userName);

        intent.putExtra(USER_PRINCIPAL_EXTRA, userPrincipal);
        intent.putExtra((login ? LOGIN_BROADCAST_EXTRA : LOGOUT_BROADCAST_EXTRA), true);
        intent.putExtra(TENANT_ID_EXTRA, tenantId);

        return intent;
    }

    /**
     * Creates an intent for broadcasting activity.
     *
     * @param userName  Display user name of the active user.
     * @return Intent for broadcasting activity.
     */
    public static Intent createInactivityIntent(String userName) {
        Intent intent = new Intent(INTENT_NAME);
        intent.putExtra(USER_NAME_EXTRA, userName);
        intent.putExtra(ACTIVITY_TIME_EXTRA, SystemClock.elapsedRealtime());
        intent.putExtra(TENANT_ID_EXTRA, IonAuthnSessionUtils.getTenantId());

        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "Received an inactivity update broadcast");
        String tenantId = intent.getStringExtra(TENANT_ID_EXTRA);
        String userName = intent.getStringExtra(USER_NAME_EXTRA);
        String userPrincipal = intent.getStringExtra(USER_PRINCIPAL_EXTRA);
        Boolean fromLogin = intent.getBooleanExtra(LOGIN_BROADCAST_EXTRA, false);
        Boolean fromLogout = intent.getBooleanExtra(LOGOUT_BROADCAST_EXTRA, false);

        if (IonApplication.getInstance() instanceof IonAuthnApplication && IonAuthnApplication.isSSOEnabled()) {
            return;
        }

        long activityTimestamp = intent.getLongExtra(ACTIVITY_TIME_EXTRA, 0);

        Logger.v(TAG, String.format(Locale.ENGLISH, "UserName:%s TenantId:%s Activity:%d FromLogin:%s FromLogout:%s",
                userName, tenantId, activityTimestamp, fromLogin, fromLogout));

        if (fromLogin || fromLogout) {
            TimeoutTracker.onUserAuthEvent(context, tenantId, userName, userPrincipal, fromLogin);
        } else {
            TimeoutTracker.updateActivity(context, tenantId, userName, activityTimestamp);
        }
    }
}
