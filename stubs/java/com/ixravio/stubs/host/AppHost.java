/*
 * HOST, not product code: runs the app as its manifest joins it, under Robolectric, against the
 * stand-in server (StandInServer on the port src/main/assets/buildsettings.json names). It starts the
 * launcher, follows the screens the app starts (handing results back to the screen that asked for
 * them, as the system would), and reads a screen's texts or draws it to a PNG.
 */
package com.ixravio.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.stubs.server.StandInBrowser;
import com.ixravio.stubs.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AppHost {

    public static final String USER = "jdoe";
    public static final String PASSWORD = "orion-pass";
    /** classic login tenant and its access code (region in the code) */
    public static final String TENANT = "general";
    public static final String ACCESS_CODE = "1-GENERAL1";
    /** SSO tenant and its access code (no region in the code: found by region discovery) */
    public static final String SSO_TENANT = "north";
    public static final String SSO_ACCESS_CODE = "NORTHSSO";

    public final StandInServer server;
    /** screens started so far, oldest first, with the intent each was started with */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final List<Activity> parents = new ArrayList<>();
    /** the intent each screen was started with (a screen may set another one later) */
    final List<Intent> startIntents = new ArrayList<>();

    public AppHost() {
        // LocalBroadcastManager would keep an earlier test's application for the whole run
        try {
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the camera's launch manager would keep an earlier test's launcher (and reach the old
        // application through it), and its content types an earlier server's
        com.ixravio.ion.imaging.capture.CameraLaunchManager.instance = null;
        com.ixravio.ion.imaging.capture.MediaContentTypesRetriever.resetMediaContentTypes();
        server = startServer();
        // the device's ANDROID_ID (device storage is kept under it); Robolectric's device has none
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1d2e3f4a5b6c7d8");
        server.addUser(USER, PASSWORD, "Jane", "Doe", SSO_TENANT);
        server.addTenant(TENANT, "Ixravio General Hospital", false);
        server.addTenant(SSO_TENANT, "Ixravio North Clinic", true);
        server.addAccessCode(ACCESS_CODE, TENANT, false);
        server.addAccessCode(SSO_ACCESS_CODE, SSO_TENANT, false);
        // the version check's latest version is the app's own, as its package names it
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            server.setLatestVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, 30, null);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stand-in on the port buildsettings.json names; when another run holds that port, on a free
     * one, and the app's environments (as IonApplication read them) are pointed at it.
     */
    static StandInServer startServer() {
        StandInServer server;
        try {
            server = StandInServer.start(StandInServer.APP_PORT);
        } catch (IllegalStateException portTaken) {
            server = StandInServer.start(0);
        }
        String configured = "127.0.0.1:" + StandInServer.APP_PORT;
        String actual = "127.0.0.1:" + server.port();
        BuildSettings.EnvironmentConfig environments = IonApplication.getInstance().getBuildSettings().getEnvironments();
        for (java.util.Map<String, String> urls : java.util.Arrays.asList(environments.prod, environments.nonprod)) {
            if (urls != null) {
                urls.replaceAll((region, url) -> url.replace(configured, actual));
            }
        }
        return server;
    }

    public void stop() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        server.stop();
        // process-wide state the app set up, which Robolectric does not reset between tests
        com.ixravio.ion.request.CernVolley.cookieManager = null;
        java.net.CookieHandler.setDefault(null);
        try {
            java.lang.reflect.Field store = com.ixravio.ion.request.PersistentCookieStore.class.getDeclaredField("store");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher, as the home screen does. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = start(intent);
        // The launcher's first pass asks the servers what the device holds (device storage of every
        // region) and then restarts the launching screen; wait for that before going on.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return launcher;
    }

    /** Builds and shows the screen an intent names (created, started, resumed, visible). */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // the screen it covers (or closes) pauses first
            for (ActivityController<? extends Activity> shown : screens) {
                if (shown.get().isResumed()) {
                    shown.pause();
                }
            }
            // As the system does: CLEAR_TASK closes every screen; CLEAR_TOP closes the screens above a
            // shown one of that class; a single-top one (flag or launch mode) then takes the intent in
            // onNewIntent, otherwise it is closed too and made anew. Closed screens are destroyed once
            // the screen the intent names shows.
            int flags = intent.getFlags();
            boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(intent) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> shown : screens) {
                    if (!shown.get().isFinishing()) {
                        shown.get().finish();
                    }
                }
            } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTop) {
                for (int i = screens.size() - 1; i >= 0; i--) {
                    Activity shown = screens.get(i).get();
                    if (shown.getClass() != type || shown.isFinishing() || shown.isDestroyed()) {
                        continue;
                    }
                    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        for (int j = screens.size() - 1; j > i; j--) {
                            if (!screens.get(j).get().isFinishing()) {
                                screens.get(j).get().finish();
                            }
                        }
                    }
                    if (singleTop && shown == top()) {
                        screens.get(i).newIntent(intent).resume();
                        pump();
                        return shown;
                    }
                    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        shown.finish();
                    }
                    break;
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            parents.add(top());
            startIntents.add(intent);
            screens.add(controller);
            controller.setup();
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Runs the main looper while the network answers, until the condition holds (at most 60 s: runs may share a busy machine). */
    public boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 60_000);
    }

    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        deliverResults();
    }

    /**
     * Waits for the app to start a screen of the given class (name without package is enough) and
     * shows it. Screens started on the way that are not asked for are shown too.
     */
    public Activity next(String screen) {
        final Activity[] shown = new Activity[1];
        boolean started = waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null) {
                if (intent.getComponent() != null
                        && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    Activity activity = start(intent);
                    if (intent.getComponent().getClassName().endsWith(screen)) {
                        shown[0] = activity;
                        return true;
                    }
                }
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return false;
        });
        if (!started) {
            throw new AssertionError("the app did not start " + screen);
        }
        return shown[0];
    }

    /** From the app's start, as a user: getting started, the access code typed and sent. Returns the access code screen. */
    public Activity enterAccessCode(String accessCode) {
        launch();
        next("GettingStartedActivity").findViewById(com.ixravio.ion.security.R.id.btnGetStarted).performClick();
        Activity screen = next("AccessCodeActivity");
        ((android.widget.EditText) screen.findViewById(com.ixravio.ion.security.R.id.editTextAccessCode)).setText(accessCode);
        screen.findViewById(com.ixravio.ion.security.R.id.btnSubmit).performClick();
        return screen;
    }

    /**
     * Provisions the device the way a user does on first start: getting started, the access code,
     * the sign-in on the classic login page (the page's part done by StandInBrowser); returns once
     * the server holds the device and the app the tenant.
     */
    public void provision(String accessCode, String username, String password) throws IOException {
        enterAccessCode(accessCode);
        signInOnLoginPage((com.ixravio.ion.security.LoginActivity) next("LoginActivity"), username, password);
        String tenantId = server.accessCode(accessCode).tenantId;
        if (!waitFor(() -> server.device(tenantId) != null
                && com.ixravio.ion.provisioning.ProvisionedTenantStore.getAll().size() > 0)) {
            throw new AssertionError("the device was not provisioned with " + accessCode);
        }
    }

    /**
     * The login page's part: waits for the login web view to load the page, signs in as the page's
     * form would, gives the web view the session cookie and follows the page's last redirect
     * (ion-native-login://...) through the app's web view client. Returns the page's URL.
     */
    public String signInOnLoginPage(com.ixravio.ion.security.LoginActivity login, String username, String password) throws IOException {
        if (!waitFor(() -> login.webView != null && shadowOf(login.webView).getLastLoadedUrl() != null)) {
            throw new AssertionError("the login page was not loaded");
        }
        String page = shadowOf(login.webView).getLastLoadedUrl();
        StandInBrowser browser = StandInBrowser.signIn(page, username, password);
        if (browser.cookie != null) {
            android.webkit.CookieManager.getInstance().setCookie(server.baseUrl(), browser.cookie);
        }
        if (browser.location != null) {
            shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, browser.location);
        }
        pump();
        return page;
    }

    /** Shows every screen the app starts until it starts none for two seconds; returns the top one. */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            pump();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(intent);
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return top();
    }

    /**
     * The browser's part of a Custom Tab sign-in: takes the page the app opened, signs in there and
     * brings the redirect back to the app (its redirect activity), as the browser would.
     */
    public String signInOnCustomTab(String username, String password) throws IOException {
        Intent tab = nextOutside();
        if (tab == null || tab.getData() == null) {
            throw new AssertionError("the app opened no Custom Tab");
        }
        String page = tab.getData().toString();
        StandInBrowser browser = StandInBrowser.signIn(page, username, password);
        if (browser.location == null) {
            throw new AssertionError("the sign-in page did not send the browser back to the app (" + browser.status + ")");
        }
        Intent redirect = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(browser.location));
        redirect.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(redirect, 0).activityInfo.getComponentName());
        start(redirect);
        // the redirect activity hands the result to the screen waiting for it
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (forwarded != null && forwarded.getComponent() != null) {
            start(forwarded);
        }
        return page;
    }

    /** The next intent the app started that no screen was built for (a browser, settings, ...), or null. */
    public Intent nextOutside() {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }

    /**
     * Finished screens close as on a device: paused, their result handed back to the screen that was
     * on top when they started, the screen now on top resumed (unless a screen the app starts covers
     * it), then stopped and destroyed.
     */
    void deliverResults() {
        // while the app starts a screen of its own, the one underneath stays paused: the new one covers it
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        boolean starting = next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity child = screens.get(i).get();
            if (child.isFinishing() && !child.isDestroyed()) {
                if (child.isResumed()) {
                    screens.get(i).pause();
                }
                Activity parent = parents.get(i);
                if (parent != null && !parent.isDestroyed()) {
                    try {
                        shadowOf(parent).receiveResult(startIntents.get(i), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // the child was started without asking for a result
                    }
                }
                if (!starting) {
                    resumeTop();
                }
                screens.get(i).stop().destroy();
            }
        }
    }

    /** The screen on top comes back to the front, as when a screen over it closes. */
    void resumeTop() {
        for (ActivityController<? extends Activity> shown : screens) {
            if (shown.get() == top() && !shown.get().isResumed()) {
                shown.resume();
            }
        }
    }

    /** The user leaves the app (for home, the browser, the system settings) and comes back to the screen on top after a while. */
    public void leaveAndComeBack(java.time.Duration away) {
        for (ActivityController<? extends Activity> shown : screens) {
            if (shown.get() == top()) {
                shown.pause().stop();
                shadowOf(Looper.getMainLooper()).idleFor(away);
                shown.restart().start().resume();
                break;
            }
        }
        pump();
    }

    /** The screen on top: the last one shown that is neither finishing nor gone. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The texts of a screen's views, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Presses the button of a dialog that reads the given text (as the user does). */
    public static void press(android.app.Dialog dialog, String text) {
        List<View> buttons = new ArrayList<>();
        buttons(dialog.getWindow().getDecorView(), text, buttons);
        if (buttons.isEmpty()) {
            throw new AssertionError("no button " + text + " in " + texts(dialog));
        }
        buttons.get(0).performClick();
    }

    static void buttons(View view, String text, List<View> found) {
        if (view instanceof android.widget.Button && text.equalsIgnoreCase(((android.widget.Button) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The texts of a dialog. */
    public static List<String> texts(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws a screen into a PNG file. */
    public static File png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
