/*
 * Confirms and carries out removal of the user's PIN. onCreate fills the explanation with the
 * tenant's display name, sets up an action bar with up navigation, and wires the remove button to
 * a server delete through PinApiClient. The listener callbacks close the progress dialog. A
 * no-content reply leads to a done dialog whose button closes the screen, while an error just
 * closes it.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * PIN removal wizard activity.
 * <p/>
 * This activity explains the PIN removal and deletes the user's PIN
 * when the remove button is pressed.
 */
public class PinRemoveWizardActivity extends IonAuthnActivity {

    public static final String TAG = PinRemoveWizardActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        setContentView(R.layout.pin_wizard_remove_pin);

        int titleId = R.string.pin_setup_remove_pin_header;

        TextView messageBody = (TextView) findViewById(R.id.pin_message_text_area);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        if (tenant != null) {
            messageBody.setText(
                getString(
                    R.string.pin_setup_remove_pin_message,
                    tenant.tenantDisplay
                )
            );
        } else {
            // With no tenant, the main activity is launched through the application's base
            // context, and the rest of onCreate still runs.
            IonAuthnHelper.launchMainActivity(IonApplication.getInstance().getBaseContext());
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(titleId));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button removePinButton = (Button) findViewById(R.id.pin_remove_button);
        // The local PIN flag and the biometric preference are cleared once the server confirms
        // the delete.
        removePinButton.setOnClickListener(clickedView -> {
                // Shown before the request is sent; it is hidden again in onRequestFinished or
                // onErrorResponse.
                getDialogs().showProgressDialog();

                CernResponseListenerImpl<CernResponse<String>> cernResponseListener = new CernResponseListenerImpl<CernResponse<String>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.d(TAG, "remove pin onErrorResponse");
                        if (getDialogs() != null) {
                            getDialogs().hideProgressDialog();
                        }
                        // On error nothing local is changed, so the stored PIN flag and biometric
                        // preference keep their values.
                        finish();
                    }

                    @Override
                    public void onRequestFinished() {
                        if (getDialogs() != null) {
                            getDialogs().hideProgressDialog();
                        }
                    }

                    @Override
                    public void onNoContent(CernResponse<String> response) {
                        // persistHasPin takes this activity as its context; the done dialog
                        // appears only after both values are stored.
                        IonAuthnSessionUtils.persistHasPin(PinRemoveWizardActivity.this, false);

                        BiometricUtils.setUserBiometricPreference(false);
                        String title = getString(R.string.pin_remove_title);
                        String message = getString(R.string.pin_remove_message);
                        String positiveText = getString(R.string.pin_done_button);
                        // The positive button finishes the activity; the remaining button and
                        // listener slots are passed null.
                        getDialogs().showError(title, message, positiveText, (dialog, which) -> finish(), null, null, null, null);
                    }
                };

                // The client gets the listener and this activity; its reply arrives later through
                // the callbacks above.
                PinApiClient.deletePin(cernResponseListener, this);
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow behaves the same as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
