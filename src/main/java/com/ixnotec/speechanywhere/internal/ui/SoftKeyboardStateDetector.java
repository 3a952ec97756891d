/*
 * Tracks whether the soft keyboard is probably open by comparing the visible window height with
 * the screen height minus the speech bar. Each onVisibleDimensionsChanged call overwrites
 * keyboardVisible, and isKeyboardVisible reports that value until the next call.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.ixnotec.speechanywhere.internal.Logger;

public class SoftKeyboardStateDetector {
	public boolean keyboardVisible = false;
	public Context context;

	public SoftKeyboardStateDetector(Context context) {
		// Keeps the application context, whose display metrics supply the screen height.
		this.context = context.getApplicationContext();
		Logger.info("GUI", "SoftKeyboardStateDetector constructor");
	}

	/**
	 * Returns whether the visible height is less than 85% of the screen height
	 * minus the speech bar height.
	 */
	private boolean isSignificantlyShorterThanScreen(int visibleHeightInPixels, int speechbar_height) {
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int compensatedScreenHeight = screenHeight - speechbar_height;
        Logger.info("GUI", "significantlyShorterThanScreen height = " + visibleHeightInPixels
                + ", screenHeight=" + screenHeight
                + ", speechBarHeight=" + speechbar_height
                + ", compensatedScreenHeight=" + compensatedScreenHeight);
        final double ratio = 0.85;
        // Example: a 2000 px screen and a 100 px bar give 1900; a visible height of 1500 gives
        // about 0.79, below 0.85, so true, while 1700 gives about 0.89, so false.
        if (((double)visibleHeightInPixels)/(compensatedScreenHeight) < ratio) {
            Logger.info("GUI", "returning true");
            return true;
        }
        Logger.info("GUI", "returning false");
        return false;
	}
	
	private boolean shouldIgnoreResize() {
	    return false;
	}

	public void onVisibleDimensionsChanged(Rect rect, int speech_bar_height) {
		Logger.info("GUI", "OnVisibleVuiControllerDimensions" + " rect.height() = " + rect.height());
		if (shouldIgnoreResize() || isSignificantlyShorterThanScreen(rect.height(), speech_bar_height)) {
			keyboardVisible = true;
		} else {
			keyboardVisible = false;
		}
	}

	public boolean isKeyboardVisible() {
		return keyboardVisible;
	}
}
