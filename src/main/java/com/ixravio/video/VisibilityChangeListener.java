/*
 * Shows a layout for as long as an animation runs and then applies a chosen visibility, so a fade
 * ending in GONE or INVISIBLE stays visible while it plays.
 */
package com.ixravio.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

public class VisibilityChangeListener
        extends AnimatorListenerAdapter {

    public final RelativeLayout layout;

    /**
     * Applied only when the animation ends.
     */
    public final int visibility;

    public VisibilityChangeListener(VideoView videoView, RelativeLayout layout, int visibility) {
        this.layout = layout;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.layout.setVisibility(this.visibility);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        super.onAnimationStart(animator);
        this.layout.setVisibility(View.VISIBLE);
    }
}
