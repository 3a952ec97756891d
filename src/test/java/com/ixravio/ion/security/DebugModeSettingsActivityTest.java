package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugModeSettingsActivityTest {

    @Test
    public void savedSettingsAreWhatTheApplicationReadsAtStart() {
        DebugModeSettingsActivity screen = Robolectric.buildActivity(DebugModeSettingsActivity.class).setup().get();
        // Nothing saved yet: region URL, checkpoints on, error reports off, no mock mode.
        assertNull(DebugModeSettingsActivity.getConfiguredBaseUrl(screen));
        assertTrue(screen.checkpointsSwitch.isChecked());
        assertFalse(screen.errorReportingSwitch.isChecked());

        screen.baseUrlField.setText(" http://127.0.0.1:8080/ ");
        screen.mockModeSwitch.setChecked(true);
        screen.checkpointsSwitch.setChecked(false);
        screen.networkDelayField.setText("250");
        screen.transactionsDirectoryField.setText("");
        screen.findViewById(R.id.debug_save).performClick();

        assertEquals("http://127.0.0.1:8080/", DebugModeSettingsActivity.getConfiguredBaseUrl(screen));
        assertTrue(DebugModeSettingsActivity.isMockMode(screen));
        assertFalse(DebugModeSettingsActivity.isCheckpointsEnabled(screen));
        assertEquals(250, DebugModeSettingsActivity.getNetworkDelay(screen));
        // IonAuthnApplication reads the recording folder under this key itself.
        assertEquals("IxravioTraffic", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("transactions_directory_key", null));
    }
}
