/*
 * Hosts a video call screen: it inflates the call layout, wires the camera, mute, minimize and
 * call-option controls, and sizes the video container to a configured aspect ratio. Call options
 * fade out 4 s after the last interaction through the shared handler and hideCallOptionsRunnable,
 * and each control listener restarts that countdown through resetHideTimer. Minimizing shrinks
 * videoContainer to a small box over the closest placeholder or over the rootView from
 * IxravioVideo, and maximize moves it back to a placeholder left at full size. Whether the layout
 * and controls exist at all depends on IxravioVideo.isInitialized at construction.
 */
package com.ixravio.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A class that represents the view for video consult.
 *
 **/
public class VideoView extends RelativeLayout {
    public static final String TAG = VideoView.class.getSimpleName();
    /**
     * Resolved while the instance is built, after the RelativeLayout constructor has set the
     * context.
     */
    public final int whiteColor = ContextCompat.getColor(getContext(), R.color.white);
    /**
     * Width divided by height of the video; 0 means unset and makes onMeasure skip resizing.
     */
    public float aspectRatio = 0.0f;
    public View rootView;
    public RelativeLayout videoContainer;
    public RelativeLayout participantVideoView;
    public TextView videoCallStatusText;
    public AnimatedImageButton endSessionButton;
    public ParticipantList participantList;
    /**
     * Only read here, in maximize, which returns early while it is true.
     */
    public boolean isTransitioning = false;
    public boolean isMinimized = false;
    public View invisibleOverlay;
    public MinCallOnTouchListener minCallTouchListener;
    public View minimizedTargetView;
    public AnimatedImageButton minimizeButton;
    public MinCallPlaceholders minCallPlaceholders;
    public View placeholderView;
    public boolean showParticipantListButton = false;
    public AnimatedImageButton participantListButton;
    /**
     * Same object as videoContainer's layout params at setup, so onMeasure writing its width and
     * height resizes the container; maximize reapplies it after minimize swapped in smaller
     * params.
     */
    public LayoutParams fullLayoutParams;
    public boolean isTabletView;
    public RelativeLayout callOptions;
    public AnimatedImageButton toggleCameraButton;
    public AnimatedImageButton muteButton;
    public final Runnable hideCallOptionsRunnable = new Runnable() {
        @Override
        public void run() {
            fadeVisibility(callOptions, View.GONE);
        }
    };
    /**
     * One handler runs the hide timer, so removeCallbacks on it cancels the pending hide.
     */
    public Handler handler = new Handler();
    public final OnClickListener minimizeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops a second minimize from adding another placeholder.
            if (isMinimized) {
                return;
            }
            isMinimized = true;
            // Without IxravioVideo initialized this is the native call layout: self preview off,
            // silhouette swapped, and every control hidden. Otherwise only the overlay and
            // minimize button change.
            if (!IxravioVideo.isInitialized) {
                VideoClient.getInstance();
                NativeBridge.toggleSelfPreview(false);
                updateSilhouette(true, 0);
                fadeVisibility(findViewById(R.id.tablet_background_overlay), View.GONE);
                callOptions.setVisibility(View.GONE);
                participantListButton.setVisibility(View.GONE);
                videoCallStatusText.setVisibility(View.GONE);
                if (participantList.showing) {
                    // Closes an open participant list before the container shrinks.
                    new ParticipantListToggleListener(VideoView.this, isTabletView).onClick(participantListButton);
                }
            } else {
                invisibleOverlay.setVisibility(View.VISIBLE);
                minimizeButton.setVisibility(View.GONE);
            }
            // Added with the full params before minimize() swaps the container's params, so it
            // marks the full-size position that maximize returns to.
            placeholderView = new View(getContext());
            placeholderView.setLayoutParams(fullLayoutParams);
            addView(placeholderView);
            minimize();
            // While minimized, a tap on the overlay restores the call instead of showing the
            // options.
            invisibleOverlay.setOnClickListener(restoreClickListener);
            // Dragging and long press only when IxravioVideo gives no rootView; otherwise
            // minimize() pins the container to that view.
            if (IxravioVideo.getInstance().rootView == null) {
                invisibleOverlay.setOnLongClickListener(minCallTouchListener);
                invisibleOverlay.setOnTouchListener(minCallTouchListener);
            }

        }
    };
    /**
     * Margin applied on each side of the container on tablets; onMeasure subtracts it twice per
     * axis.
     */
    public int tabletPadding = 0;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public final OnClickListener restoreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            maximize();
        }
    };
    public final OnClickListener toggleCameraClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetHideTimer(VideoView.this);
            VideoClient.getInstance();
            // Without a joined session the click only restarts the hide timer.
            if (IxravioVideo.isJoined) {
                if (!NativeBridge.toggleVideo()) {
                    VideoLogger.error(VideoClient.logTag, "Failed to toggle user's camera");
                }
                int orientation = VideoClient.instanceCount;
                NativeBridge.setOrientation(orientation);
            }
        }
    };
    public final OnClickListener muteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetHideTimer(VideoView.this);

            VideoClient.getInstance();
            // Stays true when not joined, so the button is still repainted to match the current
            // VideoClient.isMicMuted without any native call.
            boolean micToggled = true;
            if (IxravioVideo.isJoined) {
                // Asks for the opposite of the stored state; the flag flips only when the native
                // call reports success.
                micToggled = NativeBridge.toggleMuteMic(!VideoClient.isMicMuted);
                if (micToggled) {
                    VideoClient.isMicMuted = !VideoClient.isMicMuted;
                } else {
                    VideoLogger.error(VideoClient.logTag, "Failed to change microphone mute state");
                }
            }
            if (micToggled) {
                boolean isMicMuted = VideoClient.isMicMuted;
                final int iconColor = ContextCompat.getColor(getContext(), R.color.call_option_icon);
                AnimatedImageButton muteButton = (AnimatedImageButton) rootView.findViewById(R.id.mute_button);
                TransitionDrawable background = (TransitionDrawable) muteButton.getBackground();
                // Muted: the icon animates to white and the background transition runs forward in
                // 100 ms; unmuted reverses both.
                if (isMicMuted) {
                    muteButton.animateColor(muteButton.currentColor, whiteColor);
                    background.startTransition(100);
                } else {
                    muteButton.animateColor(muteButton.currentColor, iconColor);
                    background.reverseTransition(100);
                }
            }
        }
    };
    public final OnClickListener showCallOptionsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Fades in first, then restarts the countdown so the options hide 4 s after this tap.
            fadeVisibility(callOptions, View.VISIBLE);
            resetHideTimer(VideoView.this);
        }
    };

    /**
     * Constructs a new VideoView.
     *
     * @param context A context reference for the current activity.
     * @param attrs   The attributes of the XML tag for inflation.
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The video layout and its views exist only when IxravioVideo is not initialized; otherwise
        // every view field stays null here.
        if (!IxravioVideo.isInitialized) {
            setUpVideoSession(attrs);
        }
    }

    public static void resetHideTimer(VideoView videoView) {
        // Cancelling before posting keeps at most one pending hide, so each call pushes the hide
        // to 4000 ms from now.
        videoView.handler.removeCallbacks(videoView.hideCallOptionsRunnable);
        videoView.handler.postDelayed(videoView.hideCallOptionsRunnable, 4000);
    }

    /**
     * Updates the silhouette view in the center of the screen.
     *
     * @param isTwoSilhouette True to show the single silhouette drawable, false to show the default silhouette drawable.
     * @param animationMs     The milliseconds to animate the update silhouette animation.
     */
    public void updateSilhouette(boolean isTwoSilhouette, int animationMs) {
        // Uses rootView, so it can run only after setUpVideoSession has inflated the layout.
        final ImageView silhouetteView = (ImageView) rootView.findViewById(R.id.silhouette_view);
        final ImageView silhouetteCrossfader = (ImageView) rootView.findViewById(R.id.silhouette_view_crossfader);
        final int endSilhouetteDrawable;
        if (isTwoSilhouette) {
            endSilhouetteDrawable = R.drawable.silhouette_single;
        } else {
            endSilhouetteDrawable = R.drawable.silhouette;
        }
        // The tag records the drawable id the view ends on, set before the fade so it is current
        // even mid-animation.
        silhouetteView.setTag(Integer.valueOf(endSilhouetteDrawable));
        silhouetteCrossfader.setImageDrawable(ContextCompat.getDrawable(getContext(), endSilhouetteDrawable));
        // The crossfader fades in over the view; at the end the view takes the same drawable and
        // the crossfader goes back to transparent for the next call. With animationMs 0 the swap
        // is immediate.
        silhouetteCrossfader.animate().alpha(1.0f).setDuration(animationMs).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                silhouetteView.setImageDrawable(ContextCompat.getDrawable(getContext(), endSilhouetteDrawable));
                silhouetteCrossfader.setAlpha(0.0f);
            }

        });
    }

    /**
     * Updates the enabled/disabled state of the camera and mic buttons.
     *
     * @param isVideoEnabled True if the button should be displayed as enabled, false otherwise.
     * @param isConnected    Passed on to each button's enabled state.
     */
    public void updateButtonStates(boolean isVideoEnabled, boolean isConnected) {
        toggleCameraButton.setEnabledState(isVideoEnabled, isConnected);
        muteButton.setEnabledState(isVideoEnabled, isConnected);

        // Repainted after setEnabledState so a muted mic shows white whenever video is enabled.
        if (isVideoEnabled && VideoClient.isMicMuted) {
            muteButton.animateColor(muteButton.currentColor, whiteColor);
        }
    }

    /**
     * Fades the visibility of the invoking view to the passed in visibility.
     *
     * @param view       The view whose visibility should be updated.
     * @param visibility The visibility value to set the view to.
     */
    public void fadeVisibility(final View view, final int visibility) {
        // Any target other than VISIBLE fades out over 500 ms and applies the visibility only at
        // the end, so the view stays on screen while fading.
        if (visibility != View.VISIBLE) {
            view.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                }
            });
        } else {
            // Made visible at the start of a 200 ms fade-in so the fade can be seen.
            view.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(visibility);
                    // While minimized, the status text and call options are forced back to GONE,
                    // so neither the timer nor a tap can show them over the small video.
                    if (isMinimized && (view == videoCallStatusText || view == callOptions)) {
                        view.setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * Maximizes the video of the minimized video view.
     */
    public void maximize() {
        // No-op while a transition is flagged.
        if (isTransitioning) {
            return;
        }
        // Cleared before the options fade in below; otherwise fadeVisibility would force them back
        // to GONE.
        isMinimized = false;
        videoContainer.setLayoutParams(fullLayoutParams);
        // A 1 ms animation works as a jump to where placeholderView sits.
        videoContainer.animate()
                .x(placeholderView.getX())
                .y(placeholderView.getY())
                .setDuration(1)
                .start();
        if (!IxravioVideo.isInitialized) {
            fadeVisibility(findViewById(R.id.tablet_background_overlay), View.VISIBLE);
            VideoClient.getInstance();
            NativeBridge.toggleSelfPreview(true);
            // Restores the silhouette chosen by the isTabletView attribute.
            updateSilhouette(isTabletView, 0);

            // Undoes the minimized wiring: taps show options again, and drag and long press are
            // removed.
            invisibleOverlay.setOnClickListener(showCallOptionsClickListener);
            invisibleOverlay.setOnLongClickListener(null);
            invisibleOverlay.setOnTouchListener(null);

            // Fades the options in and restarts the hide timer.
            showCallOptionsClickListener.onClick(invisibleOverlay);
            callOptions.setVisibility(VISIBLE);
            videoCallStatusText.setVisibility(View.VISIBLE);
            // The participant list button returns only when showParticipantListButton is set.
            if (showParticipantListButton) {
                participantListButton.setVisibility(View.VISIBLE);
            }
        } else {
            invisibleOverlay.setVisibility(View.GONE);
            minimizeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Minimizes the video of the view using the target view coordinates.
     */
    public void minimize() {
        // The target is the nearest placeholder, unless IxravioVideo supplies a rootView.
        if (IxravioVideo.getInstance().rootView == null) {
            minimizedTargetView = minCallPlaceholders.getClosestPlaceholder();
        } else {
            minimizedTargetView = IxravioVideo.getInstance().rootView;
        }
        // Hidden while its params change and it jumps, then shown when the 1 ms move ends, so no
        // frame shows it half placed.
        videoContainer.setVisibility(INVISIBLE);
        videoContainer.setLayoutParams(getMinimizedCallLayoutParams());
        videoContainer.animate()
                .x(minimizedTargetView.getX())
                .y(minimizedTargetView.getY())
                .setDuration(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        videoContainer.setVisibility(VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Returns the proper minimized view params for the minimized video view.
     *
     * @return The minimized view params for the minimized video view.
     */
    public LayoutParams getMinimizedCallLayoutParams() {
        // Height is three quarters of the width: a 320 px width gives 320 / 1.3333 = 240 px.
        int width = getResources().getDimensionPixelSize(R.dimen.minimized_call_width);
        // 4:3 aspect ratio
        int height = (int) (width / 1.3333333333333333);
        LayoutParams layoutParams = new LayoutParams(width, height);

        int padding = getResources().getDimensionPixelSize(R.dimen.minimized_call_padding);
        layoutParams.setMargins(padding, padding, padding, padding);
        return layoutParams;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no aspect ratio set, the measured size and fullLayoutParams are left alone.
        if (aspectRatio == 0) {
            return;
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Real metrics cover the whole display, including system bars.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels - tabletPadding * 2;
        int displayHeight = displayMetrics.heightPixels - tabletPadding * 2;

        // shift dimensions if current orientation is not set
        boolean isCurrentWidth = displayHeight > displayWidth && aspectRatio > 1;
        boolean isCurrentHeight = displayWidth > displayHeight && aspectRatio < 1;
        // Swaps width and height unless the screen and the ratio already agree (portrait with a
        // ratio above 1, or landscape with one below 1). Example: 1080x1920 with ratio 1.7778
        // keeps its order; with ratio 0.5625 it becomes 1920x1080.
        if (!isCurrentWidth && !isCurrentHeight) {
            int temp = displayWidth;
            displayWidth = displayHeight;
            displayHeight = temp;
        }

        // Fits to width, then to height if too tall. Ratio 1.7778 on 1080x1920 gives 1080 by 607;
        // ratio 0.5625 after the swap gives 1920 / 0.5625 = 3413 > 1080, so 1080 high and 607
        // wide.
        int resolvedWidth = displayWidth;
        int resolvedHeight = (int) (resolvedWidth / aspectRatio);
        if (resolvedHeight > displayHeight) {
            resolvedHeight = displayHeight;
            resolvedWidth = (int) (resolvedHeight * aspectRatio);
        }

        // Writes into the container's own params, so the next layout pass uses this size.
        fullLayoutParams.height = resolvedHeight;
        fullLayoutParams.width = resolvedWidth;
    }

    /**
     * Assigns the control and container fields used by the listeners, minimize and maximize, so
     * none of those may run before it.
     */
    public void setUpVideoSession(AttributeSet attrs) {
        // Inflates the video layout into this view
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_video, this);

        videoContainer = (RelativeLayout) rootView.findViewById(R.id.video_container);
        participantVideoView = (RelativeLayout) rootView.findViewById(R.id.participant_video_view);
        videoCallStatusText = (TextView) rootView.findViewById(R.id.video_call_status_text);
        endSessionButton = (AnimatedImageButton) findViewById(R.id.end_session_button);
        participantList = (ParticipantList) findViewById(R.id.participant_list);
        callOptions = (RelativeLayout) rootView.findViewById(R.id.call_options);
        participantListButton = (AnimatedImageButton) rootView.findViewById(R.id.participant_list_button);
        invisibleOverlay = findViewById(R.id.invisible_overlay);
        // Taps on the overlay show the call options until minimizing rewires it.
        invisibleOverlay.setOnClickListener(showCallOptionsClickListener);
        minCallPlaceholders = (MinCallPlaceholders) findViewById(R.id.placeholders_view);
        minCallTouchListener = new MinCallOnTouchListener(this, minCallPlaceholders, false);

        minimizeButton = (AnimatedImageButton) rootView.findViewById(R.id.minimize_button);
        minimizeButton.setOnClickListener(minimizeClickListener);
        toggleCameraButton = (AnimatedImageButton) rootView.findViewById(R.id.toggle_camera_button);
        toggleCameraButton.setOnClickListener(toggleCameraClickListener);
        muteButton = (AnimatedImageButton) rootView.findViewById(R.id.mute_button);
        muteButton.setOnClickListener(muteClickListener);

        // Starts the first 4 s hide countdown as soon as the controls exist.
        handler.removeCallbacks(hideCallOptionsRunnable);
        handler.postDelayed(hideCallOptionsRunnable, 4000);

        // Default handed to getFraction, so a missing attribute leaves the ratio at 0 and turns
        // off onMeasure resizing.
        float aspectRatio = 0.0f;

        // Pull values from the attributes for the view
        Context context = getContext();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VideoView, 0, 0);

        try {
            // A base and parent base of 1 return the fraction as written, e.g. 56.25% yields
            // 0.5625.
            aspectRatio = a.getFraction(R.styleable.VideoView_aspectRatio, 1, 1, aspectRatio);
            isTabletView = a.getBoolean(R.styleable.VideoView_isTabletView, false);
            // Needs rootView, which was inflated above.
            updateSilhouette(isTabletView, 0);
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            a.recycle();
        }

        this.aspectRatio = aspectRatio;

        if (isTabletView) {
            tabletPadding = getResources().getDimensionPixelSize(R.dimen.tablet_call_padding);
            // Margins go on the container's existing params object, which becomes fullLayoutParams
            // below, so the full-size layout keeps the padding.
            LayoutParams layoutParams = (LayoutParams) videoContainer.getLayoutParams();
            layoutParams.setMargins(tabletPadding, tabletPadding, tabletPadding, tabletPadding);
        }

        fullLayoutParams = (LayoutParams) videoContainer.getLayoutParams();
    }

}
