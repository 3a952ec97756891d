/*
 * Handles the first global layout of a dialog's view by dismissing the fragment when it has no
 * activity, otherwise resizing it and refreshing its save button.
 */
package com.ixravio.ion.imaging.capture;

import android.view.View;
import android.view.ViewTreeObserver;

public class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	public final ImageDetailsDialogFragment fragment;
	public final View view;
	
	public FirstLayoutListener(ImageDetailsDialogFragment imageDetailsDialogFragment, View view) {
		fragment = imageDetailsDialogFragment;
		this.view = view;
	}

	@Override
	public void onGlobalLayout() {
		// Unregisters first so later layout passes don't repeat the resize and refresh.
		view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		
		if (fragment.getActivity() == null) {
			// No activity to lay out against, so close out the fragment.
			fragment.dismiss();
		} else {
			fragment.resizeForDemographics();
			fragment.updateSaveButtonState();
		}
	}
}
