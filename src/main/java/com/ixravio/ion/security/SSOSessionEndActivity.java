package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixravio.ion.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An Activity that appears when the current session has ended and allows the user to log back in
 */
public class SSOSessionEndActivity extends IonActivity {

    /**
     * Constant to get whether or not the logout was user initiated when launching this activity
     */
    public static final String USER_INITIATED_EXTRA = "USER_INITIATED_EXTRA";
    /**
     * Constant to get the last tenant of the session to display to the user when launching this activity
     */
    public static final String LAST_TENANT_EXTRA = "LAST_TENANT_EXTRA";
    public final static String TAG = SSOSessionEndActivity.class.getSimpleName();
    public static final int SYSTEM_WAIT_PERIOD = 2;
    public boolean userInitiatedLogout;
    public ScheduledExecutorService scheduler = null;

    /**
     * Returns to the main activity with false as its second argument, then closes this screen so
     * it is not left on the back stack.
     */
    private void finishSession() {
        IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext(), false);
        finish();
    }

    private void scheduleSystemLogIn() {

        // The executor is created when missing and shut down in onPause, so at most one task is
        // pending while the screen is showing.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        // After SYSTEM_WAIT_PERIOD seconds (2) the session is finished with no user action; the
        // task runs on the scheduler thread, not the UI thread.
        scheduler.schedule(() -> finishSession(), SYSTEM_WAIT_PERIOD, TimeUnit.SECONDS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_ended);
        forceOverflowMenu();
        this.userInitiatedLogout = getIntent().getBooleanExtra(USER_INITIATED_EXTRA, false);
        String tenant = getIntent().getStringExtra(LAST_TENANT_EXTRA);
        // Without the extra, the domain view keeps whatever text the layout gives it.
        if (tenant != null) {
            TextView domainView = (TextView) findViewById(R.id.logout_domain);
            domainView.setText(tenant);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sso_session_end_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_session_end_item_login) {
            finishSession();
        }
        // Invoke the superclass to handle all other menu items
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a logout the app started itself moves on automatically. A missing extra reads as
        // false, so it counts as not user-initiated.
        if (!this.userInitiatedLogout) {
            this.scheduleSystemLogIn();
        }
    }

    @Override
    public void onPause() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onPause();
    }
}
