package com.ixravio.android.orion;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.util.ExtendableMenu;
import com.ixravio.ion.util.MenuExtensionHandler;
import com.ixravio.ion.util.MenuExtensionManager;
import com.ixravio.ion.webview.IonWebView;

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

    public IonWebView webView;
    public VideoVisitReceiver videoVisitReceiver;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MenuExtensionManager.getInstance().getMenuExtensionHandlers().contains(SETTINGS_MENU)) {
            MenuExtensionManager.getInstance().addMenuExtensionHandler(SETTINGS_MENU);
        }
        // Modules' JS-message handlers join here (camera: CameraLaunchManager.registerForCameraLaunch(this);
        // app switching: AppSwitchUtil.registerReceiver(this)) once their files compile.
        videoVisitReceiver = VideoVisitReceiver.register(this);
    }

    @Override
    public void onAuthnCreate() {
        super.onAuthnCreate();
        webView = new IonWebView(this);
        setContentView(webView);
        webView.loadUrl(IonAuthnApplication.getInstance().getBaseUrl());
    }

    @Override
    public void onDestroy() {
        videoVisitReceiver.unregister();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
