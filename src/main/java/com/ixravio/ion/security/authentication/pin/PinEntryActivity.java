/*
 * Hosts the PinEntryFragment for creating and changing a PIN. The flow type is a static field on
 * PinEntryFragment, so callers set it before starting this activity. onCreate reads it to decide
 * the home button and onResume reads it to log the setup event. The fragment is captured on
 * attach, set up in onStart, and opened for input when the window gains focus.
 */
package com.ixravio.ion.security.authentication.pin;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;

/**
 * Activity for entering a PIN.
 * <p>
 * Its behaviour depends on the current PIN flow type (for example creating
 * or changing a PIN).
 */
public class PinEntryActivity extends IonAuthnActivity {

    public static final String TAG = PinEntryActivity.class.getSimpleName();
    public PinEntryFragment pinEntryFragment;

    public static PinEntryFragment.PinFlowType getPinFlowType() {
        return PinEntryFragment.flowType;
    }

    public static void setPinFlowType(PinEntryFragment.PinFlowType flowType) {
        // Static, so the value outlives this activity and applies to every later PIN screen until
        // it is set again.
        PinEntryFragment.flowType = flowType;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every attached fragment is cast, so any fragment other than a PinEntryFragment throws
        // ClassCastException.
        pinEntryFragment = (PinEntryFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the inherited flag already holds false while the base
        // onCreate runs.
        sSOTracking = false;
        super.onCreate(savedInstanceState);

        forceOverflowMenu();

        setContentView(R.layout.pin_activity_screen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(new ColorDrawable(0));
            // For PinUnlock the home/up button is hidden, so the screen cannot be left that way.
            getSupportActionBar().setHomeButtonEnabled(getPinFlowType() != PinEntryFragment.PinFlowType.PinUnlock);
            getSupportActionBar().setDisplayHomeAsUpEnabled(getPinFlowType() != PinEntryFragment.PinFlowType.PinUnlock);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        IonAuthnCheckpointLogger.logEvent(this, "PIN_PAD_DISPLAYED");
        if (getPinFlowType() == PinEntryFragment.PinFlowType.PinCreate) {
            IonAuthnCheckpointLogger.logEvent(this, "PIN_SETUP_DISPLAYED");
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no null check, so this relies on the layout set in onCreate having attached the
        // fragment before onStart.
        pinEntryFragment.setupDialog();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            pinEntryFragment.enableEditing();
        }
    }
}
