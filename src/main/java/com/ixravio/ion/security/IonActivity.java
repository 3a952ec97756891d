/*
 * Base activity that links each screen to the shared application object. It tags every request it
 * sends with a tag unique to this instance, so onPause can cancel that screen's in-flight
 * requests, and finish and onDestroy clear dialogs and pending failed requests under the same tag.
 * onStart and onResume record the instance in a static current-activity field, which onPause
 * clears only while it still points here. Back presses are honoured only between onResume and
 * onPause or onSaveInstanceState, and the permission check runs once on the first resume after
 * each start. Touches, fragment attachment and menu choices are logged, and registered menu
 * extension handlers can add to and intercept the options menu.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.ixravio.android.ion.R;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.ExtendableMenu;
import com.ixravio.ion.util.MenuExtensionHandler;
import com.ixravio.ion.util.MenuExtensionManager;
import com.ixravio.ion.util.RequestHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("unused")
@Instrumented
public abstract class IonActivity extends AppCompatActivity implements IonRequestContext, TraceFieldInterface {

    public static final String TAG = IonActivity.class.getSimpleName();
    public final String instanceTag = this.getClass().getSimpleName();
    /**
     * Canonical class name plus a random UUID, so two live instances of the same activity class
     * get different tags and cancelling one instance's requests leaves the other's queued.
     */
    public final String queueTag = this.getClass().getCanonicalName() + UUID.randomUUID();

    /**
     * Shared by every activity in the process. It is set in onStart and onResume and cleared in
     * onPause only while it still refers to the pausing instance, so the activity that just
     * resumed keeps its entry when the previous one pauses late.
     */
    public static IonActivity currentIONBaseActivity;
    /**
     * True only from onResume until onPause or onSaveInstanceState; onBackPressed ignores the key
     * while it is false.
     */
    public boolean canPressBack;
    /**
     * Armed in onStart and consumed by the next onResume, so each start triggers the permission
     * check once.
     */
    public boolean checkPermissions;

    public DialogController dialogs = new DialogController(this);
    public AppCompatDialog splashScreen;
    /**
     * Cached for all activities after the first enableSecureWindow call; null means the build
     * setting has not been read yet.
     */
    public static Boolean secureWindow;
    public static boolean allowInsecureWindowCapability;
    public boolean sSOTracking = true;
    /**
     * Holds whatever trace the tracing agent hands to _nr_setTrace.
     */
    public Trace _nr_trace;

    @Override
    public Context getIonContext() {
        return this;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    @SuppressWarnings("WeakerAccess")
    public static IonActivity getCurrentIONBaseActivity() {
        return currentIONBaseActivity;
    }

    public DialogController getDialogs() {
        return dialogs;
    }

    public void setDialogs(DialogController dialogs) {
        this.dialogs = dialogs;
    }

    public void hideSplash() {
        // The reference is dropped even when dismiss throws, so the next showSplash builds a fresh
        // dialog instead of reusing a broken one.
        if (splashScreen != null && splashScreen.isShowing()) {
            try {
                splashScreen.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Exception thrown when dismissing splash screen", e);
            }
            splashScreen = null;
        }
    }

    public void showSplash() {
        // At most one splash dialog per activity; calls made while one exists do nothing until
        // hideSplash clears the reference.
        if (splashScreen == null) {
            splashScreen = getDialogs().showFullScreenDialog(new View(this));

            getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
            if (splashScreen.isShowing()) {
                // Use the theme's window background for the splash dialog, or the splash drawable if there is none
                TypedValue typedValue = new TypedValue();
                Window dialogWindow = splashScreen.getWindow();
                if (dialogWindow != null) {
                    // With resolveRefs true, the lookup follows attribute references down to a
                    // concrete resource id, which is then set as the dialog window's background.
                    if (getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
                        dialogWindow.setBackgroundDrawableResource(typedValue.resourceId);
                    } else {
                        dialogWindow.setBackgroundDrawableResource(R.drawable.splash_screen);
                    }
                }
            }
        }
    }

    public void hideActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        Logger.d(TAG, "Sending request for url: " + request.getUrl());
        request.setTag(queueTag);
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.add(request);
        }
        return request;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean getSSOTracking() {
        return sSOTracking;
    }

    public void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private static flag of ViewConfiguration: setting it to false makes
            // the framework act as if the device has no hardware menu key. Because the field is
            // static, the config argument to setBoolean is ignored. Any failure, such as the field
            // not existing, is logged and otherwise has no effect.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            Logger.i(TAG, "Could not force overflow menu", e);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        String viewId;
        try {
            // getResourceName throws when the fragment's id is not a resource id, for example 0
            // for a fragment added without a container, so the fragment's tag is logged instead.
            viewId = fragment.getResources().getResourceName(fragment.getId());
        } catch (Resources.NotFoundException e) {
            viewId = fragment.getTag();
        }
        Logger.d(instanceTag, String.format("Fragment [ID:%s Class:%s] attached to activity", viewId, fragment.getClass().getCanonicalName()));
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        Logger.d(instanceTag, "Back Pressed");
        // While canPressBack is false the back press is dropped entirely, not deferred.
        if (canPressBack) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigateUp() {
        Logger.d(instanceTag, "Up Pressed");
        return super.onNavigateUp();
    }

    /**
     * Screen-coordinate hit test with inclusive left/top and exclusive right/bottom edges. For a
     * view at (100, 200) sized 50×40, x=100 is inside and x=150 is outside; y runs from 200 up to
     * but not including 240.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        return x >= viewX && x < (viewX + view.getWidth()) && y >= viewY && y < (viewY + view.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Touchables and focusables are merged into a set, so a view in both lists is logged
            // once. Every view whose bounds contain the point is logged, including nested parents
            // and children. getRawX and getRawY are screen coordinates, matching
            // getLocationOnScreen in isPointInsideView.
            HashSet<View> touchables = new HashSet<>(findViewById(android.R.id.content).getTouchables());
            touchables.addAll(findViewById(android.R.id.content).getFocusables(View.FOCUS_DOWN));
            for (View v : touchables) {
                if (v != null && isPointInsideView(ev.getRawX(), ev.getRawY(), v)) {
                    CharSequence touchDescription = v.getContentDescription();
                    String viewId = "";
                    try {
                        // Views with no resource id keep the empty id instead of aborting the log
                        // line.
                        viewId = v.getResources().getResourceName(v.getId());
                    } catch (Resources.NotFoundException ignored) {
                    }

                    Logger.v(instanceTag, String.format("User Touch - ID:%s Desc:%s Class:%s Touches %s", viewId, (touchDescription != null ? touchDescription.toString() : ""), v.getClass().getName(), ev.toString()));
                }
            }
        }
        // Logging never consumes the event; dispatch always continues to the normal handling.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.d(instanceTag, String.format(Locale.getDefault(), "Context item [ID:%d Title:%s] selected", item.getItemId(), item.getTitle()));
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Each handler gets its own ExtendableMenu wrapping the same menu, so all handlers add to
        // one menu in the order the manager returns them.
        for (MenuExtensionHandler m : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            ExtendableMenu extendableMenu = new ExtendableMenu(menu);
            m.onCreateOptionsMenu(this, extendableMenu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.d(instanceTag, String.format(Locale.getDefault(), "Options item [ID:%d Title:%s] selected", item.getItemId(), item.getTitle()));
        for (MenuExtensionHandler m : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            // The first handler that returns true consumes the item; later handlers and the
            // superclass are not consulted.
            if (m.onOptionsItemSelected(this, item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();
        currentIONBaseActivity = this;
        super.onStart();
        // Set after super.onStart so that the following onResume runs
        // PermissionActivity.checkPermissions once.
        this.checkPermissions = true;
    }

    @Override
    public void onResume() {
        currentIONBaseActivity = this;
        super.onResume();
        canPressBack = true;
        if (checkPermissions) {
            // Cleared before the check, so a resume caused by returning from permission UI does
            // not run it again unless another onStart comes first.
            checkPermissions = false;
            PermissionActivity.checkPermissions(this);
        }
    }

    @Override
    public void onPause() {
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            // Cancels every in-flight request this instance tagged in addRequest, so none of its
            // responses are delivered after the screen leaves the foreground.
            queue.cancelAll(queueTag);
        }
        if (currentIONBaseActivity == this) {
            currentIONBaseActivity = null;
        }
        canPressBack = false;
        super.onPause();
    }

    @Override
    public void finish() {
        // Both finish and onDestroy run the same cleanup, so it also happens when the system
        // destroys the activity without finish being called.
        dialogs.cleanup();
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.finish();
    }

    @Override
    public void onDestroy() {
        dialogs.cleanup();
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Back stays blocked from the moment state is saved until the next onResume sets the flag
        // again.
        this.canPressBack = false;
        super.onSaveInstanceState(outState);
    }

    public final void enableSecureWindow() {
        // The build setting is read once per process; any value other than true, in any case,
        // parses as false.
        if (secureWindow == null) {
            String secureWindowProp = IonApplication.getInstance().getBuildSettings().getValue("secureWindow");

            //Default to true in case the property isn't there
            secureWindow = (secureWindowProp == null) || Boolean.parseBoolean(secureWindowProp);
        }
        // FLAG_SECURE is added only when the build is not a debug build, the setting is on and the
        // insecure-window capability is off. For example, a debug build always clears the flag
        // whatever the setting says.
        if (!IonApplication.getInstance().isDebugBuild() && secureWindow && !allowInsecureWindowCapability) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    /**
     * NR Instrumentation method
     */
    @Override
    public void _nr_setTrace(Trace trace) {
      try {
          // Stores the trace handed over through the TraceFieldInterface callback.
          _nr_trace = trace;
      } catch (Exception e) {
          
      }
    }
}
