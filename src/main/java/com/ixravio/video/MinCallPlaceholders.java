package com.ixravio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

/**
 * Wrapper view for placeholders where the minimized view can be moved to.
 */
public class MinCallPlaceholders extends RelativeLayout {
    /**
     * Top-left placeholder of the minimized call.
     */
    public final MinimizedCallPlaceholder topLeftPlaceholder;

    /**
     * Top-right placeholder of the minimized call.
     */
    public final MinimizedCallPlaceholder topRightPlaceholder;

    /**
     * Bottom-left placeholder of the minimized call.
     */
    public final MinimizedCallPlaceholder bottomLeftPlaceholder;

    /**
     * Bottom-right placeholder of the minimized call.
     */
    public final MinimizedCallPlaceholder bottomRightPlaceholder;

    /**
     * Composite placeholder that is currently closest to user interaction.
     */
    public MinimizedCallPlaceholder closestPlaceholder;

    public MinCallPlaceholders(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_min_call_placeholders, this);

        topLeftPlaceholder = findViewById(R.id.top_left_placeholder);
        topRightPlaceholder = findViewById(R.id.top_right_placeholder);
        bottomLeftPlaceholder = findViewById(R.id.bottom_left_placeholder);
        bottomRightPlaceholder = findViewById(R.id.bottom_right_placeholder);

        // By default, the closest placeholder is the bottom-right placeholder
        closestPlaceholder = bottomRightPlaceholder;
    }

    /**
     * Highlights the container where the minimized call layout will be placed based on its movement on screen.
     *
     * @param x The x-position of the minimized call view on screen.
     * @param y The y-position of the minimized call view on screen.
     */
    public void highlightClosestPlaceholder(float x, float y) {
        // Real metrics include system bars, matching the raw screen coordinates callers pass.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        MinimizedCallPlaceholder closest;

        // The screen is split into quadrants by integer halves. On a 1080 px width, x below 540 is
        // left. Points on the midpoint go right or bottom.
        if (y < (displayMetrics.heightPixels / 2)) {
            if (x < (displayMetrics.widthPixels / 2)) {
                closest = topLeftPlaceholder;
            } else {
                closest = topRightPlaceholder;
            }
        } else {
            if (x < (displayMetrics.widthPixels / 2)) {
                closest = bottomLeftPlaceholder;
            } else {
                closest = bottomRightPlaceholder;
            }
        }

        // A quadrant that is already active is left as is, so repeated moves within it do nothing.
        if (closestPlaceholder == null || !closest.placeholderActive) {
            View placeholderTile = closest.findViewById(R.id.placeholder_tile);
            placeholderTile.setBackground(ContextCompat.getDrawable(closest.getContext(), R.drawable.dashed_outline_focused));

            // Store the current X/Y position for this placeholder
            closest.offsetX = closest.getX();
            closest.offsetY = closest.getY();

            // Magnify the closest placeholder on user interaction
            int rowHeight = (int) ((closest.minimizedHeight) * 1.1);
            int colWidth = (int) ((closest.minimizedWidth) * 1.1);

            ResizeAnimation.animateResize(placeholderTile, rowHeight, colWidth);
            closest.placeholderActive = true;

            // The previous placeholder is reset only when the highlight moves to a different one.
            if (closestPlaceholder != null && !closestPlaceholder.equals(closest)) {
                closestPlaceholder.resetPlaceholder();
            }

            closestPlaceholder = closest;
        }
    }

    /**
     * Gets the closest composite placeholder of the minimized call layout.
     *
     * @return The composite placeholder that is closest to the minimized call layout.
     */
    public MinimizedCallPlaceholder getClosestPlaceholder() {
        return closestPlaceholder;
    }

    /**
     * Each edge is read from one placeholder. This assumes placeholders in the same row or column
     * share that coordinate.
     */
    public float getBottomY() {
        return bottomRightPlaceholder.getY();
    }

    public float getLeftX() {
        return topLeftPlaceholder.getX();
    }

    public float getRightX() {
        return topRightPlaceholder.getX();
    }

    public float getTopY() {
        return topRightPlaceholder.getY();
    }
}
