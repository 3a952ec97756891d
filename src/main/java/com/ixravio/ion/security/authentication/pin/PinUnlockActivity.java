/*
 * Lock screen that holds the session until the user enters a PIN through PinEntryFragment.
 * onCreate sends the user to login when the session has no user or tenant; otherwise it shows the
 * PIN layout and forces the shared flow type to PinUnlock. Back and the logout menu item both go
 * through the fragment's logout dialog, so the screen cannot simply be dismissed. Results from
 * started activities either finish it or log out.
 */
package com.ixravio.ion.security.authentication.pin;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Lock screen activity in which the user unlocks the session with a PIN.
 */
public class PinUnlockActivity extends IonPlatformActivity {

    public static final String TAG = PinUnlockActivity.class.getSimpleName();

    public PinEntryFragment pinEntryFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "PinUnlockActivity:onActivityResult");

        // Only request code 201 or 203 together with RESULT_OK closes the lock screen. For
        // example, code 201 with RESULT_CANCELED, or any other code, logs the user out.
        if ((requestCode == 201 ||
                requestCode == 203) &&
                resultCode == RESULT_OK) {
            // successful result for one of the expected requests
            finish();
        } else {
            // Not a successful response, so log the user out
            Logger.d(TAG, "PinUnlockActivity:onActivityResult:relaunching activity");
            AuthenticationManager.Factory.get().userInitiatedLogout(this);
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        pinEntryFragment = ((PinEntryFragment) fragment);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the lock screen; it asks through the fragment whether to log out.
        pinEntryFragment.showLogoutDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSOTracking = false;
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getTenant() == null) {
            // Without a user or tenant there is nothing to unlock, so login is forced and this
            // screen closes without inflating the layout.
            AuthenticationManager.Factory.get().forceLogin(this, null, false);
            finish();
        } else {
            forceOverflowMenu();

            setContentView(R.layout.pin_activity_screen);

            // Set here as well, so the fragment sees PinUnlock even when this activity was started
            // without IonPinManager.startPinUnlock.
            PinEntryFragment.flowType = PinEntryFragment.PinFlowType.PinUnlock;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(new ColorDrawable(0));
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.pin, menu);
        super.onCreateOptionsMenu(menu);
        // Returns true so the inflated logout and about items are shown whatever the base class
        // returns.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout) {
            Logger.d(TAG, "Logout selected");
            pinEntryFragment.showLogoutDialog();
            return true;
        }
        if (item.getItemId() == R.id.menu_item_about_app) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // pinEntryFragment stays null when onCreate took the login branch and set no layout, hence
        // the check.
        if (pinEntryFragment != null) {
            pinEntryFragment.setupDialog();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Editing is not re-enabled on an activity that is finishing.
        if (hasFocus && pinEntryFragment != null && !isFinishing()) {
            pinEntryFragment.enableEditing();
        }
    }

}
