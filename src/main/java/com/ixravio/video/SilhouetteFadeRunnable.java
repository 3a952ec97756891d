/*
 * Fades the silhouette wrapper, the call status text and the spinner to the same visibility; it
 * touches views, so callers post it to the UI thread.
 */
package com.ixravio.video;

import android.view.View;
import android.widget.RelativeLayout;

public class SilhouetteFadeRunnable implements Runnable
{
    public final VideoFragment fragment;
    public final boolean visible;

    public SilhouetteFadeRunnable(final VideoFragment fragment, final boolean visible)
    {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void run()
    {
        final VideoView videoView = fragment.videoView;
        final boolean visible = this.visible;

        final RelativeLayout view = (RelativeLayout) videoView.rootView.findViewById(R.id.silhouette_wrapper);
        final float alpha;
        final int visibility;

        if (visible)
        {
            alpha = 1f;
            visibility = View.VISIBLE;
        }
        else
        {
            alpha = 0f;
            visibility = View.INVISIBLE;
        }

        // The wrapper's alpha animates over 500 ms, and its visibility is handed to
        // VisibilityChangeListener on that animation instead of being set at once.
        view.animate().alpha(alpha).setDuration(500).setListener(new VisibilityChangeListener(videoView, view, visibility));

        videoView.fadeVisibility(videoView.videoCallStatusText, visibility);
        videoView.fadeVisibility(videoView.rootView.findViewById(R.id.video_view_spinner), visibility);
    }
}
