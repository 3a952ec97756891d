/*
 * Java side of the WCIS control. The constructor creates a native peer whose handle AndroidSdkCore
 * passes to its native init. OnBridgeEvent and the Raise methods relay each event to every
 * registered WcisEventListener in getListeners order. ShowView and HideView log, then delegate to
 * the owning core's native wrappers.
 */
package com.ixnotec.speechanywhere.internal.core;

import com.ixnotec.speechanywhere.internal.Logger;

import org.apache.http.client.CookieStore;

public class AndroidWcisControl extends EventSource<WcisEventListener> {

	public final long _native;
	
	public AndroidSdkCore _core;
	
	public AndroidWcisControl(AndroidSdkCore core) 
	{
		_native = initializeNative();
		_core = core;
	}
	
	private native long initializeNative(); 
	
	/**
	 * Only logs the quality value it is given; it touches no instance state.
	 */
	public static void test(AudioQuality aQuality)
	{
		Logger.info("AndroidWcisControl", "message from android recorder " + aQuality);
	}
	
	public long getNative() 
	{
		return _native;
	}

	/**
	 * The action code and value are passed to the listeners unchanged.
	 */
	public void OnBridgeEvent(int action, String value)
	{
		for (WcisEventListener listener : getListeners()) {
			listener.OnBridgeEvent(action, value);
		}
	}
	
	public void RaiseOnClear() 
	{
		for (WcisEventListener listener : getListeners()) {
			listener.OnClear();
		}
	}
	
	public void RaiseOnSetCookie(String domain, CookieStore cookieStore) 
	{
		for (WcisEventListener listener : getListeners()) {
			listener.OnSetCookie(domain, cookieStore);
		}
	}
	
	public void RaiseOnDisplay(String text) 
	{
		for (WcisEventListener listener : getListeners()) {
			listener.OnDisplay(text);
		}
	}
	
	public void RaiseOnShowView(String url, String options, String data) 
	{
		for (WcisEventListener listener : getListeners()) {
			listener.OnShowView(url, options, data);
		}
	}
	
	public void RaiseOnHideView() 
	{
		for (WcisEventListener listener : getListeners()) {
			listener.OnHideView();
		}
	}
	
	public void ShowView(String url)
	{
		Logger.debug("AndroidWcisControl", "Show view " + url);
		_core.ShowView(url);
	}
	
	/**
	 * The flag is forwarded to the core unchanged.
	 */
	public void HideView(boolean fireHideViewEvent)
	{
		Logger.debug("AndroidWcisControl", "Hide view");
		_core.HideView(fireHideViewEvent);
	}
}
