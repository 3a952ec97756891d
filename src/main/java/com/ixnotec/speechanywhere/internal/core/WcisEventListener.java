/*
 * Callbacks for cookie updates, HTML display, showing, hiding or clearing a view, and bridge
 * events carrying an integer type and data.
 */
package com.ixnotec.speechanywhere.internal.core;

import org.apache.http.client.CookieStore;

public interface WcisEventListener {
    void OnSetCookie(String url, CookieStore cookieStore);
    void OnDisplay(String html);
    void OnShowView(String htmlGuid, String title, String deviceType);
    void OnHideView();
    void OnClear();
    void OnBridgeEvent(int externalEventType, String data);
}
