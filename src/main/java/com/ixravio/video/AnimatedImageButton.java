/*
 * Tints the button icon with a color filter and fades that tint over 100 ms by interpolating hue,
 * saturation and value. The constructor takes the default and pressed colors from CallOption theme
 * attributes, falling back to color resources, and always takes the disabled color from a
 * resource. On an enabled button, a touch down fades toward the pressed color, and an up or cancel
 * fades back to the default. setEnabledState switches between the default and disabled colors,
 * either animated or at once. Touch handling and setEnabledState start each fade from
 * currentColor, the last applied tint.
 */
package com.ixravio.video;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

/**
 * ImageButton component that animates between colors differently based on its enabled state.
 */
public class AnimatedImageButton extends AppCompatImageButton {
    public final int defaultColor;
    public final int pressedColor;
    public final int disabledColor;

    /**
     * Rewritten on every animation frame and on each immediate change, so a press during a running
     * fade starts from the partway tint.
     */
    public int currentColor;

    public AnimatedImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_call_option_button, null);

        // Recycled in the finally block so the TypedArray is released even if a color lookup
        // throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CallOption, 0, 0);

        try {
            int defaultIconColor = ContextCompat.getColor(getContext(), R.color.call_option_icon);
            int defaultPressedIconColor = ContextCompat.getColor(getContext(), R.color.call_option_icon_pressed);

            defaultColor = typedArray.getColor(R.styleable.CallOption_defaultIconColor, defaultIconColor);
            pressedColor = typedArray.getColor(R.styleable.CallOption_pressedIconColor, defaultPressedIconColor);
        } finally {
            typedArray.recycle();
        }
        // Unlike the other two colors, this one has no theme attribute, so it cannot be overridden
        // per view.
        disabledColor = ContextCompat.getColor(getContext(), R.color.call_option_icon_disabled);

        setOnClickListener(null);
        currentColor = defaultColor;
        setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Animates this button between the given start and end colors.
     *
     * @param fromColor The color to animate from.
     * @param toColor The color to animate to.
     */
    public void animateColor(final int fromColor, final int toColor) {
        final float[] currentHsv = new float[3];
        final float[] startHsv = new float[3];
        final float[] endHsv = new float[3];

        Color.colorToHSV(fromColor, startHsv);
        Color.colorToHSV(toColor, endHsv);

        // The animator runs the fraction from 0 to 1, and the listener maps that fraction onto the
        // color span.
        ValueAnimator colorAnimator = ValueAnimator.ofFloat(0, 1);
        colorAnimator.setDuration(100);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each channel moves linearly with the fraction; for example, at fraction 0.5 a
                // hue going from 0 to 240 gives 120.
                currentHsv[0] = startHsv[0] + (endHsv[0] - startHsv[0]) * animation.getAnimatedFraction();
                currentHsv[1] = startHsv[1] + (endHsv[1] - startHsv[1]) * animation.getAnimatedFraction();
                currentHsv[2] = startHsv[2] + (endHsv[2] - startHsv[2]) * animation.getAnimatedFraction();
                currentColor = Color.HSVToColor(currentHsv);
                setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
            }
        });

        colorAnimator.start();
    }

    /**
     * Sets the enabled state of this button.
     *
     * @param enabled True if the button should be enabled.
     * @param animate True if the enabled state change should be animated.
     */
    public void setEnabledState(boolean enabled, boolean animate) {
        setEnabled(enabled);

        // Re-enabling always targets defaultColor, never pressedColor.
        int toColor = enabled ? defaultColor : disabledColor;

        if (animate) {
            animateColor(currentColor, toColor);
        } else {
            currentColor = toColor;
            setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A disabled button keeps its tint and passes events straight to the superclass.
        if (!isEnabled()) {
            return super.onTouchEvent(motionEvent);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animateColor(currentColor, defaultColor);
                break;
            case MotionEvent.ACTION_DOWN:
                animateColor(currentColor, pressedColor);
                break;
        }

        // Returning the superclass result keeps the normal press and click handling.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
    }
}
