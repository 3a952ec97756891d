/*
 * Invites a logged-in user to create a PIN. Without a login it closes at once. Otherwise the
 * switch writes the reminder preference that decides whether startPinWizard offers this screen
 * again, Cancel just closes, and Continue closes and hands over to the PIN creation screen.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public class PinCreateWizardActivity extends IonAuthnActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getAuthenticationManager().isLoggedIn()) {
            // Finishing before setContentView means no views are looked up for a logged-out user.
            finish();
        } else {
            setContentView(R.layout.activity_pin_create_wizard);

            IonAuthnCheckpointLogger.logEvent(this, "PIN_SETUP_MESSAGE_WILL_DISPLAY");

            TextView pinMessageTextArea  = (TextView)findViewById(R.id.PinMessageTextArea);
            pinMessageTextArea.setText(
                    getString(R.string.pin_setup_create_pin_message,
                    IonAuthnSessionUtils.getTenant().tenantDisplay));

            SwitchCompat pinRemindSwitch = (SwitchCompat) findViewById(R.id.pin_remind_switch);
            // Turning the switch off stores false, so the next startPinWizard call returns false
            // without showing this wizard.
            pinRemindSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> PinManager.Factory.get().setRemindForPinOnLogin(isChecked)
            );

            Button pinCancelButton = (Button)findViewById(R.id.pin_cancel_button);
            pinCancelButton.setOnClickListener(view -> finish());

            Button pinContinueButton = (Button)findViewById(R.id.pin_continue_button);
            pinContinueButton.setOnClickListener(view -> {
                finish();
                // finish() only asks the activity to close, so this activity can still start the
                // PIN entry screen here.
                PinManager.Factory.get().startCreatePin(this);
            });
        }
    }

}
