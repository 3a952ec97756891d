/*
 * A Runnable that opens the corrections popup, using the controller, guid and XML its receiver
 * carries.
 */
package com.ixnotec.speechanywhere.internal;

public class ShowCorrectionsTask implements Runnable {
	public final ShowCorrectionsReceiver receiver;

	public ShowCorrectionsTask(ShowCorrectionsReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		VuiControllerImplementation.showCorrections(receiver.controller, receiver.guid, receiver.xml);
	}
}
