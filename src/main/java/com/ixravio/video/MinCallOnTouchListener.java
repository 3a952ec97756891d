package com.ixravio.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * OnTouchListener for allowing users to interact with the minimized video session.
 */
public class MinCallOnTouchListener implements View.OnTouchListener, View.OnLongClickListener {
    /**
     * Placeholders for where the view can be dragged to.
     */
    public MinCallPlaceholders placeholders;

    /**
     * The primary VideoView for handling state.
     */
    public VideoView videoView;

    /**
     * The container of the VideoView that is moved around.
     */
    public RelativeLayout container;

    /**
     * Touch points are raw screen coordinates. Each drag offset is the container position minus
     * the touch point. With container x 300 and touch 350, the offset is -50, so a finger at 500
     * places the container at 450.
     */
    public float touchDownX;
    public float touchDownY;
    public float dragOffsetX;
    public float dragOffsetY;
    public boolean isDragging;

    /**
     * Whether the listener is attached to the web video layout.
     */
    public boolean isWebView;

    /**
     * isWebView selects which container and video view ids are looked up. It also decides whether
     * the transition guard in onTouch applies.
     */
    public MinCallOnTouchListener(View videoLayout, MinCallPlaceholders minCallPlaceholders, boolean isWebView) {
        this.isWebView = isWebView;
        if(!this.isWebView) {
            container = videoLayout.findViewById(R.id.video_container);
            videoView = videoLayout.findViewById(R.id.ixravio_video_view);
        } else {
            container = videoLayout.findViewById(R.id.video_web_container);
            videoView = videoLayout.findViewById(R.id.ixravio_video_web_view);
        }
        placeholders = minCallPlaceholders;

        // Tapping the placeholder layer settles the call into the closest placeholder.
        placeholders.setOnClickListener(clickListener);
    }

    public final void animateTo(float x, float y) {
        // Always highlight the closest placeholder when animating the view somewhere else
        placeholders.highlightClosestPlaceholder(x, y);
        placeholders.getClosestPlaceholder().resetPlaceholder();

        // Animate the view to the X/Y position passed to this method
        container.animate().x(x).y(y).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                videoView.isTransitioning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                videoView.isTransitioning = false;
            }
        }).start();
    }

    /**
     * Settles this view into a defined placeholder in the MinCallPlaceholders layout.
     */
    public final void settleCall() {
        // The placeholders are hidden and the enlarged container shrinks back before the snap.
        videoView.fadeVisibility(placeholders, View.INVISIBLE);

        // Restore the video container to its minimized size
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) videoView.videoContainer.getLayoutParams();
        layoutParams.height = videoView.getMinimizedCallLayoutParams().height;
        layoutParams.width = videoView.getMinimizedCallLayoutParams().width;
        videoView.videoContainer.setLayoutParams(layoutParams);

        // Snap to the closest placeholder
        MinimizedCallPlaceholder placeholder = placeholders.getClosestPlaceholder();
        // offsetX and offsetY were captured when this placeholder was last highlighted.
        animateTo(placeholder.offsetX, placeholder.offsetY);
        isDragging = false;
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            settleCall();
        }
    };

    @Override
    public boolean onLongClick(View v) {
        isDragging = true;
        // The container grows by 10 percent during a drag. A width of 200 gives 220. The cast
        // truncates.
        int colWidth = (int) ((videoView.getMinimizedCallLayoutParams().width) * 1.1);
        int rowHeight = (int) ((videoView.getMinimizedCallLayoutParams().height) * 1.1);
        ResizeAnimation.animateResize(videoView.videoContainer, rowHeight, colWidth);

        videoView.fadeVisibility(placeholders, View.VISIBLE);
        Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        // Returning true consumes the long click, so no click follows it.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Web view containers skip this guard and accept touches mid-animation.
        if(!isWebView && videoView.isTransitioning) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();

                dragOffsetX = container.getX() - touchDownX;
                dragOffsetY = container.getY() - touchDownY;

                // Highlight the placeholder that the view is currently on when first touched
                placeholders.highlightClosestPlaceholder(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    settleCall();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Without a long press, a move is a swipe on its dominant axis past 100 px. dX 150
                // with dY 40 moves right. Every qualifying move event repeats the animation.
                if (!isDragging) {
                    float dX = event.getRawX() - touchDownX;
                    float dY = event.getRawY() - touchDownY;

                    if (Math.abs(dX) > Math.abs(dY)) {
                        if (Math.abs(dX) > 100) {
                            if (dX > 0) {
                                // Move view to right placeholder
                                animateTo(placeholders.getRightX(), container.getY());
                            } else {
                                // Move view to left placeholder
                                animateTo(placeholders.getLeftX(), container.getY());
                            }
                        }
                    } else {
                        if (Math.abs(dY) > 100) {
                            if (dY > 0) {
                                // Move view to bottom placeholder
                                animateTo(container.getX(), placeholders.getBottomY());
                            } else {
                                // Move view to top placeholder
                                animateTo(container.getX(), placeholders.getTopY());
                            }
                        }
                    }
                    return false;
                }

                // A zero duration with the listener cleared moves immediately and leaves
                // isTransitioning untouched.
                container.animate()
                        .x(event.getRawX() + dragOffsetX)
                        .y(event.getRawY() + dragOffsetY)
                        .setDuration(0)
                        .setListener(null)
                        .start();

                // Update the closest placeholder to button as it's being dragged
                placeholders.highlightClosestPlaceholder(event.getRawX(), event.getRawY());
                break;
            default:
                // Any other action, including cancel, is treated as a click.
                view.performClick();
                return false;
        }

        // Returning false lets the view's own handling continue, which is what detects the long
        // press.
        return false;
    }
}
