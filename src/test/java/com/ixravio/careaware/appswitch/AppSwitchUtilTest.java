/*
 * Tests that messages a web page posts through the JS bridge start the right activity: a dial
 * intent for a nurse callback, a messenger intent for a send-message request, or the error dialog
 * when no installed activity can take the call. Each test registers fake handler activities in
 * Robolectric's package manager, posts JSON through JSMessageInterface, idles the main looper so
 * the posted work runs, and reads the started intent back from the shadow application. setUp
 * resets the shared launch time and drains what the launcher started, so each test sees only the
 * intents its own messages cause.
 */
package com.ixravio.careaware.appswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.host.AppHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppSwitchUtilTest {

    private AppHost host;
    private Application app;
    private ShadowApplication shadowApp;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        pm = shadowOf(app.getPackageManager());
        // lastLaunchTime is static and so outlives a test; the messenger test's "once in two
        // seconds" check needs it back at 0.
        AppSwitchUtil.lastLaunchTime = 0;
        // Moves the main looper's fake clock five seconds on before the launch, so the test's
        // start lies well past lastLaunchTime 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.launch();
        // The loop itself consumes each started activity, so afterwards getNextStartedActivity
        // returns only what a posted message starts.
        while (shadowApp.getNextStartedActivity() != null) {
            // the launcher's own first screens
        }
    }

    @After
    public void tearDown() {
        // Each test makes a new AppHost, so the old one is stopped here.
        host.stop();
    }

    /** What the web page does: posts its message through the JS bridge. */
    private Intent pageSends(String type, String metaData) {
        // metaData is spliced in unquoted, so callers pass a JSON object literal such as
        // {"module":"Census"}.
        new JSMessageInterface(app, "test").sendMessage(
                "{\"messageType\":\"" + type + "\",\"metaData\":" + metaData + "}");
        // The bridge's work runs on the main looper; idling runs it before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the message started nothing, which the throttle check relies on.
        return shadowApp.getNextStartedActivity();
    }

    private void handles(String action, String component, String... schemes) {
        ComponentName name = new ComponentName("com.example.handler", component);
        pm.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        // startActivity resolves implicit intents with CATEGORY_DEFAULT, so a filter without it
        // would not match. With no schemes the filter matches only intents without data.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void nurseCallbackDialsTelOrSipAsTheInstalledDialerDecides() throws Exception {
        // One handler takes dial intents for both tel and sip, so the scheme is chosen by the app,
        // not by what resolves.
        handles(Intent.ACTION_DIAL, "com.example.handler.Dial", "tel", "sip");
        String call = "{\"number\":\"tel://1234\",\"sipDomain\":\"sip.example\",\"externalPrefix\":\" 9 \",\"module\":\"Census\"}";

        Intent dial = pageSends("NURSECALLBACK", call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1234", dial.getData().toString());
        assertEquals("9", dial.getStringExtra("externalPrefix"));
        assertEquals("sip.example", dial.getStringExtra("sipDomain"));
        assertEquals("Census", dial.getStringExtra(AppSwitchUtil.APP_SWITCH_CONTEXT_EXTRA));
        assertTrue(dial.getBooleanExtra("autoDial", false));

        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.ixravio.careaware.dialer";
        pm.installPackage(dialer);
        // Once a package named com.ixravio.careaware.dialer is installed, the same message dials
        // "sip:1234" instead.
        assertEquals("sip:1234", pageSends("NURSECALLBACK", call).getData().toString());
    }

    @Test
    public void sendMessageStartsTheMessengerOnceInTwoSeconds() {
        handles("com.ixravio.careaware.connect.MESSAGE_CONTACT_APP_SWITCH", "com.example.handler.Messenger");

        Intent plain = pageSends("SEND_MESSAGE", "{\"module\":\"Census\"}");
        assertTrue((plain.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Census", plain.getStringExtra(AppSwitchUtil.APP_SWITCH_CONTEXT_EXTRA));
        // Sent right after the first launch, inside the two-second window, so no activity starts.
        assertNull(pageSends("SEND_MESSAGE", "{\"ccmpIds\":[\"a\"]}"));

        // Three seconds of looper time take the next message past the window; its ccmpIds arrive
        // as a string array.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent withIds = pageSends("SEND_MESSAGE", "{\"ccmpIds\":[\"a\",\"b\"]}");
        assertArrayEquals(new String[] {"a", "b"}, withIds.getStringArrayExtra("ccmpIds"));
    }

    @Test
    public void noAppToTakeTheCallShowsTheErrorDialog() {
        // No handler is registered in this test, so the call cannot resolve and
        // AlertDialogActivity is started with the no-app message.
        Intent error = pageSends("NURSECALLBACK", "{\"number\":\"tel:1234\"}");
        assertEquals(AlertDialogActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(app.getString(R.string.connect_voice_no_app_error_message), error.getStringExtra("message"));

        AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class, error).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_contacts_no_app_error_title),
                shadowOf(dialog).getTitle().toString());
        // The positive button finishes the dialog activity once the looper runs the click's work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
