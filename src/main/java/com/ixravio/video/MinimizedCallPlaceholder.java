/*
 * Inflates a layout holding a placeholder tile and reports its own position as that tile's
 * position, so getX and getY give the tile's place in the parent rather than the layout's.
 * resetPlaceholder restores the dashed outline, animates the tile back to minimized size and
 * clears placeholderActive.
 */
package com.ixravio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

/**
 * Placeholder view for the minimized call. Its reported position is the position of its inner placeholder tile,
 * which can be reset to the minimized call size.
 */
public class MinimizedCallPlaceholder extends RelativeLayout {

  public final int minimizedWidth;
  public final int minimizedHeight;
  public float offsetX;
  public float offsetY;
  public boolean placeholderActive = false;

  public MinimizedCallPlaceholder(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_min_call_placeholder, this);
    minimizedWidth = getResources().getDimensionPixelSize(R.dimen.minimized_call_width);
    // Height follows a 4:3 aspect ratio, so a width of 240 px gives 180 px; the int cast truncates
    // any fraction.
    minimizedHeight = (int) (minimizedWidth / (4 / 3.0));
  }

  public void resetPlaceholder() {
    findViewById(R.id.placeholder_tile).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dashed_outline));
    // animateResize takes the height before the width.
    ResizeAnimation.animateResize(findViewById(R.id.placeholder_tile), minimizedHeight, minimizedWidth);
    placeholderActive = false;
  }

  @Override
  public float getX() {
    // The tile's x is relative to this layout, so adding the two gives its position in the parent.
    return super.getX() + findViewById(R.id.placeholder_tile).getX();
  }

  @Override
  public float getY() {
    return super.getY() + findViewById(R.id.placeholder_tile).getY();
  }
}
