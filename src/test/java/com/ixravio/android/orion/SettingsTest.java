package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixravio.ion.security.R;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings: the launcher's menu leads to the settings list, whose About row shows the About screen;
 * the start page's request for the security settings opens them with the PIN rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void settingsListAboutAndSecuritySettings() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        // the user opens the app again from the home screen
        IonAuthnActivity launcher = (IonAuthnActivity) host.launch();
        assertTrue(host.waitFor(() -> launcher.webView != null));

        shadowOf(launcher).clickMenuItem(R.id.orion_settings_menu_item);
        Activity settings = host.next("SettingsActivity");
        ListView list = settings.findViewById(R.id.ionSettingsListView);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> rows = (ArrayAdapter<String>) list.getAdapter();
        assertTrue(rows.getPosition(settings.getString(R.string.pin_setup_create_pin_header)) >= 0);
        assertTrue(rows.getPosition(settings.getString(R.string.logout)) >= 0);
        shadowOf(list).performItemClick(rows.getPosition(settings.getString(R.string.about_app_activity_title)));
        Activity about = host.next("AboutAppActivity");
        assertTrue(AppHost.texts(about).toString(), AppHost.texts(about).contains("Orion"));

        // the start page's part: it asks for the security settings through the app's bridge
        new JSMessageInterface(launcher, launcher.webView.tag).sendMessage("{\"messageType\":\"AuthenticationShowSecuritySettings\"}");
        Activity security = host.next("SecuritySettingsActivity");
        assertTrue(AppHost.texts(security).toString(), AppHost.texts(security).size() > 1);
    }
}
