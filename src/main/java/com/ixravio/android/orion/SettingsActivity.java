package com.ixravio.android.orion;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.ArrayList;

@Deprecated
public class SettingsActivity extends IonAuthnActivity {

    @Override
    public void onAuthnCreate() {
        super.onAuthnCreate();

        // Define the layout
        setContentView(R.layout.activity_settings);

        // Display the navigation options list
        final ListView listView = (ListView) findViewById(R.id.ionSettingsListView);

        // Option titles
        final String createPinTitle = getString(R.string.pin_setup_create_pin_header);
        final String changePinTitle = getString(R.string.pin_setup_change_pin_header);
        final String removePinTitle = getString(R.string.pin_setup_remove_pin_header);
        final String aboutTitle = getString(R.string.about_app_activity_title);
        final String lockSessionTitle = getString(R.string.lock_session_option);
        final String logoutTitle = getString(R.string.logout);

        // Entries display in insertion order, so the adds below set the order of the list.
        final ArrayList<String> optionsList = new ArrayList<>();
        // Create PIN shows only when a user is known and has no PIN. With no response or no user,
        // the change and remove options show instead.
        if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
                !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            // Update the adapter contents
            optionsList.add(createPinTitle);
        } else {
            // Update the adapter contents
            optionsList.add(changePinTitle);
            optionsList.add(removePinTitle);
        }

        // Update the adapter contents
        optionsList.add(aboutTitle);

        // Display lock session option if SSO is enabled
        if (IonAuthnApplication.isSSOEnabled())
            optionsList.add(lockSessionTitle);

        // Update the adapter contents
        optionsList.add(logoutTitle);

        // add an onclick listener to handle clicking on an item
        listView.setOnItemClickListener((parent, view, position, id) -> {
            boolean finishActivity = true;

            // get the view and then the text from the row clicked
            final TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Rows are told apart by their text, so all titles must differ. If two were equal, the
            // first matching branch would win.
            final String title = textView.getText().toString();

            if (title.equals(createPinTitle)) {
                // open create pin flow
                PinManager.Factory.get().startCreatePin(SettingsActivity.this);
            } else if (title.equals(changePinTitle)) {
                // open change pin flow
                PinManager.Factory.get().startChangePin(SettingsActivity.this);
            } else if (title.equals(removePinTitle)) {
                // open delete pin flow
                PinManager.Factory.get().startDeletePin(SettingsActivity.this);
            } else if (title.equals(aboutTitle)) {
                // About leaves settings open so that back returns here.
                finishActivity = false;

                // open about app page
                final Intent intent = new Intent(SettingsActivity.this, AboutAppActivity.class);
                startActivity(intent);
            } else if (title.equals(lockSessionTitle)) {
                // lock session
                getAuthenticationManager().lockSession(SettingsActivity.this);
            } else if (title.equals(logoutTitle)) {
                // Logout does not finish this activity from here.
                finishActivity = false;

                // go back to login page
                getAuthenticationManager().userInitiatedLogout(SettingsActivity.this);
            }

            // Create, change and remove PIN and lock session all close settings after starting
            // their action.
            if (finishActivity)
                finish();
        });

        // create the adapter
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, optionsList);
        listView.setAdapter(adapter);

        // Set up the action bar
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button behaves the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
