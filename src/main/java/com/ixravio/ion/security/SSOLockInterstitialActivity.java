package com.ixravio.ion.security;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.Objects;

/**
 * Activity that indicates to the user that the session is locked or needs
 * re-authentication and lets them continue to authenticate, log out or, if enabled,
 * use the emergency bypass.
 *
 */
public class SSOLockInterstitialActivity extends IonPlatformActivity {
    /**
     * A logging identifier for this class.
     */
	public static final String TAG = SSOLockInterstitialActivity.class.getSimpleName();

    /**
     * The button the user presses to continue past the lock screen and verify their identity.
     */
	public Button continueButton;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 203 matches the request code the continue button passes to startLogin. On success that
		// result is handed back to the caller before finishing.
		if(resultCode == RESULT_OK && requestCode == 203) {
            Logger.d(TAG, "OnReauth case");
			//this intent wants a result if it launched successfully
			setResult(resultCode);
			finish();
		} else if(resultCode == RESULT_OK) {
      Logger.d(TAG, "onActivityResult shows lock authentication success");
			finish();
		} else {
      // On failure the screen stays open so the user can try again or log out.
      Logger.d(TAG, "onActivityResult shows lock authentication failure");
		}
    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locked_interstitial);
		
    	//Forces the overflow menu when we have a hardware menu button
    	forceOverflowMenu();

    	//We need this so we can route the Reauthentication Equivalent if needed
    	final boolean isReauth =
    			Objects.equals(
    			    this.getIntent().getAction(), "com.ixravio.ion.security.REAUTHENTICATION_ACTION");

        //Gets the tenant information
        final TextView tenantName = ((TextView) this.findViewById(R.id.inter_domain));
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        tenantName.setText(ProvisionedTenant.getDisplayName(tenant));
        
        //Shows the user's name from the tenant, falling back to the session user
  		final TextView fullName = ((TextView) this.findViewById(R.id.inter_full_name));
  		final TextView username = ((TextView) this.findViewById(R.id.inter_username));
        ProvisionedTenant.ProvisionedTenantUser tenantUser = null;
        if (tenant != null) {
          tenantUser = tenant.user;
          // The tenant's user is shown only when both name fields are present; otherwise the
          // session user below is used.
          if (tenantUser != null && tenantUser.fullName != null &&
              tenantUser.username != null) {
            fullName.setText(tenantUser.fullName);
            username.setText(tenantUser.username);
          }
        }
        // This condition is the exact opposite of the one above, so exactly one source fills the
        // fields. With neither, they keep their layout text.
        if (tenant == null || (tenantUser == null ||
            tenantUser.fullName == null || tenantUser.username == null)) {
          final User user = IonAuthnSessionUtils.getUser();
          if (user != null) {
            // The format receives last name first, then first name.
            fullName.setText(String.format(this.getString(R.string.full_name),
                user.getLastName(), user.getFirstName()));
            username.setText(user.getUsername());
          }
        }
		
        //Configures the button to perform the authentication right when it is clicked
        this.continueButton = (Button) findViewById(R.id.inter_continue_button);
        // Passes 203 so onActivityResult can tell this login apart from other results.
        this.continueButton.setOnClickListener(view -> {
            ((SSOAuthenticationManager) IonApplication.getInstance().getAuthenticationManager()).startLogin(
                SSOLockInterstitialActivity.this,
                203,
                null,
                true,
                false);
        });
			
		/* configures the basic layout of the activity header, sets the title based on whether
         * or not a reauth triggered the activity or a lock
         */
		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null)
		{
			String title = isReauth ?getResources().getString(R.string.reauthentication_title) :getResources().getString(R.string.session_locked_title);
			supportActionBar.setTitle(title);
			supportActionBar.setDisplayUseLogoEnabled(false);
			supportActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			supportActionBar.setDisplayShowTitleEnabled(true);
			supportActionBar.setDisplayHomeAsUpEnabled(false);
			supportActionBar.setHomeButtonEnabled(true);
		}

        final Button emergencyBypass = findViewById(R.id.inter_emergency_call_button);
        // The bypass is sent as a broadcast; this screen does not change its own state.
        emergencyBypass.setOnClickListener(v -> {
            final Intent intent = IonAuthnHelper.createUnlockEmergencyBypassIntent(
                    SSOLockInterstitialActivity.this);
            sendBroadcast(intent);
        });

        if(IonAuthnHelper.isUnlockEmergencyBypassEnabled(this)) {
            emergencyBypass.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the rest of the screen does not
            // shift.
            emergencyBypass.setVisibility(View.INVISIBLE);
        }
	}
	
    /**
     * Adds 'logout' option to the UI overflow menu of the interstitial screen.
     *
     * @param menu
     *            overflow menu in the Action Bar.
     * @return always true.
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    Logger.d(TAG, "onCreateOptionsMenu");
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.sso_interstitial_menu, menu);
    
		super.onCreateOptionsMenu(menu);
		// Always true so the overflow menu with logout is always shown.
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      Logger.d(TAG, "onOptionsItemSelected");
      // The logout item is handled here; every other item goes to the superclass.
      if(item.getItemId() == R.id.menu_item_logout) {
        IonApplication.getInstance().getAuthenticationManager().userInitiatedLogout(this);
        return true;
      }

      return super.onOptionsItemSelected(item);
    }
	
}
