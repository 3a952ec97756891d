package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointLogger;

/**
 * Activity for handling a force logout and its completion
 *
 */
public class SSOForceLogoutActivity extends IonActivity {

	/**
	 * Logging identifier
	 */
	public static final String TAG = SSOForceLogoutActivity.class.getSimpleName();
	
	/**
	 * Key for the success extra in the activity result
	 */
	public static final String SUCCESS_EXTRA = "success";
	
	@Override
	public void onNewIntent(Intent intent) {    
		super.onNewIntent(intent);
		// Replaces the stored intent so the onResume that follows reads the new extras, not the
		// ones the activity was first started with.
		setIntent(intent);
	}
	
	@Override
	public void onResume() {    
		Logger.d(TAG, "onResume");
		super.onResume();
		
		Intent intent = getIntent();
		if(intent != null) {
			Bundle intentBundle = intent.getExtras();
			if(intentBundle != null) {
				// A baseUrl extra starts the logout. Without it, the intent is the completion leg
				// and carries the success flag.
				String forceLogoutUrl = intentBundle.getString("baseUrl");
				if(forceLogoutUrl != null) {
					Logger.d(TAG, "onResume:Starting force logout");
					SSOLoginManager.forceLogout(this, forceLogoutUrl);
				} else {
					Logger.d(TAG, "onResume:Force logout returns");
					// Result is failure unless the success extra is true, which gives success. A missing
					// extra reads as false.
					int result = SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE;
					if(intentBundle.getBoolean(SUCCESS_EXTRA) == true) {
						result = SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS;
						CheckpointLogger.logEvent(this, "Force Logout Succeeded");
					} else {
						CheckpointLogger.logEvent(this, "Force Logout Failed");
					}
					
					//Return to the activity that launched the authn request
					setResult(result);
					finish();
				}
			}
		}
	}
	
}
