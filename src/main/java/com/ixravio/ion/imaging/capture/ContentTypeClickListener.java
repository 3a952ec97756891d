/*
 * Refreshes an image details dialog's save button whenever an item in a content type list is
 * clicked, whichever item was chosen.
 */
package com.ixravio.ion.imaging.capture;

import android.view.View;
import android.widget.AdapterView;

public class ContentTypeClickListener implements AdapterView.OnItemClickListener {
	
	public final ImageDetailsDialogFragment fragment;
	
	public ContentTypeClickListener(ImageDetailsDialogFragment imageDetailsDialogFragment) {
		fragment = imageDetailsDialogFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.updateSaveButtonState();
	}
}
