package com.ixravio.video;

import android.view.View;

/**
 * The OnClickListener specific for toggling the participant list.
 *
 *
 */
 public class VideoView$12 implements View.OnClickListener {


	public final VideoView videoView;
	/**
	 * Constructs a new participant list click listener.
	 */
	public VideoView$12(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public void onClick(View v) {
		// A fresh toggle each click uses the current isTabletView; no view is passed on.
		new VideoView$13(videoView, videoView.isTabletView).onClick(null);
	}
}
