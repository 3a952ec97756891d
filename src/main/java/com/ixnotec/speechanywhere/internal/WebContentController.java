/*
 * Drives a session's web view: attach fetches the view handle from the session handler, activates
 * it and wraps the WebView in a bridge; loadPage then applies stored cookies and loads or reloads
 * a URL; detach releases the handle and drops both references. Calls made before attach or after
 * detach do nothing, and setCookies must come before loadPage for its cookies to be applied.
 */
package com.ixnotec.speechanywhere.internal;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.apache.http.cookie.Cookie;

import com.ixnotec.speechanywhere.internal.ui.WebViewBridge;

/**
 * Loads pages and cookies into the web view of a session.
 */
public class WebContentController
{
	public List<Cookie> cookies;
	public WebViewHandle webView;
	public WebViewBridge webUi;

	private void loadUrl(String url)
	{
		if (webView == null)
			return;
		WebView view = webView.getWebView();
		if (view != null && url != null && !url.isEmpty())
		{
			// Asking for the page already shown reloads it instead of loading it again.
			if (!url.equals(view.getUrl()))
			{
				Logger.debug("GUI", "WCIS loading URL = [" + url + "]");
				view.loadUrl(url);
			}
			else
			{
				Logger.debug("GUI", "WCIS reloading URL = [" + view.getUrl() + "]");
				view.reload();
			}
		}
	}

	private void applyCookies()
	{
		if (webView == null || webView.getWebView() == null)
			return;
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				CookieManager cm = CookieManager.getInstance();
				// Each cookie becomes "name=value; domain=d" and is registered with its domain as
				// the URL, so name n, value v and domain d give "n=v; domain=d".
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
				cm.setCookie(cookie.getDomain(), cookieString);
				Logger.debug("GUI", "Set cookie for WCIS: name=[" + cookie.getName() + "], domain=[" + cookie.getDomain() + "]");
			}
		}
	}

	public void hideUi()
	{
		if (webView != null && webUi != null) {
			webUi.register();
		}
	}

	public void showUi(int bIsServerBusy, String currentException)
	{
		if (webView != null && webUi != null) {
			webUi.sendBridgeEvent(bIsServerBusy, currentException);
		}
	}

	public void attach(SessionEventHandler sessionHandler, String sessionId)
	{
		// If the session handler returns no handle for the id, webView stays null and every later
		// call does nothing.
		webView = sessionHandler.getSession(sessionId);
		if (webView != null) {
			webView.activate();
			WebView view = webView.getWebView();
			webUi = new WebViewBridge(view);
		}
	}

	/**
	 * Loads the page into the web view.
	 *
	 * @param url    - contains the link to be loaded
	 */
	public void loadPage(String sessionId, String url)
	{
		if (webView != null) {
			applyCookies();
			loadUrl(url);
		}
	}

	/**
	 * Set the cookies for the web view.
	 *
	 * @param cookies - set of cookies associated with the web view
	 */
	public void setCookies(List<Cookie> cookies)
	{
		this.cookies = cookies;
	}

	public void clearPage()
	{
		if (webView != null) {
			WebView view = webView.getWebView();
			if (view != null) {
				view.clearHistory();
				view.loadUrl("about:blank");
			}
		}
	}

	public void detach()
	{
		if (webView != null) {
			webView.release();
			webView = null;
			webUi.unregister();
			webUi = null;
		}
	}
}
