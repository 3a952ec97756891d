/*
 * Toggles the participant list beside the call video, in one of two layouts chosen by the isTablet
 * flag given at construction. On tablets the list is pinned to the right of participantVideoView,
 * the video and the end-session button are resized over 500 ms, and the silhouette is swapped.
 * Otherwise the list slides in from, or out past, the right edge of the video container. Each
 * click restarts the call-options hide timer, and it reads and flips participantList.showing, so
 * every click acts on the current state.
 */
package com.ixravio.video;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * The OnClickListener specific for toggling the participant list.
 * <p/>
 *
 */
 public class ParticipantListToggleListener implements View.OnClickListener {

  public final VideoView videoView;
  public final boolean isTablet;

  /**
   * Constructs a new participant list click listener.
   *
   * @param isTablet True if the click listener should be a tablet click listener, false otherwise.
   */
  public ParticipantListToggleListener(VideoView videoView, boolean isTablet) {
    this.videoView = videoView;
    this.isTablet = isTablet;
  }

  @Override
  public void onClick(View v) {
    VideoView.resetHideTimer(videoView);

    // shift video container as needed per view being tablet or not
    if (isTablet) {
      // Read before setShowing at the end, so the whole tablet path acts on the state from before
      // this click.
      final boolean showParticipantList = !videoView.participantList.showing;

      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(videoView.fullLayoutParams.width, videoView.fullLayoutParams.height);
      int affixId = videoView.participantVideoView.getId();
      layoutParams.addRule(RelativeLayout.RIGHT_OF, affixId);
      videoView.participantList.setLayoutParams(layoutParams);

      int endWidth = videoView.fullLayoutParams.width;
      if (showParticipantList) {
        videoView.participantList.setVisibility(View.VISIBLE);
        // 9:16 aspect ratio
        endWidth = (int) (videoView.fullLayoutParams.height * 0.5625);
        videoView.participantVideoView.getLayoutParams().width = videoView.fullLayoutParams.width;
        videoView.participantVideoView.getLayoutParams().height = videoView.fullLayoutParams.height;
      }

      ResizeAnimation resizeAnimation = new ResizeAnimation(videoView.participantVideoView,
          videoView.fullLayoutParams.height, endWidth);
      resizeAnimation.setDuration(500);
      videoView.participantVideoView.startAnimation(resizeAnimation);
      videoView.updateSilhouette(!showParticipantList, 500);

      int magnifyingGlassEndWidth;
      // Equal to the full width only on the hide path, since the show path always replaces
      // endWidth.
      if (endWidth == videoView.fullLayoutParams.width) {
        // return to original width
        magnifyingGlassEndWidth = videoView.getResources().getDimensionPixelOffset(R.dimen.endcall_button_width);
      } else {
        ImageButton toggleCameraButton = (AnimatedImageButton) videoView.findViewById(R.id.toggle_camera_button);
        int margin = videoView.getResources().getDimensionPixelOffset(R.dimen.call_option_margin);
        // Leaves room for two camera-sized buttons and four margins, e.g. 720 - 2 * 100 - 4 * 10 =
        // 480 px.
        magnifyingGlassEndWidth = endWidth - toggleCameraButton.getLayoutParams().width * 2 - margin * 4;
      }
      ResizeAnimation magnifyingGlassResizeAnimation =
          new ResizeAnimation(videoView.endSessionButton, videoView.endSessionButton.getLayoutParams().height,
              magnifyingGlassEndWidth);
      magnifyingGlassResizeAnimation.setDuration(500);
      videoView.endSessionButton.startAnimation(magnifyingGlassResizeAnimation);

      videoView.participantList.setShowing(showParticipantList);
    } else {
      float endXParticipant;
      if (videoView.participantList.showing) {
        // Hiding: the list slides right by its own width from where it sits.
        endXParticipant = videoView.participantList.getX() + videoView.participantList.getWidth();
      } else {
        endXParticipant = videoView.videoContainer.getX();
        // Showing: the list is parked at the container's right edge first, then animated to the
        // container's x.
        videoView.participantList.setX(videoView.videoContainer.getWidth());
        videoView.participantList.setVisibility(View.VISIBLE);
      }
      videoView.participantList.animate()
          .x(endXParticipant)
          .y(0)
          .setDuration(500)
          .start();
      // Flipped as soon as the animation starts, not when it ends.
      videoView.participantList.showing = !videoView.participantList.showing;
    }
  }
}
