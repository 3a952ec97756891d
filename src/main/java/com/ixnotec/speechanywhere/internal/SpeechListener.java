package com.ixnotec.speechanywhere.internal;

/**
 * Listener for speech input events.
 */
public interface SpeechListener
{
	/**
	 * Called with each recognised text result.
	 */
	public void onTextReceived(String textResult);
	
	public void onRecordingStarted();
}
