/*
 * Process-wide application base that holds the state shared by activities: a static instance, the
 * request queue, lazily built encryption, build settings, the authentication state and a weak
 * reference to the current activity. onCreate publishes the instance and clears state first, then
 * loads build settings, which decide debug and local-authentication mode. It then attaches the
 * exception reporter, configures WebView per process and calls the subclass's setupAuthentication.
 * A lifecycle callback counts started activities to upload or archive checkpoints and tracks the
 * current activity. Foreground and background changes are broadcast locally only on real
 * transitions, and authentication state changes go to this package when the app authenticates.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.operations.CheckpointService;
import com.ixravio.ion.operations.IonExceptionReporter;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;
import com.ixravio.ion.util.PRNGFixes;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IonApplication extends MultiDexApplication {

    public static final String TAG = IonApplication.class.getSimpleName();

    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    public static IonApplication instance;

    public static boolean appDisplayed = false;
    /**
     * Starts false, so the first resumed activity broadcasts a foreground change; compareAndSet in
     * handleAppStateChange makes each transition broadcast at most once.
     */
    public final AtomicBoolean appInForeground = new AtomicBoolean(false);

    public AuthnState currentAuthnState;
    public boolean isAuthenticatingApplication;
    public boolean isLocalAuthenticatingApplication;
    public boolean isDebug;

    /**
     * Weak so that a destroyed activity can still be garbage-collected while referenced here.
     */
    public WeakReference<Activity> currentWeakActivity;
    public RequestQueue queue;
    public Encryption encryption;
    public BuildSettings buildSettings;

    public IonExceptionReporter reporter;
    public static IonApplication getInstance() {
        return instance;
    }

    public boolean isDebugBuild() {
        return isDebug;
    }

    public boolean isLocalAuthenticatingApplication() {
        return isLocalAuthenticatingApplication;
    }

    public Activity getCurrentActivity() {
    	// Returns null both when nothing is tracked and when the activity has already been
    	// collected.
    	return this.currentWeakActivity == null ? null : this.currentWeakActivity.get();
    }

    /**
     * The JS Capabilities of the framework. Subclasses may override this to provide the
     * framework's capabilities.
     *
     * @return {@link JsonObject}
     */
    @SuppressWarnings("WeakerAccess")
    public JsonObject getFrameworkJSCapabilities() {
        return new JsonObject();
    }

    /**
     * The JS Capabilities of the application. Subclasses may override this to provide the
     * application's capabilities.
     *
     * @return map of capability names to whether they are enabled
     */
    public HashMap<String, Boolean> getApplicationJSCapabilities() {
        return new HashMap<>();
    }

    public void setIsAuthenticatingApplication(boolean isAuthenticatingApplication) {
        this.isAuthenticatingApplication = isAuthenticatingApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
		CheckpointLogger.logEvent(this, "APP_WILL_LAUNCH");
        Logger.d(TAG, "Starting application");

        instance = this;
        reset();

        try {
            // If the random-number fixes cannot be installed, startup aborts with a
            // RuntimeException.
            PRNGFixes.apply();
        } catch (Throwable t) {
            throw new RuntimeException("Error installing", t);
        }
        buildSettings = new BuildSettings(this);

        String enableDebugSettings = IonApplication.getInstance().getBuildSettings().getValue("enableDebugSettings");
        String localAuthApp = IonApplication.getInstance().getBuildSettings().getValue("localAuthenticationApp");

        // Only the string true, in any case, enables these modes; a missing or any other value
        // leaves them false.
        this.isDebug = (enableDebugSettings != null && Boolean.parseBoolean(enableDebugSettings));
        this.isLocalAuthenticatingApplication = (localAuthApp != null && Boolean.parseBoolean(localAuthApp));

		attachExceptionHandler();

        boolean isBackgroundProcess = ProcessUtil.isRemote(this);

        // Give each process its own WebView data directory, keyed by the process name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, the suffix must be set before the process first uses a WebView.
            WebView.setDataDirectorySuffix(getProcessName());
        }

        if (this.isDebug && !isBackgroundProcess) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        setupAuthentication();

        // Only the main process marks itself as authenticating; setAuthnState broadcasts only when
        // this flag is set.
        if (!isBackgroundProcess) {
            isAuthenticatingApplication = true;
            CheckpointLogger.logEvent(this, "START_APPLICATION");
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
          // Number of activities started but not yet stopped. When an activity switches from A to
          // B, B starts (count 2) before A stops (count 1), so neither the upload at 0→1 nor the
          // archive at 1→0 runs.
          public int count = 0;

          private void log(Activity activity, String msg) {
            Logger.d(activity.getClass().getSimpleName(), msg);
          }

          @Override
          public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
            AuthenticationManager authenticationManager = getAuthenticationManager();
            if (authenticationManager!=null) {
              authenticationManager.setCurrentlyCheckingSecurity(false);
            }
            log(activity, "onActivityCreated");
            // Fills the reference only when nothing live is tracked; onActivityResumed always
            // overwrites it.
            if (currentWeakActivity == null || currentWeakActivity.get() == null) {
              currentWeakActivity = new WeakReference<Activity>(activity);
            }
          }

          @Override
          public void onActivityDestroyed(final Activity activity) {
            log(activity, "onActivityDestroyed");
          }

          @Override
          public void onActivityPaused(Activity activity) {
            log(activity, "onActivityPaused");
            // Cleared on every pause. If another activity resumes before this one stops,
            // onActivityStopped finds a current activity; after the Home key, the pause and then
            // the stop leave it null and the app goes to background.
            currentWeakActivity = null;
          }

          @Override
          public void onActivityResumed(Activity activity) {
            // APP_DISPLAYED is logged once per process, on the first resume.
            if (!appDisplayed) {
                appDisplayed = true;
                CheckpointLogger.logEvent(activity, "APP_DISPLAYED");
            }

            // Called on every resume but broadcasts only when the app was in the background.
            handleAppStateChange(false);
            log(activity, "onActivityResumed");
            currentWeakActivity = new WeakReference<>(activity);
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            log(activity, "onActivitySaveInstanceState");
          }

          @Override
          public void onActivityStarted(final Activity activity) {
            log(activity, "onActivityStarted");
            if (++count == 1) {
              CheckpointService.forceUploadArchive();
            }
            if (currentWeakActivity == null || currentWeakActivity.get() == null) {
                currentWeakActivity = new WeakReference<>(activity);
            }

            CheckpointService.enableCheckpointSend();
          }

          @Override
          public void onActivityStopped(Activity activity) {
            log(activity, "onActivityStopped");
            if (--count == 0) {
              CheckpointService.archivePendingCheckpoints(IonApplication.this);
            }
            // No current activity after a stop: treat the app as being in the background
            if(getCurrentActivity() == null) {
                Logger.d(TAG, "Activity is currently null, putting the app in background.");
                handleAppStateChange(true);
            }
          }
        });
    }

	public void attachExceptionHandler() {
	  reporter = new IonExceptionReporter(IonApplication.instance);
	  reporter.attach();
	}

    public abstract void setupAuthentication();

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract String getBaseUrl();

    /**
     * Whether the application runs in mock mode.
     */
    public boolean isMockMode() {
        return false;
    }

    public boolean isSSOAuthnStatePending = false;

    /**
     * A pending SSO state overrides the stored one. Otherwise the state is restored lazily on
     * first use, and the base restoreAuthentication always yields LOGGED_IN.
     */
    public synchronized AuthnState getAuthnState() {
        if(isSSOAuthnStatePending) {
            return AuthnState.AUTH_PENDING;
        }

        if (currentAuthnState == null) {
            currentAuthnState = restoreAuthentication(true, true);
        }

        return currentAuthnState;
    }

    /**
     * Hook for subclasses; the base ignores both flags.
     */
    public AuthnState restoreAuthentication(boolean quietly, boolean forceUpdate) {
        return AuthnState.LOGGED_IN;
    }

    public void setAuthnState(AuthnState newAuthnState) {
        final AuthnState oldAuthnState = this.currentAuthnState;

        this.currentAuthnState = newAuthnState;
        // Broadcasts only on an actual change while the app is authenticating. Each extra carries
        // the enum name and is left out when that side is null, and setPackage limits delivery to
        // this app.
        if ((newAuthnState != oldAuthnState) && isAuthenticatingApplication) {
            Logger.d(TAG, "Login state change from " + oldAuthnState + " to "
                    + currentAuthnState);

            // broadcast an intent
            final Intent stateIntent = new Intent("com.ixravio.ion.security.AuthnState");
            if (oldAuthnState != null) {
                stateIntent.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, oldAuthnState.name());
            }
            if (currentAuthnState != null) {
                stateIntent.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, currentAuthnState
                        .name());
            }
            stateIntent.setPackage(this.getPackageName());
            sendBroadcast(stateIntent);
        }
    }

    public synchronized void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    public synchronized RequestQueue getQueue() {
        return queue;
    }

    public synchronized Encryption getEncryption() {
        // Built once. An EncryptionException becomes a RuntimeException and leaves the field null,
        // so the next call tries again.
        if (encryption == null) {
            Logger.d(TAG, "Setting up encryption");
            try {
                byte[] hmacSalt = EncryptionHelper.getSalt("hmacsalt", this);
                byte[] salt = EncryptionHelper.getSalt("salt", this);
                String seed = EncryptionHelper.getSecureString("passwordseed", this);
                encryption = new Encryption(salt, hmacSalt, seed.toCharArray());
            } catch (EncryptionException ex) {
                throw new RuntimeException("Failed to create app encryption", ex);
            }
        }
        return encryption;
    }

    /**
     * After a reset, getAuthnState restores the state and getEncryption rebuilds on next use;
     * buildSettings is kept.
     */
    public void reset() {
        currentAuthnState = null;
        currentWeakActivity = null;
        queue = null;
        encryption = null;
    }

    public BuildSettings getBuildSettings(){
        return buildSettings;
    }

    private void handleAppStateChange(boolean isInBackground) {
      // appInForeground holds the opposite of the background state. A call with true succeeds only
      // if it was true and sets it false; a call with false does the reverse. Two stops in a row
      // with no current activity therefore broadcast only once.
      if (appInForeground.compareAndSet(isInBackground, !isInBackground)) {
        Intent broadcastIntent = new Intent("com.ixravio.ion.security.action.APP_IN_BACKGROUND");
        broadcastIntent.putExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND",
            isInBackground);
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        Logger.d(TAG,
            "Change in App background state occurred, so broadcasting with appInBackground: " + isInBackground);
      }
    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated process environments, so on devices
        // archiving happens when the last activity stops.
        CheckpointService.archivePendingCheckpoints(this);
        super.onTerminate();
    }
}
