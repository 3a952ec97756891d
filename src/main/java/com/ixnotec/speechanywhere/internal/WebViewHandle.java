/*
 * Gives access to a session's WebView, bracketed by activate and release calls.
 */
package com.ixnotec.speechanywhere.internal;

import android.webkit.WebView;

public interface WebViewHandle
{
	public WebView getWebView();
	public void release();
	public void activate();
}
