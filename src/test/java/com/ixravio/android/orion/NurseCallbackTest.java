/*
 * Registers a dialer that handles ACTION_DIAL for tel: data, signs in while skipping the PIN, and
 * sends the start page's NURSECALLBACK message through the WebView's "Android" interface. It then
 * drains every started activity and expects exactly one dial intent, which carries the number and
 * autoDial set to true.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixravio.ion.webview.JSMessageInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Right after sign-in (the app has restarted its launcher on the way), the start page's first call
 * message opens the dialer once, to dial the number.
 */
public class NurseCallbackTest extends AppJob {
    @Test
    public void firstCallAfterSignInDialsOnce() throws Exception {
        // the device's part: a dialer is installed
        Application app = RuntimeEnvironment.getApplication();
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        // Implicit activity intents are resolved with CATEGORY_DEFAULT, so without it this filter
        // would not match the dial intent.
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        IonAuthnActivity launcher = SignedIn.skippingPin(host);
        // The same object the launcher registered with the WebView under "Android", so calling it
        // here acts as the page's script does.
        JSMessageInterface page = (JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android");
        page.sendMessage("{\"messageId\":\"1\",\"messageType\":\"NURSECALLBACK\",\"metaData\":{\"number\":\"tel:5550142\"},\"source\":\"page\"}");
        host.pump();

        List<Intent> dials = new ArrayList<>();
        // Drains the whole queue and keeps only dial intents, so launcher restarts are skipped and
        // a second dial would make the count 2.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (Intent.ACTION_DIAL.equals(started.getAction())) {
                dials.add(started);
            }
        }
        assertEquals(1, dials.size());
        assertEquals("tel:5550142", dials.get(0).getDataString());
        // The default is false, so a missing extra fails the check.
        assertTrue(dials.get(0).getBooleanExtra("autoDial", false));
    }
}
