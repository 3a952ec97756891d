/*
 * Bridges capture requests from the web layer to the native camera. Callers must call
 * registerForCameraLaunch with an Activity before any broadcast arrives, because both receivers
 * read that Activity back from activityContext. cameraReceiver turns the message metadata into a
 * CameraConfiguration and opens CameraActivity. cameraReadyReceiver first fetches media content
 * types, then may answer with a "cameraReady" message. Both receivers share the single instance
 * and its weakly held Activity.
 */
package com.ixravio.ion.imaging.capture;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.JSMessageInterface;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.lang.ref.WeakReference;

/**
 * Singleton class for registering for capture request intents, and launching the Android
 * camera.
 */
public class CameraLaunchManager {

    /**
     * Singleton instance of this class.
     */
    public static CameraLaunchManager instance;

    /**
     * The Activity is held weakly so this long-lived singleton does not keep it alive. Until
     * registration, or once the Activity is collected, get() returns null.
     */
    public WeakReference<Activity> activityContext = new WeakReference<>(null);
    public WeakReference<IonWebView> webViewContext = new WeakReference<>(null);

    /**
     * Synchronized so that two threads calling this for the first time at once still end up with
     * the same instance.
     */
    public synchronized static CameraLaunchManager getInstance() {
        if (instance == null) {
            instance = new CameraLaunchManager();
        }

        return instance;
    }

     /**
      * Sets the activity context into this singleton for later use
      * @param activity the activity context to be used later for launching the camera
      */
     public void registerForCameraLaunch(Activity activity) {
         // Re-registering unregisters the receivers from the previous Activity first, so the same
         // receiver objects are not registered twice.
         if (activityContext.get() != null) {
            unregisterForCameraLaunch();
         }

         activityContext = new WeakReference<>(activity);

         // Register for the launching of the preview and captured image display
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.ixravio.ion.jsMessage.OrionPhotoCapture.LaunchCamera");
         filter.addAction("com.ixravio.ion.jsMessage.ICLPhotoCaptureBridgeMessage");
         // Registration uses the application context's LocalBroadcastManager, so only broadcasts
         // sent inside this process reach cameraReceiver.
         LocalBroadcastManager.getInstance(activityContext.get().getApplicationContext())
                 .registerReceiver(cameraReceiver, filter);

        // Register for the "check ready for camera" message
        IntentFilter readyFilter = new IntentFilter();
        // "Check ready" requests use a separate receiver, so they never launch the camera.
        readyFilter.addAction("com.ixravio.ion.jsMessage.OrionPhotoCapture.CheckReady");
        LocalBroadcastManager.getInstance(activityContext.get().getApplicationContext())
                .registerReceiver(cameraReadyReceiver, readyFilter);
    }

    /**
     * Unregister for camera launch
     */
    public void unregisterForCameraLaunch() {
        // If the Activity has already been collected, get() returns null and no receiver is
        // unregistered here.
        if (activityContext.get() != null) {
            LocalBroadcastManager
                    .getInstance(activityContext.get().getApplicationContext()).unregisterReceiver(cameraReceiver);
            LocalBroadcastManager
                    .getInstance(activityContext.get().getApplicationContext())
                    .unregisterReceiver(cameraReadyReceiver);
        }

    }

    /*
     * Receives the intent from ION that will launch the
     * camera activity.
     */
    public final BroadcastReceiver cameraReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Starts from the defaults, and each metadata key below overrides a default only when
            // it is present.
            CameraConfiguration configuration = new CameraConfiguration();

            String jsonString = intent.getStringExtra("com.ixravio.ion.jsMessageBody");

            Gson gson = new Gson();

            // The message body arrives as a JSON string extra and is parsed into a JSMessage,
            // whose metadata object drives the configuration.
            JSMessage jsMessage = GsonInstrumentation.fromJson(gson, jsonString, JSMessage.class);
            JsonObject metaData = jsMessage.getMetaData();

            if (metaData.has("patientId")) {
                JsonElement userIdElement = metaData.get("patientId");

                // The element may be JsonNull, whose string form cannot be read,
                // so check for null before checking for an empty string.
                if (!userIdElement.isJsonNull() && !userIdElement.getAsString().isEmpty()) {
                    configuration.setPatientId(userIdElement.getAsString());
                }
            }

            // A missing, JSON-null or empty encounterId leaves the default encounter unchanged.
            if (metaData.has("encounterId") && !metaData.get("encounterId").isJsonNull()) {
                String encounterId = metaData.get("encounterId").getAsString();
                if (!encounterId.isEmpty()) {
                    configuration.setEncounterId(encounterId);
                }
            }

            // The value must be a JSON boolean or a string Gson can read as one.
            if (metaData.has("showDetails")) {
                configuration.setShowImageDetailsDialog(
                        metaData.get("showDetails").getAsBoolean());
            }

            // The integer selects a constant by its position in PictureResolution's declaration
            // order. For example, 0 picks the first constant, and an index at or past the number
            // of constants throws ArrayIndexOutOfBoundsException.
            if (metaData.has("resolution")) {
                CameraConfiguration.PictureResolution selectedResolution = CameraConfiguration.PictureResolution.values()[metaData
                        .get("resolution").getAsInt()];

                if (selectedResolution != null) {
                    configuration.setPictureResolution(selectedResolution);
                }
            }

            // An empty contentType is ignored and the default is kept.
            if (metaData.has("contentType")) {
                String contentType = metaData.get("contentType").getAsString();
                if (!contentType.isEmpty()) {
                    configuration.setContentType(contentType);
                }
            }

            // This value is assigned straight to the public field rather than through a setter.
            if (metaData.has("showDemographics")) {
                configuration.demographicsVisible =
                        metaData.get("showDemographics").getAsBoolean();
            }

            if (metaData.has("dismissImmediate")) {
                configuration.setDismissImmediate(metaData.get("dismissImmediate").getAsBoolean());
            }

            if (metaData.has("captureType")) {
                // The integer is mapped to a CAPTURE_TYPE through fromInt.
                configuration.setCaptureType(ImageCaptureConstants.CAPTURE_TYPE.fromInt(metaData.get("captureType").getAsInt()));

                // If this is the patient photo capture type then set the overrides
                if(configuration.getCaptureType() == ImageCaptureConstants.CAPTURE_TYPE.PatientPhotoCaptureType) {
                    // These overrides run after all other keys are read, so for patient photos
                    // they replace any dismissImmediate, showDemographics, contentType or
                    // showDetails values sent in the same message.
                    configuration.setDismissImmediate(true);
                    configuration.demographicsVisible = false;
                    configuration.setContentType("PERSON_PHOTO");
                    configuration.setShowImageDetailsDialog(false);
                }
            }

            // Launch the camera with all the collected data
            CameraActivity.show(activityContext.get(), configuration);
        }
    };

    /**
     * Receives the intent from ION that will check if
     * camera activity is ready or not
     */
    public final BroadcastReceiver cameraReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A new retriever is created for each check, and the answer comes back asynchronously
            // through the listener.
            MediaContentTypesRetriever retriever = new MediaContentTypesRetriever();

            retriever.retrieveContentTypes(
                    new MediaContentTypesRetriever.MediaContentTypesRetrieverListener() {
                        @Override
                        public void contentTypesRetrieved(MediaContentTypesResponse mediaContentTypes) {
                            // A reply is sent only when at least one content type is returned, the
                            // Activity is still referenced and CameraFragment.canUseCameraFragment
                            // accepts the context. Otherwise the requester gets no answer at all.
                            if (mediaContentTypes.getContentType().size() > 0) {
                                // Notify the requester that the camera is ready
                                if (activityContext.get() != null && CameraFragment.canUseCameraFragment(context)) {
                                    // The reply is built by parsing a fixed JSON string into a
                                    // JSMessage with messageType cameraReady and action
                                    // ionClient.message.notify.
                                    String messageBody = "{messageType: \"cameraReady\", action: \"ionClient.message.notify\"}";
                                    Gson gson = new Gson();
                                    JSMessage replyMessage = GsonInstrumentation.fromJson(gson, messageBody, JSMessage.class);

                                    // The reply goes out through the registered Activity rather
                                    // than the receiver's context.
                                    JSMessageInterface.sendResponse(activityContext.get(), null, replyMessage);
                                }
                            }
                        }

                        // On failure no reply is sent, so a failed lookup looks the same to the
                        // requester as "not ready".
                        @Override
                        public void contentTypesRetrievalFailed() {

                        }
                    }
            );
        }
    };
}
