/*
 * Shapes a security settings screen around the signed-in user's PIN state and around biometric
 * unlock support. onCreate picks one of three PIN branches from the session's authn response:
 * service down removes all PIN actions, no PIN keeps only create, and has PIN keeps change and
 * remove. Each kept action starts a PinManager flow and then finishes this screen. The remove
 * helpers detach a button and its footer from the shared securitySettingsView, so onCreate must
 * assign those fields before calling them. onResume re-checks biometric eligibility each time the
 * screen returns and also locks the switch for a user without a PIN.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import text.util.TextBuilders;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Manage Security Settings.
 *
 */
public class SecuritySettingsActivity extends IonAuthnActivity {

    public static final String TAG = SecuritySettingsActivity.class.getSimpleName();
    /**
     * Container the remove helpers detach rows from; if the layout lacks it, onCreate stops before
     * wiring anything.
     */
    public LinearLayout securitySettingsView;
    /**
     * Assigned in onCreate before any remove helper runs, because the helpers pass these fields to
     * removeView.
     */
    public View createPINButton, changePINButton, removePINButton;
    /**
     * Set in onCreate only when the biometric flag is on and a user exists; onResume looks it up
     * if it is still null.
     */
    public SwitchCompat biometricSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set view
        setContentView(R.layout.activity_manage_security_settings);
        // Enable the back chevron.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.security_settings_title);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        securitySettingsView = (LinearLayout) findViewById(R.id.vw_security_settings);
        createPINButton = findViewById(R.id.btn_create_pin);
        changePINButton = findViewById(R.id.btn_change_pin);
        removePINButton = findViewById(R.id.btn_remove_pin);
        // Local because only debug builds keep it; release builds remove it from the container.
        View pinWizardButton = findViewById(R.id.btn_pin_wizard);

        // Without the container no row could be removed, so the buttons stay unwired and the
        // biometric section is left as laid out.
        if (securitySettingsView == null) {
            return;
        }
        // The service-down test comes first, so such a user gets no create, change or remove
        // action even if hasPin would be true; only this branch keeps the service-unavailable row.
        if (IonAuthnSessionUtils.getAuthnResponse() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser().isPinServiceDown()) {
            Logger.d(TAG, "PIN service unknown, removing create/change/remove PIN buttons");
            removeChangePIN();
            removeRemovePIN();
            removeCreatePIN();

        } else if (IonAuthnSessionUtils.getAuthnResponse() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
                && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {

            Logger.d(TAG, "User has no PIN, removing change/remove PIN buttons");
            removeChangePIN();
            removeRemovePIN();
            // The PIN service answered here, so the unavailable notice is dropped.
            removePINServiceUnavailable();
            if (createPINButton != null) {
                createPINButton.setOnClickListener(createPINClickListener -> {
                    PinManager.Factory.get().startCreatePin(getCurrentIONBaseActivity());
                    // The screen is closed once the create flow has been started.
                    SecuritySettingsActivity.this.finish();
                });
            }

        } else if (IonAuthnSessionUtils.getAuthnResponse() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser() != null
                && IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            Logger.d(TAG, "User has  PIN, removing create PIN button");

            removeCreatePIN();
            removePINServiceUnavailable();
            if (changePINButton != null) {
                changePINButton.setOnClickListener(changePINListener -> {
                    PinManager.Factory.get().startChangePin(getCurrentIONBaseActivity());
                    SecuritySettingsActivity.this.finish();
                });
            }

            if (removePINButton != null) {
                removePINButton.setOnClickListener(removePINListener -> {
                    PinManager.Factory.get().startDeletePin(getCurrentIONBaseActivity());
                    SecuritySettingsActivity.this.finish();
                });
            }
        } else {
            Logger.e(TAG,
                    TextBuilders.newStringBuilder("Authn response or user null - authnResponse: ")
                            .append(IonAuthnSessionUtils.getAuthnResponse()).toString());
            return;
        }
        if (!IonApplication.getInstance().isDebugBuild()) {
            securitySettingsView.removeView(pinWizardButton);
        } else {
            if (pinWizardButton != null) {
                pinWizardButton.setOnClickListener(pinWizard -> {
                    PreferenceHelperImpl pref = new PreferenceHelperImpl(getApplicationContext());
                    // The PIN state is read again at click time, so a PIN created after onCreate
                    // still blocks the wizard.
                    if (IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
                        Toast.makeText(this, "Remove PIN to launch pin wizard", Toast.LENGTH_LONG).show();
                    } else {
                        // The reminder preference is stored before the factory's manager is cast
                        // to IonPinManager to start the wizard.
                        pref.setRemindForPin(true);
                        ((IonPinManager) PinManager.Factory.get()).startPinWizard(this);
                    }

                });
            }
        }

        // onResume checks this same flag key and repeats the eligibility test.
        if (IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock")) {
            biometricSwitch = (SwitchCompat) findViewById(R.id.biometric_unlock_switch);
            // Either missing hardware or no enrolled biometrics disables the switch and shows the
            // explanation instead of a listener.
            if (!BiometricUtils.deviceHasBiometricAbility(getApplicationContext()) ||
            !BiometricUtils.hasBiometricsEnrolled(getApplicationContext())) {
                biometricSwitch.setEnabled(false);
                TextView biometricMessage = (TextView) findViewById(R.id.biometric_unable_message);
                biometricMessage.setText(getString(R.string.biometric_device_cannot_support_message));
            } else {
                biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    BiometricUtils.setUserBiometricPreference(isChecked);
                    BiometricUtils.setRemindForBiometric(false);
                });
                // The listener is attached first, so if the stored preference is true, this
                // setChecked changes the state, fires the listener, writes true back and clears
                // the biometric reminder.
                biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());
            }
        } else {
            // INVISIBLE hides the title, switch row and footer but keeps their space in the
            // layout.
            TextView biometricsTitle = (TextView) findViewById(R.id.biometrics_text_view);
            biometricsTitle.setVisibility(View.INVISIBLE);
            LinearLayout biometricsSection = (LinearLayout) findViewById(R.id.biometric_unlock_switch_setting);
            biometricsSection.setVisibility(View.INVISIBLE);
            View biometricsFooter = findViewById(R.id.biometrics_section_footer);
            biometricsFooter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock")) {
            // onCreate returns before finding the switch when there is no authn response or user.
            if (biometricSwitch == null) {
                biometricSwitch = (SwitchCompat) findViewById(R.id.biometric_unlock_switch);
            }
            TextView biometricUnableMessage = (TextView) findViewById(R.id.biometric_unable_message);
            User user = IonAuthnSessionUtils.getUser();
            // Stricter than onCreate: a present user without a PIN also disables the switch, while
            // a null user alone does not. If onCreate attached its listener and the switch was on,
            // this setChecked(false) fires it and stores false as the preference.
            if ((user != null && !user.hasPin()) || !BiometricUtils.hasBiometricsEnrolled(this)
                    || !BiometricUtils.deviceHasBiometricAbility(this)) {
                biometricSwitch.setChecked(false);
                biometricSwitch.setEnabled(false);
                biometricUnableMessage.setText(getString(R.string.biometric_device_cannot_support_message));
                return;
            }
            // Eligible again, so the message is cleared and the listener re-attached, since
            // onCreate may not have attached one.
            biometricSwitch.setEnabled(true);
            biometricUnableMessage.setText("");
            biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                BiometricUtils.setUserBiometricPreference(isChecked);
                BiometricUtils.setRemindForBiometric(false);
            });

            biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());
        }
    }

    /**
     * Removes create PIN button and the associated footer.
     */
    private void removeCreatePIN() {
        // The footer is found by id on each call; both views are removed from
        // securitySettingsView, which must be non-null.
        View createPINFooter = findViewById(R.id.vw_create_pin_footer);
        securitySettingsView.removeView(createPINButton);
        securitySettingsView.removeView(createPINFooter);
    }

    /**
     * Removes change PIN button and the associated footer.
     */
    private void removeChangePIN() {
        View changePINFooter = findViewById(R.id.vw_change_pin_footer);
        securitySettingsView.removeView(changePINButton);
        securitySettingsView.removeView(changePINFooter);
    }

    /**
     * Removes remove PIN button and the associated footer.
     */
    private void removeRemovePIN() {
        View removePINFooter = findViewById(R.id.vw_remove_pin_footer);
        securitySettingsView.removeView(removePINButton);
        securitySettingsView.removeView(removePINFooter);
    }

    /**
     * Removes PIN service unavailable message and the associated footer.
     */
    private void removePINServiceUnavailable() {
        // Called only from the two branches where the PIN service answered, leaving the notice
        // visible when the service is down.
        View pinServiceUnavailableFooter = findViewById(R.id.vw_pin_service_unavailable_footer);
        View pinServiceUnavailable = findViewById(R.id.btn_pin_service_unavailable);
        securitySettingsView.removeView(pinServiceUnavailable);
        securitySettingsView.removeView(pinServiceUnavailableFooter);
    }
}
