/*
 * Internal session listener that adds language setting, coded event dispatch, a binder event
 * callback and lookup of a web view handle by session GUID.
 */
package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.SessionEventListener;

public interface SessionEventHandler extends SessionEventListener {

	void setLanguage(String languageCode);

	void onEvent(int eventCode, SessionEvent sessionEvent);

	void setCallback (final SasServiceBinder.Event listner); 
	
	
	WebViewHandle getSession(String sessionGuid);
}
