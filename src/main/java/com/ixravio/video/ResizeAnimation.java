/*
 * Animation that, on each frame, linearly interpolates a view's layout height and width from the
 * values captured at construction to the targets, then requests a new layout. animateResize wraps
 * it with a 200 ms duration.
 */
package com.ixravio.video;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that resizes a view's layout height and width to target values.
 */
public class ResizeAnimation extends Animation {
  public final int originalHeight;
  public final int originalWidth;
  public final int targetHeight;
  public final int targetWidth;
  public final View target;

  public ResizeAnimation(View view, int toHeight, int toWidth) {
    target = view;
    // These are layout-param values, not measured sizes, so MATCH_PARENT or WRAP_CONTENT would be
    // interpolated as their negative constants.
    originalHeight = view.getLayoutParams().height;
    originalWidth = view.getLayoutParams().width;
    targetHeight = toHeight;
    targetWidth = toWidth;
  }

  public static void animateResize(View view, int newHeight, int newWidth) {
    Animation anim = new ResizeAnimation(view, newHeight, newWidth);
    anim.setDuration(200);
    view.startAnimation(anim);
  }

  @Override
  public void applyTransformation(float interpolatedTime, Transformation t) {
    // From 100 to 300 at interpolatedTime 0.5 this gives 100 + 200 × 0.5 = 200; the int cast
    // truncates fractions.
    target.getLayoutParams().height = (int) (originalHeight + (targetHeight - originalHeight) * (interpolatedTime));
    target.getLayoutParams().width = (int) (originalWidth + (targetWidth - originalWidth) * (interpolatedTime));
    target.requestLayout();
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
