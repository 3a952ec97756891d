/*
 * Receives the input method's answer to a request to hide the soft keyboard. Only when the answer
 * is RESULT_HIDDEN does it post a ShowCorrectionsTask to the controller's main handler, 300 ms
 * later, which shows the corrections for the stored guid and XML.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

public class ShowCorrectionsReceiver extends ResultReceiver {
	public final VuiControllerImplementation controller;
	public final String guid;
	public final String xml;

	public ShowCorrectionsReceiver(VuiControllerImplementation controller,
			Handler handler, String guid, String xml) {
		super(handler);

		this.controller = controller;
		this.guid = guid;
		this.xml = xml;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode == InputMethodManager.RESULT_HIDDEN) {
			VuiControllerImplementation.getHandler(controller)
			.postDelayed(new ShowCorrectionsTask(this), 300);
		}
	}
}
