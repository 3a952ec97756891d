/*
 * TimerTask that, when a java.util.Timer runs it, hands its two stored native values back to the
 * native Run method.
 */
package com.ixnotec.speechanywhere.internal.core;

import java.util.TimerTask;

public class AndroidTaskTimerWrapper extends TimerTask 
{
	public long listener;
	public long timer;
	
	public AndroidTaskTimerWrapper(long listener, long timer)
	{
		this.listener = listener;
		this.timer = timer;
	}
	
	/**
	 * Loads the library here too, so Run can link even if AndroidSdkCore was never loaded.
	 */
	static
	{
		System.loadLibrary("com_ixnotec_speechanywhere_internal");
	}

	@Override
	public void run() 
	{
		Run(this.listener, this.timer);
		
	}
	
	public native void Run(long listener, long timer);

}
