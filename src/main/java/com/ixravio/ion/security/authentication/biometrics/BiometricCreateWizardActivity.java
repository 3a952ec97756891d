/*
 * Walks the user through turning on biometric unlock on one screen whose message and single button
 * change depending on whether biometrics are enrolled on the device. Every exit path, whether
 * creating, opening help or skipping, turns off the biometric reminder, and only the create path
 * stores the preference to use biometrics.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;

/**
 * The activity responsible for walking the user through biometric setup.
 */

public class BiometricCreateWizardActivity extends IonActivity {

    public static final String ANDROID_HELP_URL = "https://support.google.com/android/?hl=en#topic=7313011";

    public static final String TAG = BiometricCreateWizardActivity.class.getSimpleName();

    public boolean hasBiometricsEnrolled() {
        return BiometricUtils.hasBiometricsEnrolled(BiometricCreateWizardActivity.this);
    }

    public void layoutView() {

        setContentView(R.layout.activity_biometric_create_wizard);
        setTitle(R.string.biometric_setup_title);

        TextView informationTextView = findViewById(R.id.biometric_information);
        Button customAction = findViewById(R.id.removeFingerprintButton);

        // Enrollment counts as present unless the biometric manager reports no hardware or nothing
        // enrolled, so other unavailable states also take this branch.
        if (hasBiometricsEnrolled()) {
            informationTextView.setText(getString(R.string.biometric_setup_create_biometric_message));
            customAction.setText(getString(R.string.biometric_create_button));
            // Stores the preference and stops reminders before showing the success dialog, whose
            // done button finishes the wizard.
            customAction.setOnClickListener(view -> {
                BiometricUtils.setUserBiometricPreference(true);
                BiometricUtils.setRemindForBiometric(false);
                getDialogs().showError(getString(R.string.biometric_created_title),
                        getString(R.string.biometric_success_message),
                        getString(R.string.biometric_done_button),
                        (dialog, which) -> BiometricCreateWizardActivity.this.finish());
            });
        } else {
            informationTextView.setText(getString(R.string.biometric_create_help_message));
            customAction.setText(getString(R.string.more_information_button));
            // Opens the Android help page in a custom tab and leaves the wizard open behind it.
            customAction.setOnClickListener(view -> {
                BiometricUtils.setRemindForBiometric(false);
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                intent.launchUrl(BiometricCreateWizardActivity.this, Uri.parse(ANDROID_HELP_URL));
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.biometric_skip_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        // Handle item selection
        if (item.getItemId() == R.id.biometric_skip_menu) {
            BiometricUtils.setRemindForBiometric(false);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
