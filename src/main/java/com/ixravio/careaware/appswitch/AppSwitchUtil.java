package com.ixravio.careaware.appswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.webview.JSMessage;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util class for setup and dispatching of app switch communication with
 * other apps.
 *
 */
@Instrumented
public final class AppSwitchUtil {

    /**
     * Action that will launch the messenger/contacts app. Can
     * pass extra data to compose a message.
     * Intent extras:
     *  "ccmpIds": IDs of contacts to add to the message
     */
    private static final String COMPOSE_MESSAGE_APP_SWITCH_ACTION = "com.ixravio.careaware" +
                                                                    ".connect.MESSAGE_CONTACT_APP_SWITCH";

    /**
     * Name of the app for app switches. Displayed by dialer app to tell the
     * user where they came from.
     */
    public static final String APP_SWITCH_APP_NAME_EXTRA = "com.ixravio.careaware" +
                                                           ".appswitch.extra.APP_SWITCH_APP_NAME";

    /**
     * Name of the current active module. Displayed by
     * dialer app to tell the user what context they came from.
     */
    public static final String APP_SWITCH_CONTEXT_EXTRA = "com.ixravio.careaware" +
                                                          ".appswitch.extra.APP_SWITCH_CONTEXT";

    /**
     * Pattern to get the phone number from a value in the form
     * '[protocol]:[//][number]'.
     */
    public final static Pattern NUMBER_PATTERN = Pattern.compile("^.+?:/?/?(.+)$");

    private static final String TAG = "AppSwitchUtil";

    /**
     * Elapsed-realtime milliseconds of the last message-app launch. It is shared across the
     * process and only the SEND_MESSAGE path updates it.
     */
    public static long lastLaunchTime = 0;

    /**
     * Name of the current app. Used to populate the {@value #APP_SWITCH_APP_NAME_EXTRA} field
     * when dispatching intents for app switching. Only made via call to
     * {@link #getAppName(Context)}, which makes sure we only call out to the PackageManager
     * once.
     */
    public static String appName;

    /**
     * NEW_TASK is needed because context may be a receiver or application context, and starting an
     * activity from a non-activity context requires it.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        // Put up an alert dialog.
        final Intent intent = new Intent(context, AlertDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }


    /**
     * Caches the label after the first successful lookup. If the lookup fails, appName stays null
     * and the next call tries again.
     */
    public static String getAppName(final Context context) {
        if (appName == null) {
            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            if (packageName != null && packageManager != null) {
                try {
                    final ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                    appName = (String) packageManager.getApplicationLabel(ai);
                } catch (final PackageManager.NameNotFoundException ex) {
                    Logger.e(TAG, "Could not get package name!", ex);
                }
            }
        }

        return appName;
    }

    /**
     * Checks whether the package name of an application matches a pattern.
     * @param packageNamePattern The package name pattern to match
     * @param app The application under inspection
     * @return true if the application matches the provided pattern.
     */
    public static boolean matchesPackage(final String packageNamePattern, final ApplicationInfo app) {
        // matches() requires the whole package name to fit the pattern. A null app yields false.
        // The pattern is compiled on every call.
        return app != null && Pattern.compile(packageNamePattern).matcher(app.packageName).matches();
    }

    /**
     * Registers a broadcast receiver to listen for app switches. Launches
     * corresponding intents when they are detected.
     *
     * @param context the Context to use to register the receiver
     */
    public static void registerReceiver(final Context context) {
        Logger.d(TAG, "Registering broadcast receiver for Connect voice and messenger apps.");
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixravio.ion.jsMessage.NURSECALLBACK");
        filter.addAction("com.ixravio.ion.jsMessage.SEND_MESSAGE");
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(APP_SWITCH_RECEIVER, filter);
    }

    /**
     * Unregisters the broadcast receiver.
     * @param context the Context with which the receiver was registered
     */
    public static void unregisterReceiver(final Context context) {
        Logger.d(TAG, "Unregistering broadcast receiver for Connect Voice and Messenger apps.");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(APP_SWITCH_RECEIVER);
    }

    /**
     * Broadcast receiver to listen on the application context for
     * app switch messages. This can be registered by individual activities
     * as desired.
     */
    public static final BroadcastReceiver APP_SWITCH_RECEIVER = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // do something with the broadcast data
            Logger.d(TAG, "BROADCAST_RECEIVED: - " + intent.getAction());
            String value;
            String module;

            final Gson gson = new Gson();

            // Actions other than the two registered ones fall to the default branch and are only
            // logged.
            switch (intent.getAction()) {
                case "com.ixravio.ion.jsMessage.NURSECALLBACK":
                    // parse the app switch intent from WebView's message
                    value = intent.getStringExtra("com.ixravio.ion.jsMessageBody");

                    final JsonObject metadata = GsonInstrumentation.fromJson(gson, value, JSMessage.class)
                        .getMetaData();
                    String number = null;
                    String prefix = null;
                    String sipDomain = null;
                    String contextModule = null;

                    // Without a number key nothing is launched and no dialog is shown.
                    if (metadata.has("number")) {
                        number = metadata.get("number").getAsString();
                    }

                    // try to launch dialer if a phone number is provided
                    if (number != null) {
                        if (metadata.has("sipDomain")) {
                            sipDomain = metadata.get("sipDomain")
                                            .getAsString();
                        }

                        if (metadata.has("externalPrefix")) {
                            prefix = metadata.get("externalPrefix")
                                        .getAsString();
                        }

                        if (metadata.has("module")) {
                            contextModule = metadata.get("module")
                                                .getAsString();
                        }

                        final Matcher m = AppSwitchUtil.NUMBER_PATTERN.matcher(number);
                        if (m.find()) {
                            number = m.group(1);
                        } else {
                            number = null;
                        }

                        if (prefix != null) {
                            prefix = prefix.trim();
                        }

                        // sip is used when any installed package is exactly
                        // com.ixravio.careaware.dialer or its .nonprod variant; otherwise tel.
                        final String protocol = Iterables.any(
                            context.getPackageManager().getInstalledApplications(0),
                            app -> matchesPackage("^com\\.ixravio\\.careaware\\.dialer(?:\\.nonprod)?$", app))
                                ? "sip"
                                : "tel";

                        // The number goes in as an already-encoded opaque part, so the URI is, for
                        // example, "sip:1234" with no escaping applied.
                        final Uri uri = new Uri.Builder().scheme(protocol)
                            .encodedOpaquePart(number)
                            .build();
                        final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialIntent.setData(uri);
                        dialIntent.putExtra("autoDial", true);
                        dialIntent.putExtra("sipDomain", sipDomain);
                        dialIntent.putExtra("externalPrefix", prefix);
                        dialIntent.putExtra(AppSwitchUtil.APP_SWITCH_APP_NAME_EXTRA, getAppName(context));
                        dialIntent.putExtra(AppSwitchUtil.APP_SWITCH_CONTEXT_EXTRA, contextModule);
                        // Checking for a handler first avoids ActivityNotFoundException from
                        // startActivity. With no handler, an error dialog is shown instead.
                        if (context.getPackageManager()
                            .queryIntentActivities(dialIntent, 0).isEmpty()) {
                            showErrorDialog(context,
                                context.getString(R.string.connect_contacts_no_app_error_title),
                                context.getString(R.string.connect_voice_no_app_error_message));
                        } else {
                            context.startActivity(dialIntent);
                        }
                    }
                    break;
                case "com.ixravio.ion.jsMessage.SEND_MESSAGE":
                    value = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
                    final JSMessage messageObj = GsonInstrumentation.fromJson(gson, value, JSMessage.class);
                    final JsonObject metaData = messageObj.getMetaData();

                    final Intent msgIntent = new Intent(COMPOSE_MESSAGE_APP_SWITCH_ACTION);

                    if (metaData.has("ccmpIds")
                        && metaData.get("ccmpIds") != null) {
                        // ccmpIds is read as a JSON array of strings, for example ["a","b"].
                        final String ccmpIds[] = GsonInstrumentation.fromJson(gson,
                            metaData.get("ccmpIds"), String[].class);
                        msgIntent.putExtra("ccmpIds", ccmpIds);
                    }
                    msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    msgIntent.putExtra(AppSwitchUtil.APP_SWITCH_APP_NAME_EXTRA, getAppName(context));
                    if (metaData.has("module")) {
                        module = metaData.get("module").getAsString();
                        msgIntent.putExtra(AppSwitchUtil.APP_SWITCH_CONTEXT_EXTRA, module);
                    }

                    if (!context.getPackageManager()
                        .queryIntentActivities(msgIntent, 0).isEmpty()) {
                        // Launches within 2000 ms of the last one are dropped. With the last at 10
                        // 000 ms, a request at 11 500 is ignored and one at 12 001 goes ahead.
                        // Dropped requests do not move the window.
                        if ((SystemClock.elapsedRealtime() - lastLaunchTime) <= (1000 * 2)) {
                            // Disallow launch if button clicked multiple times in 2 seconds.
                            Logger.d(TAG, "OnClickListener for call button hit multiple times in"
                                + " 2 seconds; returning");
                            return;
                        }

                        // The time is recorded only for launches that go ahead.
                        lastLaunchTime = SystemClock.elapsedRealtime();
                        Logger.d(TAG, "launchIntentOrShowDialog(): launching intent "
                            + msgIntent);

                        context.startActivity(msgIntent);
                    } else {
                        Logger.w(TAG, "launchIntentOrShowDialog(): no activities defined"
                            + " to handle intent " + msgIntent);

                        showErrorDialog(context,
                            context.getString(R.string.connect_contacts_no_app_error_title),
                            context.getString(R.string.connect_contacts_no_app_error_message));
                    }
                    break;
                default:
                    Logger.w(TAG, intent.getAction() + " is not supported and will be ignored.");
                    break;
            }

        }
    };
}
