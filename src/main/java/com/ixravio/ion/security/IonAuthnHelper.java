package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.util.CallableChain;
import com.ixravio.ion.util.Validate;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * This helper supply's methods for working with login and logout in the context of an
 * IonApplication.  Primarily, this is to help with the transition to the
 * {@link android.app.Application} instance's main {@link android.app.Activity}, typically extending
 * IonActivity.
 */
public final class IonAuthnHelper {

	public static final String TAG = "IonAuthnHelper";

	/** Maximum time for authentication hooks to execute */
	public static final int AUTHN_HOOK_TIMEOUT = 90 * 1000;

	/**
	 * These chains are static, so hooks stay registered for the life of the process until they are
	 * removed.
	 */
	public static final CallableChain PRE_LOGIN_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);
	public static final CallableChain PRE_LOGOUT_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);

	/**
	 * A helper used for registering hooks that need to execute prior to running the main app.
	 *
	 * On success of all callables executed in the hook chain, no further action is taken allowing
	 * the succeeding hooks to call {@link #launchMainActivity(android.content.Context)}
	 * otherwise if any result is {@link Boolean#FALSE} execution chain is halted and it is
	 * assumed that a successful hook will take action and launch the main application
	 * activity.
	 *
	 * @param callable a task that can be executed and will return true if no provisioning actions resulted or
	 *                 false if some provisioning actions resulted in a new activity containing the app shell.
	 */
	public static void registerPreLoginHook(final Callable<Boolean> callable) {
		PRE_LOGIN_HOOKS.add(callable);
	}

	/**
	 * Unregisters a hook that was previously registered with {@link #registerPreLoginHook(Callable)}.
	 *
	 * @param callable to be unregistered
	 */
	public static void unRegisterPreLoginHook(final Callable<Boolean> callable) {
		PRE_LOGIN_HOOKS.remove(callable);
	}

	/**
	 * A helper used for registering hooks that need to execute prior to running the log out process.
	 *
	 * On success of all callables executed in the hook chain, no further action is taken allowing
	 * the succeeding hooks to call {@link #launchMainActivity(android.content.Context)}
	 * otherwise if any result is FALSE execution chain is halted an it is
	 * assumed that a successful hook will take action and launch the main application
	 * activity.
	 *
	 * @param callable a task that can be executed and will return true if no logout actions resulted or
	 *                 false if some logout actions resulted in a new activity.
	 */
	public static void registerPreLogoutHook(final Callable<Boolean> callable) {
		PRE_LOGOUT_HOOKS.add(callable);
	}

	/**
	 * Unregisters a hook that was previously registered with {@link #registerPreLogoutHook(Callable)}.
	 *
	 * @param callable to be unregistered
	 */
	public static void unRegisterPreLogoutHook(final Callable<Boolean> callable) {
		PRE_LOGOUT_HOOKS.remove(callable);
	}

	/**
	 * Executes the registered pre-login hooks.
	 */
	public static ListenableFuture<Boolean> executePreLoginHooks() {
		return PRE_LOGIN_HOOKS.executeChain();
	}

	/**
	 * Executes the registered pre-logout hooks as a propagating chain.
	 */
	public static ListenableFuture<Boolean> executePreLogoutHooks() {
		// Logout hooks run through executePropagatingChain, while login hooks use executeChain, so
		// changing one does not affect the other.
		return PRE_LOGOUT_HOOKS.executePropagatingChain();
	}

	public static boolean attemptAutoLogin = true;

	/**
	 * Passes the login to the SSO state tracker when SSO is enabled, otherwise to the
	 * timeout tracker.
	 *
	 * @param forceLogout   flag passed on to the tracker
	 * @return  the tracker's result
	 */
	public static boolean setLoggedIn(boolean forceLogout) {
		Logger.d(TAG, "setLoggedIn");
		// The SSO setting decides which tracker records the login, and only that tracker sees
		// forceLogout.
		if (IonAuthnApplication.isSSOEnabled()) {
			return SSOAuthnStateTracker.onUserLogin(forceLogout);
		} else {
			return TimeoutTracker.onUserLogin(forceLogout);
		}
	}

	/**
	 * Returns true if a broadcast receiver in this package handles the
	 * unlock emergency bypass action.
	 * @param context The context whose package is queried
	 * @return True if an unlock emergency bypass receiver is present
	 */
	public static boolean isUnlockEmergencyBypassEnabled(final Context context) {
		// The intent is restricted to this package, so the list is empty unless this app itself
		// declares a receiver for the action.
		List<ResolveInfo> info = context.getPackageManager().queryBroadcastReceivers(
				createUnlockEmergencyBypassIntent(context), 0);
		return !info.isEmpty();

	}

	/**
	 * This will instantiate the unlock emergency bypass intent, restricted to the
	 * package of the given context.
	 *
	 * @param context The context to use to create the intent filter against
	 */
	public static Intent createUnlockEmergencyBypassIntent(Context context) {

		// This action string must match the intent filter of the bypass receiver, or
		// isUnlockEmergencyBypassEnabled returns false.
		Intent unlockEmergencyAuthnIntent = new Intent("com.ixravio.ion.security.UNLOCK_BYPASS_ACTION");
		// set the intent to the package of the specified context
		unlockEmergencyAuthnIntent.setPackage(context.getPackageName());

		return unlockEmergencyAuthnIntent;
	}

	/**
	 * This will evaluate the state of authentication prior to the starting of an IonActivity
	 * extension.
	 * @param application The IonApplication to set the state against
	 */
	public static void evaluateAuthentication(IonApplication application) {
		AuthnState state = application.restoreAuthentication(false, true);
		// The restored state is stored on the application so later authentication checks see it.
		application.setAuthnState(state);
	}

	/**
	 * Launches the {@link android.app.Application} instances's main Activity based on the
	 * context.
	 *
	 * @param context for which to pull the main Activity from
	 */
	public static void launchMainActivity(Context context) {
		launchMainActivity(context, false);
	}

	/**
	 * Launches the {@link android.app.Application} instances's main Activity based on the
	 * context.
	 *
	 * When showPinWizard is true, the launch intent asks for the pin wizard to be shown.
	 *
	 * @param context for which to pull the main Activity from
	 */
	public static void launchMainActivity(Context context, boolean showPinWizard) {
		// A null context does nothing and raises no error.
		if (context != null) {

			Intent launchIntent = context.getPackageManager().
					getLaunchIntentForPackage(context.getPackageName());
			// getLaunchIntentForPackage returns null when the package has no launcher activity, so
			// the home screen intent is used instead.
			if (launchIntent == null) {
				launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_HOME);
			}
			// Start in a new task, clearing any existing one
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			if (showPinWizard) {
				// Add an extra flag so the launcher of main activity knows to show the pin wizard
				launchIntent.putExtra("SHOW_PIN_WIZARD", true);
			}
			// Start activity
			context.startActivity(launchIntent);
		}
	}

	/**
	 * Start the activity using the intent of the given activity
	 *
	 * @param context Context to use for starting the activity
	 * @param activity IonActivity to find the intent to start
	 */
	public static void startLaunchingActivity(Context context, IonActivity activity) {
		// Check if main start intent is not null
		if (activity == null || activity.getIntent() == null) {
			// With no activity or intent to reuse, the main activity is launched without the pin
			// wizard.
			launchMainActivity(context);
		} else {
			// Do not want to reload every activity in the stack; get the intent that started this
			// activity, and add flags to clear the rest of the stack, allowing this to be the root.
			Intent intent = activity.getIntent();
			// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so
			// both flags must stay.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}

	}

	/**
	 * Launches the GettingStartedActivity for a result.
	 *
	 * @param activity current activity that wants to launch GettingStartedActivity.
	 */
	public static void startGettingStarted(final IonActivity activity) {
		final Intent intent = new Intent(activity, GettingStartedActivity.class);
		// The result comes back to the activity's onActivityResult with request code 12.
		activity.startActivityForResult(intent, 12);
	}

	/**
	 * Start the session ended activity, passing along the tenant display string
	 * so the user knows which account was signed out against
	 *
	 * @param context Context to use for starting the activity
	 * @param previousTenant The last provisioned tenant we logged out
	 */
	public static void startSSOSessionEndedActivity(Context context,
													ProvisionedTenant previousTenant,
													boolean isUserLogoutAction) {

		// The context must not be null because it builds and starts the intent; previousTenant may
		// be null.
		Validate.notNull(context, "context");

		Logger.d(TAG, "startSSOSessionEndedActivity");

		Intent intent;
		intent = new Intent(context, SSOSessionEndActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// USER_INITIATED_EXTRA is always set, but LAST_TENANT_EXTRA is absent when the tenant or
		// its display string is null.
		intent.putExtra("USER_INITIATED_EXTRA", isUserLogoutAction);
		if (previousTenant != null) {
			String tenantDisplay = previousTenant.tenantDisplay;
			if (tenantDisplay != null){
				intent.putExtra("LAST_TENANT_EXTRA", tenantDisplay);
			}
		}
		context.startActivity(intent);
	}

}
