package com.ixravio.video;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Entry class for the IxravioVideo library.
 */
public class IxravioVideo {
    /**
     * Lock object.
     */
    public static final Object lock = new Object();

    /**
     * Log message tag for the class.
     */
    public static final String logTag = IxravioVideo.class.getSimpleName();

    /**
     * Video library request manager.
     */
    public static WebClient webClient;

    /**
     * Filter for the headset plug broadcast, on which videoClient switches the audio routing.
     */
    public static IntentFilter headsetFilter;

    static {
        // Headset plug filter; VideoFragment registers videoClient with it while the call shows.
        headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");

        if (WebClient.instance == null) {
            WebClient.instance = new WebClient();
        }
        webClient = WebClient.instance;
    }

    /**
     * VideoClient singleton instance.
     */
    public static VideoClient videoClient = VideoClient.getInstance();

    /**
     * Reference to the Android activity calling the library.
     */
    public static WeakReference<Activity> activityRef;

    /**
     * Reference to the Android application context.
     */
    public static WeakReference<Context> appContext;

    /**
     * Reference to the VideoFragment.
     */
    public static VideoFragment videoFragment;

    /**
     * Reference to the previously set listener.
     */
    public static OnSessionEndListener sessionEndListener;

    /**
     * Feature cache for persisting data between video sessions.
     */
    public static IxravioVideoFeatureCache featureCache;

    /**
     * Session token.
     */
    public static String sessionToken;

    /**
     * Tracks whether IxravioVideo is in the process of ending a session.
     */
    public static volatile boolean isEnding = false;

    /**
     * Tracks whether the user has joined the video conference.
     */
    public static boolean isJoined = false;

    /**
     * Tracks whether the library has been configured by the client.
     */
    public static boolean isConfigured = false;

    /**
     * Tracks whether the library has been initialized.
     */
    public static boolean isInitialized = false;

    /**
     * IxravioVideo singleton instance.
     */
    public static IxravioVideo instance = null;

    /**
     * Tracking variable for an active IxravioVideo session.
     */
    public static boolean isSessionActive = false;

    /**
     * The current session status of the library.
     */
    public static int sessionStatus;

    /**
     * A counter to track the number of video sessions.
     */
    public static int sessionCounter;

    /**
     * The properties associated with the video conference.
     */
    public static String conferenceId;

    /**
     * The display name for the video participant.
     */
    public static String displayName;

    /**
     * An optional json object containing participant metadata.
     */
    public static JsonObject metadata;

    /**
     * The identifier for the video participant.
     */
    public static String participantId;

    /**
     * The registration identifier for the video participant.
     */
    public static String registrationId;

    /**
     * An optional json object containing the data used to create the video participant's registration.
     */
    public static JsonObject participantRegistration;

    /**
     * The URL launched for a WebRTC video visit.
     */
    public static String launchedUrl;

    /**
     * The identifier of the video participant's linked endpoint.
     */
    public static String linkedEndpointId;

    /**
     * View held by this instance.
     */
    public View rootView;

    /**
     * Callback handed to the VideoFragment, run once video permissions are granted.
     */
    public final Callback permissionCallback = new IxravioVideoPermissionsCallback() {
        // Runs once the fragment reports that video permissions were granted. It starts the native
        // client and endpoint linking.
        public void onPermissionsGranted() {
            VideoLogger.info(logTag, "Video permissions approved by user");
            startVidyo();
        }
    };

    /**
     * Response listener for participant registration, for both WebRTC video visits and native video visits.
     */
    public final Response.Listener<CernResponse> registerParticipantListener = new Response.Listener<CernResponse>() {
        @Override
        public void onResponse(CernResponse response) {
            try {
                // The cast and every field lookup below throw on unexpected data. The catch
                // handles that.
                JsonObject responseData = (JsonObject) response.data;

                // WebRTC if 'session_url' exists:
                if (responseData.get("session_url") != null) {
                    // A response with session_url leaves the native participant fields untouched
                    // and adds no fragment; the visit goes on outside, so no session stays active.
                    launchWebRtc(IxravioVideo.this, responseData.get("session_url").getAsString());
                    synchronized (lock) {
                        isSessionActive = false;
                    }
                }
                // Native video session if response is a participant:
                else {
                    // If registration or its id is missing, the catch is reached with
                    // registrationId still null. The fragment is then shown, and startVidyo ends
                    // on the unable-to-join status.
                    participantId = responseData.get("id").getAsString();
                    participantRegistration = responseData.get("registration").getAsJsonObject();
                    registrationId = participantRegistration.get("id").getAsString();
                    VideoLogger.info(logTag, "Participant Registered Successfully");
                    addVideoFragment(IxravioVideo.this, activityRef.get(), displayName);
                }
            } catch (Exception e) {
                VideoLogger.error(logTag, "Register Participant response parsing error: " + e.toString());
                // The fragment is shown even when parsing fails, so the user still sees a status.
                addVideoFragment(IxravioVideo.this, activityRef.get(), displayName);
            }
        }
    };

    /**
     * Response listener for linking the participant endpoint.
     */
    public final Response.Listener<CernResponse> linkEndpointListener = new Response.Listener<CernResponse>() {
        @Override
        public void onResponse(CernResponse response) {
            VideoLogger.info(logTag, "linkParticipantEndpoint success");
            try {
                JsonObject responseData = (JsonObject) response.data;
                // Guest sign-in happens only after the endpoint id is stored. A failure here is
                // logged and shows the unable-to-join status.
                linkedEndpointId = responseData.get("id").getAsString();
                // Link endpoint ID has been allocated, proceed to sign in video session
                videoClient.signInGuest(participantRegistration);
            } catch (Exception e) {
                VideoLogger.error(logTag, "Link Endpoint response error: " + e.toString());
                videoFragment.setStatusText(activityRef.get().getResources().getString(R.string.unable_to_join));
            }
        }
    };

    /**
     * Callback listener for when the Ixravio Video session ends.
     */
    public interface OnSessionEndListener {
        /**
         * A callback when the Ixravio Video session ends.
         */
        void onSessionEnd();
    }

    /**
     * Type of the permissions callback handed to the VideoFragment.
     */
    public interface Callback {}

    /**
     * Configures the library for the video service: base URL, request queue, extra headers and
     * feature cache. It must be called before {@link #startSession}.
     *
     * @param config The configuration to use.
     */
    public static void configure(IxravioVideoConfig config) {
        HTTPRequestManager.baseUrl = config.baseUrl;
        HTTPRequestManager.requestQueue = config.requestQueue;
        HTTPRequestManager.headerCache = config.headers;
        featureCache = config.featureCache;
        isConfigured = true;
    }

    /**
     * Returns the existing IxravioVideo instance or creates and initializes one if one doesn't already exist.
     *
     * @return The IxravioVideo instance.
     */
    public static IxravioVideo getInstance() {
        // Creation uses the same lock that guards isSessionActive.
        synchronized (lock) {
            if (instance == null) {
                instance = new IxravioVideo();
            }

            return instance;
        }
    }

    /**
     * Ends the current video session. Processing of the end session request happens asynchronously and callbacks via
     * {@link OnSessionEndListener} will happen.
     */
    public void endSession() {
        // Repeated calls are ignored until the background thread below clears isEnding.
        if (isEnding) {
            VideoLogger.info(logTag, "IxravioVideo is still in the process of ending the previous session. Ignoring this request.");
            return;
        }

        isEnding = true;

        if (isSessionActive()) {
            if (sessionEndListener != null) {
                // The listener runs on the caller's thread, and only if a session was active,
                // before any state is cleared.
                sessionEndListener.onSessionEnd();
            }
        }

        if (registrationId != null) {
            registrationId = null;
        }

        conferenceId = null;

        VideoLogger.info(logTag, "Attempting to end current IxravioVideo session...");

        // stopClient runs off the caller's thread. isEnding stays true until it returns, and
        // startVidyo waits on that flag.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.stopClient();
                finishEndingSession();
            }
        });
        thread.start();

        synchronized (lock) {
            // The session is marked inactive without waiting for stopClient. A new startSession
            // can begin while the old client is still stopping.
            isSessionActive = false;
        }

        isJoined = false;
        sessionCounter = 0;
    }

    /**
     * Marks the previous video session as finished ending.
     */
    private void finishEndingSession() {
        VideoLogger.debug(logTag, "finishEndingSession");
        isEnding = false;
    }

    /**
     * Returns an indication of whether or not the user is in an active session.
     *
     * @return Whether or not the user is in an active session.
     */
    public boolean isSessionActive() {
        synchronized (lock) {
            return isSessionActive;
        }
    }

    /**
     * Sets up and starts the requested video session.
     *
     * @param callingActivity  Activity to associate the video session with.
     * @param conferenceId     Identifier associated with the video session.
     * @param displayName      Name associated with the video session.
     * @param participantMetadata Metadata associated with the video participant.
     * @return IxravioVideo instance.
     */
    public IxravioVideo startSession(Activity callingActivity,
                                    String conferenceId,
                                    String displayName,
                                    JsonObject participantMetadata) {
        // If the library hasn't been configured, throw an error
        if (!isConfigured) {
            // This is an Error rather than an Exception, so callers are not forced to handle it.
            throw new IxravioVideoStateError("Library not configured. IxravioVideo.configure() must be called before using the API");
        }

        // If a session is already active, don't attempt to start a new one
        if (isSessionActive()) {
            VideoLogger.error(logTag, "Error: User already in active video session");
            // While a session is active, the arguments are ignored and nothing is stored.
            return instance;
        }
        // Marked active before the request, so a second call before the reply is refused.
        synchronized (lock) {
            isSessionActive = true;
        }

        // These are stored before the request is sent because the response listeners read them.
        IxravioVideo.conferenceId = conferenceId;
        IxravioVideo.displayName = displayName;
        metadata = participantMetadata;
        activityRef = new WeakReference<>(callingActivity);
        // Only the application context is held, weakly. If it has been collected, sendRequest logs
        // and returns, and neither listener runs.
        appContext = new WeakReference<>(callingActivity.getApplicationContext());

        // The id is inserted unencoded. "abc" gives "conferences/abc/participants", which is
        // appended to the base URL.
        String path = String.format("conferences/%s/participants", conferenceId);
        JsonObject payload = new JsonObject();
        payload.addProperty("name", displayName);
        // Metadata is omitted from the payload when null.
        if (metadata != null) {
            payload.add("metadata", metadata);
        }

        webClient.getRequestManager().sendRequest(
                appContext.get(),
                Request.Method.POST,
                path,
                payload,
                registerParticipantListener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VideoLogger.error(logTag, "registerParticipant request failed. " + error);
                        // On a failed request the fragment is still added. registrationId stays
                        // null, so startVidyo shows the unable-to-join status.
                        addVideoFragment(IxravioVideo.this, activityRef.get(), displayName);
                    }
                });

        return instance;
    }

    /**
     * Opens the WebRTC video visit at the given URL.
     *
     * @param video The IxravioVideo instance.
     * @param url   The session URL of the video visit.
     */
    public static void launchWebRtc(IxravioVideo video, String url) {
        VideoLogger.info(logTag, "Launching WebRTC video visit");

        // Prefer opening the visit in Chrome:
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag lets the view intent start outside the caller's task stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package is pinned first. If no activity matches, the package is cleared below and
        // the system resolves the intent.
        intent.setPackage("com.android.chrome");
        try {
            activityRef.get().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed, so allow user to choose instead
            intent.setPackage(null);
            activityRef.get().startActivity(intent);
        }

        // The URL is recorded only if one of the launches did not throw.
        launchedUrl = url;
    }

    private void startVidyo() {
        // Both fields are set by startSession and addVideoFragment. Without them, nothing is
        // started.
        if ((videoFragment == null) || (activityRef == null)) {
            VideoLogger.error(logTag, "Video fragment or application activity is null. Not starting session.");
            return;
        }

        boolean isClientStarted = false;
        boolean isPreviousSessionEnded = true;

        // Give a previous session up to four seconds to finish ending
        if (isEnding) {
            VideoLogger.info(logTag, "IxravioVideo is in the process of ending the previous session. Waiting for previous session to end...");
            long waitStart = System.currentTimeMillis();
            while (isEnding) {
                if (System.currentTimeMillis() - waitStart > 4000) {
                    VideoLogger.warn(logTag, "IxravioVideo is in a shutting-down state. Please call IxravioVideo.endSession() and try again.");
                    // On timeout or interrupt, isClientStarted stays false and the method returns
                    // below.
                    isPreviousSessionEnded = false;
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    VideoLogger.error(logTag, e.toString());
                    isPreviousSessionEnded = false;
                    break;
                }
            }
        }

        if (isPreviousSessionEnded) {
            VideoLogger.info(logTag, "Attempting to start VideoClient...");
            Activity activity = activityRef.get();
            // The signed-in flag is reset before the native client starts, so a stale value from
            // an earlier session is not kept.
            VideoClient.signedIn = false;
            // Both the loaded native library and a live activity are needed. Otherwise the client
            // is reported as not started.
            if (VideoClient.libraryLoaded && activity != null) {
                // Copy the bundled CA certificates to a file the native library can read
                String certificatePath;
                try {
                    // The certificate file is rewritten on every start. If the storage path
                    // throws, an app-private ca_certs directory is used. Any failure passes a null
                    // path to the native init.
                    InputStream certificateStream = activity.getResources().openRawResource(R.raw.ca_certificates_base);
                    File certificateDir;
                    try {
                        certificateDir = new File(VideoClient.getFilesDirPath(activity));
                    } catch (Exception e) {
                        certificateDir = activity.getDir("ca_certs", Context.MODE_PRIVATE);
                    }
                    File certificateFile = new File(certificateDir, "ca-certificates.crt");
                    try {
                        FileOutputStream outputStream = new FileOutputStream(certificateFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = certificateStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        certificateStream.close();
                    }
                    certificatePath = certificateFile.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    certificatePath = null;
                }

                File cacheDir = activity.getCacheDir();
                // A trailing slash is appended to the cache directory.
                String cachePath = cacheDir != null ? cacheDir.toString() + "/" : null;
                isClientStarted = NativeBridge.initNativeVideoLibrary(certificatePath, cachePath,
                        VideoClient.getFilesDirPath(activity), activity);
            }

            if (isClientStarted) {
                VideoLogger.info(logTag, "VideoClient started successfully");
            } else {
                VideoLogger.error(logTag, "Error: VideoClient was unable to start");
            }
        }

        if (!isClientStarted) {
            VideoLogger.error(logTag, "Failed to start Video Client. IxravioVideo Session not started.");
            return;
        }

        // The connecting status shows before linking begins.
        videoFragment.setStatusText(activityRef.get().getResources().getString(R.string.connecting));

        // A null registrationId means registration did not complete, so no endpoint can be linked.
        if (registrationId != null) {
            VideoLogger.info(logTag, "Linking participant endpoint");
            String endpointGuid = null;
            if (VideoClient.libraryLoaded) {
                endpointGuid = NativeBridge.endpointId();
            }
            VideoLogger.info(logTag, "uuid from vidyo: " + endpointGuid);

            String path = String.format("registrations/%s/endpoints", registrationId);
            JsonObject payload = new JsonObject();
            payload.addProperty("uuid", endpointGuid);

            webClient.getRequestManager().sendRequest(
                    appContext.get(),
                    Request.Method.POST,
                    path,
                    payload,
                    linkEndpointListener,
                    new VideoRequestError("linkParticipantEndpoint"));
        } else {
            videoFragment.setStatusText(activityRef.get().getResources().getString(R.string.unable_to_join));
        }
    }

    /**
     * Adds the video fragment to the calling activity.
     * @param video The IxravioVideo instance providing the permissions callback.
     * @param activity The activity to add the video fragment to.
     * @param displayName Name associated with the participant.
     */
    public static void addVideoFragment(IxravioVideo video, Activity activity, String displayName) {
        // One fragment is reused across sessions. Its arguments and callback are replaced on each
        // call.
        Bundle arguments = new Bundle();
        arguments.putString("display_name", displayName);

        VideoLogger.info(logTag, "Adding video fragment to activity...");
        if (videoFragment == null) {
            videoFragment = new VideoFragment();
        }
        videoFragment.setArguments(arguments);
        videoFragment.permissionsCallback = video.permissionCallback;

        synchronized (lock) {
            // The session stays active from here, even when registration failed.
            isSessionActive = true;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, videoFragment);
        // The transaction goes on the back stack under logTag, so Back pops the video fragment.
        fragmentTransaction.addToBackStack(logTag);
        fragmentTransaction.commit();
    }

    /**
     * Shared error listener. The status code is logged only when a network response exists.
     */
    public static class VideoRequestError implements Response.ErrorListener {
        public String requestName;

        public VideoRequestError(String name) {
            requestName = name;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            String errorStatusMessage = "No status code information available";
            if (error != null && error.networkResponse != null) {
                errorStatusMessage = "Status code: "
                        + error.networkResponse.statusCode
                        + ": " + error.toString();
            }
            VideoLogger.error(logTag, requestName + " request failed. " + errorStatusMessage);
            if (videoFragment != null) {
                videoFragment.setStatusText(activityRef.get().getResources().getString(R.string.unable_to_join));
            }
        }
    }
}
