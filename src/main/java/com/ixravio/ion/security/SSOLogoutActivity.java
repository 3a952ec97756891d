package com.ixravio.ion.security;

import android.content.Intent;

import com.ixravio.ion.log.Logger;

/**
 * Activity that finishes a logout by opening the follow-up url, or logs out the client only
 * when it is resumed again.
 */
public class SSOLogoutActivity extends IonActivity {

    public static final String TAG = SSOLogoutActivity.class.getSimpleName();

    /** The extra holding the follow-up url that finishes the logout */
    public static final String LOGOUT_EXTRA = LoginActivity.class.getName() + ".FOLLOWUP_URL";
    /** Extra telling the activity to log out the client only when it resumes again. */
    public static final String LOGOUT_EXTRA_CLIENT = LoginActivity.class.getName() + ".LOGOUT_CLIENT";

    public boolean doClientLogout = false;

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();

        // On the first resume the flag is false, so the intent is read and then cleared. If the
        // intent asked for client logout, the next resume (after the follow-up tab returns) logs
        // out the client only and finishes. Otherwise that next resume finds no intent and just
        // finishes.
        if (doClientLogout) {
            // log out the client only and close this screen
            IonApplication.getInstance().getAuthenticationManager().logoutClientOnly(this);
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // get followup url for finishing the logout
                String url = intent.getStringExtra(LOGOUT_EXTRA);
                // set this to true to clear the client should we get redirected back to this screen
                doClientLogout = intent.getBooleanExtra(LOGOUT_EXTRA_CLIENT, false);

                // null out the intent as an intent can only ever call this activity once with the extra
                setIntent(null);

                // without a follow up url stay on this screen
                if (url != null) {
                    SSOLoginManager.finishLogout(this, url);
                }
            } else {
                // no intent, nothing to do here
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }

}
