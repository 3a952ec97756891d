package com.ixravio.ion.util;

import android.content.Context;

/**
 * Utility methods for display-related concepts
 */
public class DisplayUtils {

    /**
     * Utility method to convert a value in density-independent pixels to pixels, rounding up.
     *
     * @param pixels Value in density-independent pixels to convert
     * @param context A valid Android context
     * @return Equivalent number of pixels
     */
    public static int pixelsFromDip(int pixels, Context context) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) Math.ceil(pixels * scale);
    }
}
