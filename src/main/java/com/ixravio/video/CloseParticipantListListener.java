package com.ixravio.video;

import android.view.View;

/**
 * The OnClickListener specific for toggling the participant list.
 *
 *
 */
 public class CloseParticipantListListener implements View.OnClickListener {


	public final VideoView videoView;
	/**
	 * Constructs a new participant list click listener.
	 */
	public CloseParticipantListListener(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public void onClick(View v) {
		// A fresh toggle each click uses the current isTabletView; no view is passed on.
		new ParticipantListToggleListener(videoView, videoView.isTabletView).onClick(null);
	}
}
