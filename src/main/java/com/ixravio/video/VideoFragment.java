/*
 * Hosts the video call screen as a retained fragment. onCreate asks for camera and microphone
 * permissions and reports the outcome to permissionsCallback, then registers a local broadcast
 * receiver and an orientation listener that onDestroy later removes. onCreateView inflates the
 * call layout, wires its buttons and puts the native LmiDeviceManagerView where a placeholder was.
 * Static state in IxravioVideo, such as isInitialized, isJoined, sessionCounter and the current
 * videoFragment, decides whether a lost network ends the call, how participant views show and
 * whether clean-up runs. Once posted, bandwidthCheckRunnable reposts itself every 10 seconds and
 * toggles a poor network warning.
 */
package com.ixravio.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturerInternal;

import java.util.HashMap;

@Instrumented
public class VideoFragment extends Fragment implements TraceFieldInterface
{
    public static final String TAG = VideoFragment.class.getSimpleName();

    /**
     * Shared by all instances; the static block fills it from NewRelicClient.instance, creating
     * that instance first if nothing has yet.
     */
    public static NewRelicClient newRelicClient;
    // notified with the result of the camera and microphone permissions request
    public IxravioVideo.Callback permissionsCallback;
    public AlertDialog permissionsDialog;
    /**
     * Built in onCreate only while null, enabled there and disabled in onDestroy.
     */
    public OrientationEventListener orientationListener;
    /**
     * True while the poor network warning is showing, so the warning and the recovery are each
     * logged once per change rather than every 10 seconds.
     */
    public boolean lowBandwidth = false;
    // display name passed in the fragment arguments
    public String displayName;
    public IxravioVideo ixravioVideo = IxravioVideo.getInstance();

    static
    {
        if (NewRelicClient.instance == null)
            NewRelicClient.instance = new NewRelicClient();

        newRelicClient = NewRelicClient.instance;
    }

    /**
     * The internal video view that fills this Fragment
     */
    public VideoView videoView;

    /**
     * Receiver to monitor network loss
     */
    public NetworkLossReceiver networkLossReceiver = new NetworkLossReceiver();

    /**
     * Bound to the looper of the thread that builds the fragment; bandwidthCheckRunnable reposts
     * itself on it and onDestroy removes it from it.
     */
    public Handler handler = new Handler();
    /**
     * Registered in onCreate for the local close-participant-panel action and removed in
     * onDestroy; each broadcast toggles the participant list.
     */
    public final BroadcastReceiver callQualityReceiver = new BroadcastReceiver()
    {
        public void onReceive(final Context context, final Intent intent)
        {
            // A detached fragment has no activity to run on, so the broadcast is dropped.
            if (getActivity() != null)
            {
                VideoLogger.debug(TAG, "BROADCAST_RECEIVED: - " + intent.getAction());
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        VideoView videoView = VideoFragment.this.videoView;
                        // A fresh toggle listener is built with the current view and its tablet
                        // flag, and its click runs without a view.
                        new ParticipantListToggleListener(videoView, videoView.isTabletView).onClick(null);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        TraceMachine.startTracing("VideoFragment");
        try
        {
            // If the tracing runtime lacks a field it needs, NoSuchFieldError is ignored and
            // creation goes on untraced.
            TraceMachine.enterMethod(null, "VideoFragment#onCreate", null);
        }
        catch (NoSuchFieldError unused)
        {
        }
        super.onCreate(savedInstanceState);
        // A missing display_name gives an empty string; with no arguments at all displayName stays
        // null.
        if (getArguments() != null)
            displayName = getArguments().getString("display_name", "");
        // Request camera and microphone permissions.
        if (permissionsCallback == null)
        {
            // permissionsCallback must be set before onCreate runs, because this is the only place
            // the request is made.
            VideoLogger.error(TAG, "No video call permissions callback was set. Not requesting permissions.");
        }
        else if (Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.M)
        {
            VideoLogger.info(TAG, "requesting video call permissions...");
            // Camera sits at index 0 and audio at index 1, the order onRequestPermissionsResult
            // checks; code 121 routes the answer there. Below API 23 the permissions come with
            // installation, so the callback is told at once.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 121);
        }
        else
            ((IxravioVideoPermissionsCallback) permissionsCallback).onPermissionsGranted();

        // A retained fragment survives configuration changes such as rotation without onDestroy
        // and onCreate rerunning, so the handler, listeners and receivers persist across them.
        setRetainInstance(true);

        IxravioVideoFeatureCache featureCache = IxravioVideo.featureCache;
        if (featureCache != null)
        {
            IxravioVideoFeatureCache config = (DefaultFeatureCache) featureCache;
        }

        // Registered with the activity's LocalBroadcastManager, the same one onDestroy unregisters
        // from.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(callQualityReceiver, new IntentFilter("com.ixravio.ion.jsMessage.video/close-participant-panel"));
        if (orientationListener == null)
            orientationListener = new OrientationChangeListener(this, getActivity(), 3);

        if (orientationListener.canDetectOrientation())
            orientationListener.enable();

        // createPermissionsDialog builds only once per attached activity, so this instance is the
        // one shown on later denials while that activity lives.
        permissionsDialog = createPermissionsDialog();
        // Closes the trace entered at the top of onCreate.
        TraceMachine.exitMethod();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        try
        {
            TraceMachine.enterMethod(null, "VideoFragment#onCreateView", null);
        }
        catch (NoSuchFieldError unused)
        {
        }

        // With no view returned, the call UI stays hidden until IxravioVideo is configured. Every
        // exit path closes the trace entered above.
        if (!IxravioVideo.isConfigured)
        {
            VideoLogger.error(TAG, "Cannot create video view since IxravioVideo is not configured");
            TraceMachine.exitMethod();
            return null;
        }
        // The container is given only for layout parameters; the framework attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.video_fragment, viewGroup, false);

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() !=  null)
        {
            // Hiding the keyboard needs a window token, so it is done only when some view in the
            // activity holds focus.
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        videoView = (VideoView) rootView.findViewById(R.id.ixravio_video_view);
        videoView.requestFocus();

        VideoLogger.info(VideoView.TAG, "enableParticipantsList?:true");
        videoView.showParticipantListButton = true;

        // The minimize button gets new params that keep only its width and height and add an equal
        // call_option_border_margin on all four sides.
        AnimatedImageButton animatedImageButton = (AnimatedImageButton) videoView.findViewById(R.id.minimize_button);
        RelativeLayout.LayoutParams customLayoutParams = new RelativeLayout.LayoutParams(animatedImageButton.getLayoutParams().width, animatedImageButton.getLayoutParams().height);
        int dimensionPixelSize = videoView.getResources().getDimensionPixelSize(R.dimen.call_option_border_margin);
        customLayoutParams.setMargins(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
        animatedImageButton.setLayoutParams(customLayoutParams);

        if (videoView.isTabletView)
        {
            RelativeLayout.LayoutParams fullLayoutParams = videoView.fullLayoutParams;
            RelativeLayout.LayoutParams participantListParams = new RelativeLayout.LayoutParams(fullLayoutParams.width, fullLayoutParams.height);
            // On tablets the participant list is sized like the full layout and lines up with the
            // right edge of the participant video.
            participantListParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.participantVideoView.getId());
            videoView.participantList.setLayoutParams(participantListParams);
        }
        videoView.participantListButton.setVisibility(View.VISIBLE);
        videoView.participantListButton.setOnClickListener(new ParticipantListToggleListener(videoView, videoView.isTabletView));
        ((AnimatedImageButton) videoView.findViewById(R.id.close_participant_list_button)).setOnClickListener(new CloseParticipantListListener(videoView));
        // Controls start hidden; the network receiver later shows them through
        // SetControlsVisibleRunnable once more than one participant is counted.
        this.videoView.updateButtonStates(false, false);
        ((ImageButton) rootView.findViewById(R.id.end_session_button)).setOnClickListener(new EndSessionClickListener(this, this));
        // Without the native library or on an unsupported architecture the placeholder stays in
        // the layout and only an error is logged.
        if (VideoClient.libraryLoaded && NativeBridge.compatibleArchitecture())
        {
            // The native view is inserted at the placeholder's index, so it keeps the
            // placeholder's drawing order among its siblings.
            LmiDeviceManagerView lmiDeviceManagerView = new LmiDeviceManagerView(rootView.getContext(), VideoClient.getInstance());
            View placeholder = rootView.findViewById(R.id.lmi_view);
            ViewGroup placeholderParent = (ViewGroup) placeholder.getParent();
            int indexOfChild = placeholderParent.indexOfChild(placeholder);
            placeholderParent.removeView(placeholder);
            placeholderParent.addView(lmiDeviceManagerView, indexOfChild);
        }
        else
        {
            VideoLogger.error(TAG, "VideoClient native library was not loaded, or architecture is incompatible. Not initializing LmiDeviceManager View.");
        }
        // Closes the trace on the normal path, matching the early return above.
        TraceMachine.exitMethod();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // onDestroy comes before onDetach, so getActivity still returns the activity when the
        // receiver is unregistered below.
        super.onDestroy();

        // While IxravioVideo.isInitialized is false, the participant list web view is destroyed
        // and the bandwidth loop is stopped.
        if (!IxravioVideo.isInitialized)
        {
            if ((DefaultFeatureCache) IxravioVideo.featureCache == null)
                throw null;

            if (videoView != null)
            {
                ParticipantList participantList = videoView.participantList;

                participantList.webView.destroy();
            }
            // The runnable reposts itself each run, so removing it here is what ends the 10 second
            // loop.
            handler.removeCallbacks(bandwidthCheckRunnable);
        }

        // The flag is static, so the next fragment starts with it false.
        IxravioVideo.isInitialized = false;
        orientationListener.disable();
        // Pairs with the registration in onCreate, which runs once per retained instance.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callQualityReceiver);
    }

    @Override
    public void onDetach()
    {
        // The dialog is bound to the activity it was built with, so it is rebuilt on demand for
        // the next one.
        if (permissionsDialog != null)
            permissionsDialog.dismiss();
        permissionsDialog = null;
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The video capturer is paused only while joined; onResume resumes it under the same
        // check.
        if (IxravioVideo.isJoined)
        {
            LmiVideoCapturerInternal.onActivityPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for other request codes belong to other requests and are ignored.
        if (requestCode != 121)
            return;
        // Both results must be granted: camera granted but audio denied takes the denial branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
        {
            ((IxravioVideoPermissionsCallback) permissionsCallback).onPermissionsGranted();
        }
        else
        {
            VideoLogger.error(IxravioVideo.logTag, "Video permissions denied by user.");
            // The unable to join text goes to the fragment registered in IxravioVideo, which may
            // be another instance than this one.
            if (IxravioVideo.videoFragment != null && IxravioVideo.activityRef != null)
                IxravioVideo.videoFragment.setStatusText(IxravioVideo.activityRef.get().getResources().getString(R.string.unable_to_join));

            // The cached dialog is reused; it is built only while attached, since it needs the
            // activity.
            if (getActivity() != null)
                createPermissionsDialog().show();

            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put("video_conference_id", IxravioVideo.conferenceId);
            attributes.put("video_participant_id", IxravioVideo.participantId);
            // The denial is recorded as a custom event with the conference and participant ids as
            // attributes.
            NewRelic.recordCustomEvent("IxravioVideoUserPermissions", "PermissionsDenied", attributes);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (IxravioVideo.isJoined)
        {
            LmiVideoCapturerInternal.onActivityResume();
        }

        // The screen stays on while the call screen is resumed, through the window of the activity
        // held in IxravioVideo.activityRef.
        if (IxravioVideo.activityRef != null && IxravioVideo.activityRef.get() != null)
            IxravioVideo.activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Returning to the screen with no network ends the call, unless IxravioVideo.isInitialized
        // is set.
        if (!WebClient.isNetworkAvailable(getActivity()) && !IxravioVideo.isInitialized)
            endCall();
    }

    /**
     * Shows the silhouette, restores the full size view if needed and sets the disconnect text; it
     * must run while attached, because it calls getActivity().runOnUiThread.
     */
    public void endCall()
    {
        Activity activity = getActivity();
        activity.runOnUiThread(new SilhouetteFadeRunnable(this, true));

        boolean shouldMaximize;
        // Read under IxravioVideo.lock so the current fragment and its view are checked as one
        // snapshot.
        synchronized (IxravioVideo.lock)
        {
            // Maximize unless the registered fragment has a view that is not minimized: no
            // registered fragment gives true, a minimized view gives true, a full size view gives
            // false.
            shouldMaximize = !(IxravioVideo.videoFragment != null && IxravioVideo.videoFragment.videoView != null && !IxravioVideo.videoFragment.videoView.isMinimized);
        }
        if (shouldMaximize)
            videoView.maximize();
        setStatusText(getString(R.string.call_disconnect));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Audio routing follows the headset plug; network loss ends the call.
        getActivity().registerReceiver(IxravioVideo.videoClient, IxravioVideo.headsetFilter);
        // Pairs with the unregister calls in onStop; NetworkLossReceiver decides on each
        // connectivity change.
        getActivity().registerReceiver(networkLossReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is logged as a warning and stopping goes on.
            getActivity().unregisterReceiver(IxravioVideo.videoClient);
            getActivity().unregisterReceiver(networkLossReceiver);
        }
        catch (IllegalArgumentException e)
        {
            VideoLogger.warn(TAG, e.toString());
        }
        super.onStop();
    }

    /**
     * Builds the dialog once per attached activity and returns the same instance afterwards. Its settings button opens
     * this app's details page in system settings, where permissions can be changed.
     */
    public final AlertDialog createPermissionsDialog()
    {
        // The dialog is tied to the activity current at build time; onDetach clears the cache so
        // the next activity gets its own.
        if (permissionsDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.check_settings)
                    .setMessage(R.string.permissions_message)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
                    {
                        /**
                         * This method will be invoked when a button in the dialog is clicked.
                         *
                         * @param dialog the dialog that received the click
                         * @param which  the button that was clicked (ex.
                         *               {@link DialogInterface#BUTTON_POSITIVE}) or the position
                         *               of the item clicked
                         */
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI for this app makes the settings screen open this app's
                            // details page.
                            Uri fromParts = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(fromParts);
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.ok_button, null);
            permissionsDialog = builder.create();
        }
        return permissionsDialog;
    }

    /**
     * Sets the status text to the value passed in.
     *
     * @param str Text to set.
     */
    public void setStatusText(final String str)
    {
        // Without a view or an activity the text is dropped.
        if (videoView == null || getActivity() == null)
            return;
        // Posting to the UI thread lets any thread call this, such as permission handling or
        // endCall.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                VideoFragment.this.videoView.videoCallStatusText.setText(str);
            }
        });
    }

    public final Runnable bandwidthCheckRunnable = new Runnable()
    {
        public void run()
        {
            // Removing before reposting keeps at most one pending copy, and the next check is
            // scheduled 10,000 ms ahead before any work here.
            handler.removeCallbacks(bandwidthCheckRunnable);
            handler.postDelayed(bandwidthCheckRunnable, 10000L);
            if (IxravioVideo.videoClient == null)
                throw null;
            if (VideoClient.nativeBridge == null)
                throw null;
            String vidyoBandwidth = NativeBridge.getVidyoBandwidth();
            JsonObject jsonObject = null;
            // A null answer from the native client leaves jsonObject null and ends in the error
            // log below.
            if (vidyoBandwidth != null)
            {
                try
                {
                    jsonObject = new JsonParser().parse(vidyoBandwidth).getAsJsonObject();
                }
                catch (JsonSyntaxException e)
                {
                    // A parse failure logs here and also reaches the error log at the end, since
                    // jsonObject stays null.
                    VideoLogger.error(VideoClient.logTag, "failed to parse getCallQuality JSON from native client");
                }
            }
            // Both "down" and "up" keys are needed; a reading missing either is treated as an
            // error.
            if (jsonObject != null && jsonObject.has("down") && jsonObject.has("up"))
            {
                int downKbps = jsonObject.get("down").getAsInt();
                int upKbps = jsonObject.get("up").getAsInt();

                if (IxravioVideo.videoClient == null)
                    throw null;

                if (VideoClient.nativeBridge == null)
                    throw null;

                NativeBridge.getVidyoParticipantLowFramerateCount();
                if ((DefaultFeatureCache) IxravioVideo.featureCache == null)
                    throw null;

                boolean belowThreshold = false;
                // Either direction below IxravioVideo.sessionStatus counts as low, and the log
                // treats that value as kbps. With a threshold of 100, down 300 and up 80 is low.
                if (downKbps < IxravioVideo.sessionStatus || upKbps < IxravioVideo.sessionStatus)
                {
                    belowThreshold = true;
                }
                // Only transitions act: the first low reading shows the warning, later low
                // readings do nothing, and the first good reading after that clears it.
                if (belowThreshold)
                {
                    if (!lowBandwidth)
                    {
                        VideoLogger.error(TAG, "client bandwidth below the min threshold (" + IxravioVideo.sessionStatus + " kbps):" + jsonObject.toString());
                        lowBandwidth = true;
                        videoView.fadeVisibility(videoView.videoCallStatusText, View.VISIBLE);
                        videoView.videoCallStatusText.setText(videoView.getResources().getString(R.string.poor_network_quality));
                    }
                }
                else if (lowBandwidth)
                {
                    lowBandwidth = false;
                    VideoLogger.info(TAG, "Available bandwidth is now above the min threshold");
                    // The status is hidden only with two or more
                    // participants; with one, the waiting message replaces the warning.
                    if (IxravioVideo.sessionCounter >= 2)
                        videoView.fadeVisibility(videoView.videoCallStatusText, View.INVISIBLE);
                    // Any positive count resets the text to the waiting message, so with 3
                    // participants the text is hidden and reset, and with 1 it stays visible as
                    // the waiting message.
                    if (IxravioVideo.sessionCounter > 0)
                        videoView.videoCallStatusText.setText(videoView.getResources().getString(R.string.waiting_for_participant));
                }
                // A handled reading returns here so the error log below is skipped.
                return;
            }
            VideoLogger.error(TAG, "Error retrieving video bandwidth JSON");
        }
    };

    // Trace contexts are not kept; methods enter tracing without one.
    @Override
    public void _nr_setTrace(Trace trace)
    {
    }

    /**
     * Ends the call when the network is lost; otherwise refreshes the participant views.
     */
    public class NetworkLossReceiver extends BroadcastReceiver
    {
        /**
         * Points at the enclosing fragment, whose endCall runs when the network is lost.
         */
        public VideoFragment videoFragment = VideoFragment.this;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Without a view there is nothing to refresh or end.
            if (intent != null && VideoFragment.this.videoView != null)
            {
                boolean networkAvailable = WebClient.isNetworkAvailable(context);
                // The call ends only when the network is gone, the view is on screen and
                // IxravioVideo.isInitialized is false; any other case refreshes the participant
                // views.
                if (networkAvailable || videoFragment == null || !VideoFragment.this.videoView.isShown() || IxravioVideo.isInitialized)
                {
                    VideoLogger.info(TAG, "participant count: " + IxravioVideo.sessionCounter);
                    int participantCount = IxravioVideo.sessionCounter;

                    // The refresh targets the fragment registered in IxravioVideo, not necessarily
                    // the one that owns this receiver.
                    Fragment fragment = IxravioVideo.videoFragment;
                    if (fragment != null && fragment.getActivity() != null)
                    {
                        VideoFragment videoFragment = IxravioVideo.videoFragment;
                        // Silhouette and controls are complementary: a count of 1 shows the
                        // silhouette and hides the controls, a count of 2 hides the silhouette and
                        // shows the controls.
                        videoFragment.getActivity().runOnUiThread(new SilhouetteFadeRunnable(videoFragment, participantCount < 2));

                        VideoFragment videoFragment2 = IxravioVideo.videoFragment;
                        videoFragment2.getActivity().runOnUiThread(new SetControlsVisibleRunnable(videoFragment2, participantCount > 1));

                        VideoFragment videoFragment3 = IxravioVideo.videoFragment;
                        // The refresh is posted only while that fragment is still attached.
                        if (videoFragment3.getActivity() != null)
                            videoFragment3.getActivity().runOnUiThread(new RefreshParticipantListRunnable(videoFragment3));

                        IxravioVideo.sessionCounter = participantCount;
                        // Any positive count shows the waiting message, read from the activity
                        // held in IxravioVideo.activityRef.
                        if (participantCount > 0)
                            IxravioVideo.videoFragment.setStatusText(IxravioVideo.activityRef.get().getResources().getString(R.string.waiting_for_participant));
                    }
                }
                else
                    videoFragment.endCall();
            }
        }
    }
}
