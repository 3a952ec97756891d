package com.ixravio.android.orion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.video.IxravioVideo;
import com.ixravio.video.IxravioVideoConfig;

/**
 * Joins the video library to the launcher: when the start page posts the JS message
 * "video/start-session" with metaData {"conferenceId", "displayName", optional "metadata" object},
 * it configures IxravioVideo with the app's base URL and request queue (the signed-in tenant's) and
 * starts a video visit on the screen.
 */
public class VideoVisitReceiver extends BroadcastReceiver {
    public static final String START_SESSION = JSMessageInterface.JS_MESSAGE + "video/start-session";

    public final Activity activity;

    public VideoVisitReceiver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Listens for the start page's message while the activity lives.
     */
    public static VideoVisitReceiver register(Activity activity) {
        VideoVisitReceiver receiver = new VideoVisitReceiver(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(START_SESSION));
        return receiver;
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSMessage message = new Gson().fromJson(intent.getStringExtra(JSMessageInterface.JS_MESSAGE_BODY), JSMessage.class);
        JsonObject metaData = message.getMetaData();
        if (metaData == null || !metaData.has("conferenceId") || !metaData.has("displayName")) {
            Logger.w("VideoVisitReceiver", "video/start-session without conferenceId or displayName; ignored");
            return;
        }
        JsonElement participantMetadata = metaData.get("metadata");
        IonApplication app = IonApplication.getInstance();
        IxravioVideo.configure(new IxravioVideoConfig(app.getBaseUrl(), app.getQueue()));
        IxravioVideo.getInstance().startSession(activity,
                metaData.get("conferenceId").getAsString(),
                metaData.get("displayName").getAsString(),
                participantMetadata != null && participantMetadata.isJsonObject() ? participantMetadata.getAsJsonObject() : null);
    }
}
