/*
 * Drives a signed-in classic launcher through three screens in turn: a bridge message from the
 * start page opens security settings, the launcher's menu item opens the settings list, and that
 * list's second row opens About. The rows helper turns the list's adapter into labels in position
 * order, so the whole list can be compared at once and a row can be found by its label, as
 * SsoLockTest does.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Security settings asked for by the start page, the orion settings list from the launcher's menu
 * (MenuExtensionManager), and About from the list.
 */
public class SettingsTest extends AppJob {
    /**
     * Each adapter item goes through String.valueOf, so a null item reads as "null" and an empty
     * adapter gives an empty list.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    @Test
    public void securitySettingsSettingsListAndAbout() throws Exception {
        IonAuthnActivity launcher = SignedIn.classic(host);

        // the start page's part: it asks for the security settings through the app's bridge
        ((JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android"))
                .sendMessage("{\"messageType\":\"" + JSMessageInterface.SECURITY_SETTINGS_MESSAGE + "\"}");
        Activity security = host.next("SecuritySettingsActivity");
        List<String> securityTexts = AppHost.texts(security);
        // No PIN exists yet for this user, so only the create entry may appear.
        assertTrue(securityTexts.toString(), securityTexts.contains("Create PIN"));
        assertTrue(securityTexts.toString(), !securityTexts.contains("Change PIN"));
        // The security screen is closed and pending work run before the launcher's menu is used.
        security.finish();
        host.pump();

        assertTrue(shadowOf(launcher).clickMenuItem(R.id.orion_settings_menu_item));
        Activity settings = host.next("SettingsActivity");
        ListView list = settings.findViewById(R.id.ionSettingsListView);
        // With no PIN, the classic list has exactly these three rows in this order.
        assertEquals(List.of("Create PIN", "About", "Log out"), rows(list));

        // Position 1 is "About" in the order asserted just above.
        shadowOf(list).performItemClick(1);
        Activity about = host.next("AboutAppActivity");
        assertTrue(AppHost.texts(about).toString(), AppHost.texts(about).contains("Version 1.0 (1)"));
        // Opening About leaves the settings list open beneath it.
        assertTrue(!settings.isFinishing());
    }
}
