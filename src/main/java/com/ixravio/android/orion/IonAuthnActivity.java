package com.ixravio.android.orion;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotec.speechanywhere.Session;
import com.ixnotec.speechanywhere.VuiController;
import com.ixravio.dictation.DictationBridgeMessageManager;
import com.ixravio.dictation.DictationControllerManager;
import com.ixravio.dictation.NuanceDictationSession;
import com.ixravio.dictation.NuanceSessionEventListener;

import com.ixravio.careaware.appswitch.AppSwitchUtil;
import com.ixravio.ion.imaging.capture.CameraLaunchManager;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.ExtendableMenu;
import com.ixravio.ion.util.MenuExtensionHandler;
import com.ixravio.ion.util.MenuExtensionManager;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessageInterface;

import java.lang.ref.WeakReference;

/**
 * The app's launcher (IonAuthnHelper finds it with getLaunchIntentForPackage). The authentication
 * gate of the library's IonAuthnActivity runs first; once the user is in, the screen is an
 * IonWebView showing the tenant's start page from the base URL, so the page's JS messages reach
 * the handlers the modules register. Its menu leads to the settings list.
 */
public class IonAuthnActivity extends com.ixravio.ion.security.IonAuthnActivity {

    /**
     * Adds "Settings" to the launcher's options menu through the shared MenuExtensionManager.
     */
    public static final MenuExtensionHandler SETTINGS_MENU = new MenuExtensionHandler() {
        @Override
        public void onCreateOptionsMenu(Activity activity, ExtendableMenu menu) {
            if (activity instanceof IonAuthnActivity) {
                menu.add(0, R.id.orion_settings_menu_item, 0, R.string.orion_settings_title);
            }
        }

        @Override
        public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
            if (activity instanceof IonAuthnActivity && item.getItemId() == R.id.orion_settings_menu_item) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return true;
            }
            return false;
        }
    };

    /** The start page's JS message that asks for dictation into the screen's fields. */
    public static final String DICTATION_MESSAGE = "DictationBridge";

    /**
     * The newest launcher: the app-switch receiver is process-wide and registered once, and an older
     * launcher that closes after a newer one started leaves it in place.
     */
    static WeakReference<IonAuthnActivity> newest;

    public IonWebView webView;
    public VideoVisitReceiver videoVisitReceiver;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MenuExtensionManager.getInstance().getMenuExtensionHandlers().contains(SETTINGS_MENU)) {
            MenuExtensionManager.getInstance().addMenuExtensionHandler(SETTINGS_MENU);
        }
        // Modules' JS-message handlers join here.
        // Camera: the page's OrionPhotoCapture.LaunchCamera and CheckReady messages.
        CameraLaunchManager.getInstance().registerForCameraLaunch(this);
        AppSwitchUtil.unregisterReceiver(this);
        AppSwitchUtil.registerReceiver(this);
        newest = new WeakReference<>(this);
        videoVisitReceiver = VideoVisitReceiver.register(this);
    }

    @Override
    public void onAuthnCreate() {
        super.onAuthnCreate();
        webView = new IonWebView(this);
        // Dictation: the signed-in user's speech session, with the speech bar of a VuiController
        // below the start page; the page's dictation message synchronizes the controller, and the
        // session's recording start and stop go to the checkpoint log.
        Session session = Session.getSharedSession();
        session.setApplicationContext(this);
        // An SSO sign-in may leave no AuthnResponse user; the session then opens without a user id.
        User user = IonAuthnSessionUtils.getUser();
        session.open(user != null ? user.getUsername() : null, "", "", getString(R.string.app_name));
        VuiController vuiController = new VuiController(this, null);
        vuiController.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        vuiController.createUIViewAfterInflate();
        DictationControllerManager.getInstance().vuiController = vuiController;
        DictationBridgeMessageManager dictation = DictationBridgeMessageManager.getInstance();
        dictation.contextRef = new WeakReference<>(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dictation.receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(dictation.receiver,
                new IntentFilter(JSMessageInterface.JS_MESSAGE + DICTATION_MESSAGE));
        if (NuanceSessionEventListener.instance == null) {
            NuanceSessionEventListener.instance = new NuanceSessionEventListener();
        }
        session.removeSessionEventListener(NuanceSessionEventListener.instance);
        session.addSessionEventListener(NuanceSessionEventListener.instance);
        setContentView(vuiController);
        webView.loadUrl(IonAuthnApplication.getInstance().getBaseUrl());
    }

    @Override
    public void onDestroy() {
        if (newest.get() == this) {
            AppSwitchUtil.unregisterReceiver(this);
        }
        videoVisitReceiver.unregister();
        if (webView != null) {
            // the dictation receiver and the shared session stay while a newer launcher holds them
            if (DictationBridgeMessageManager.getInstance().contextRef.get() == this) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(DictationBridgeMessageManager.getInstance().receiver);
                NuanceDictationSession.endSession();
            }
            webView.destroy();
        }
        super.onDestroy();
    }
}
