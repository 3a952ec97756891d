package com.ixravio.ion.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * The javascript interface responsible for receiving and handling incoming javascript messages.
 */
@Instrumented
public class JSMessageInterface {

    /**
     * The capability message string keyword.
     */
    public static final String CAPABILITY_MESSAGE = "CapabilityDiscovery";

    /**
     * The tag used for logging.
     */
    public static final String TAG = "JSMessageInterface";

    /**
     * The authentication lock message string keyword.
     */
    public static final String LOCK_MESSAGE = "AuthenticationLock";
    /**
     * The authentication logout message string keyword.
     */
    public static final String LOGOUT_MESSAGE = "AuthenticationLogout";
    /**
     * The show security settings message string keyword.
     */
    public static final String SECURITY_SETTINGS_MESSAGE = "AuthenticationShowSecuritySettings";

    /**
     * The javascript message broadcast action prefix.
     */
    public static final String JS_MESSAGE = "com.ixravio.ion.jsMessage.";

    /**
     * The javascript message response action.
     */
    public static final String JS_MESSAGE_RESPONSE = "com.ixravio.ion.jsMessageResponse";

    /**
     * The extra containing the javascript message's tag.
     */
    public static final String JS_MESSAGE_TAG = "com.ixravio.ion.jsMessageTag";

    /**
     * The extra containing the javascript message's body.
     */
    public static final String JS_MESSAGE_BODY = "com.ixravio.ion.jsMessageBody";

    public static final String STATUS_CODE_MESSAGE = "httpStatusReceived";

    public static final String STATUS_CODE_KEY = "statusCode";

    /**
     * The context this webview was created in.
     */
    public final Context context;

    /**
     * The unique tag for the webview that created this js messaging interface.
     */
    public final String tag;

    /**
     * Instantiates a new JS message interface.
     *
     * @param context The context this webview was created in.
     * @param tag The unique tag for the webview that created this js messaging interface.
     */
    public JSMessageInterface(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * Sends a response JS message to the given context.
     *
     * @param context The context to send the message to.
     * @param tag The tag of the original message.
     * @param jsMessage The message to send.
     */
    public static void sendResponse(Context context, String tag, JSMessage jsMessage) {
        Intent intent = new Intent(JS_MESSAGE_RESPONSE);
        intent.putExtra(JS_MESSAGE_TAG, tag);
        Gson gson = new Gson();
        intent.putExtra(JS_MESSAGE_BODY, GsonInstrumentation.toJson(gson, jsMessage));
        intent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Exposed to the page's javascript, which calls this function to send a message to the native framework.
     *
     * @param jsonMessage the json message
     */
    @JavascriptInterface
    public void sendMessage(String jsonMessage) {
        Logger.d(TAG, "Received js message: " + jsonMessage);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JSMessage.class, new NullSafeJSMessageDeserializer());
        Gson gson = gsonBuilder.create();
        JSMessage jsMessage = GsonInstrumentation.fromJson(gson, jsonMessage, JSMessage.class);

        // Send broadcast to components listening for this specific message type.
        Intent intent = new Intent(JS_MESSAGE + jsMessage.getMessageType());
        intent.putExtra(JS_MESSAGE_BODY, jsonMessage);
        intent.putExtra(JS_MESSAGE_TAG, tag);
        intent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
