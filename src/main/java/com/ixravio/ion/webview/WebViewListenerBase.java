package com.ixravio.ion.webview;

import android.view.View;
import android.webkit.URLUtil;

import java.lang.ref.WeakReference;

/**
 * Listens to the events of an IonWebView: HTTP status reports, page loads and links leaving the
 * base URL. This base shows the host view's error view on a failed status and hides its loading
 * view when a page finishes; subclasses add their own handling.
 */
public class WebViewListenerBase {
    /** Held weakly so the listener does not keep the view alive. */
    private WeakReference<IonWebView> hostView;
    /** True until a failing status is reported for the current load. */
    private boolean loadSucceeded = true;

    public void setHostView(IonWebView hostView) {
        this.hostView = new WeakReference<IonWebView>(hostView);
    }

    public boolean isHostView(View view) {
        return hostView != null && view != null && hostView.get() == view;
    }

    /**
     * Called when a new load starts: the load counts as successful until a failure is reported.
     */
    public void resetLoadSucceeded() {
        loadSucceeded = true;
    }

    public boolean loadSucceeded() {
        return loadSucceeded;
    }

    /**
     * A status from the page or a connection failure (408 or -215). Anything but 2xx or 3xx fails
     * the load and shows the host's error view.
     */
    public void onHttpStatusResponse(int statusCode) {
        if (statusCode < 200 || statusCode >= 400) {
            loadSucceeded = false;
            IonWebView view = hostView != null ? hostView.get() : null;
            if (view != null) {
                view.handleError();
            }
        }
    }

    public void onPageFinished() {
        IonWebView view = hostView != null ? hostView.get() : null;
        if (view != null) {
            view.handleOnPageFinished();
        }
    }

    /**
     * @return true to open the given link (outside the base URL) in a Custom Tab instead of the
     *         web view: web (http and https) links are; other schemes stay with the web view.
     */
    public boolean shouldOpenExternalLinkInCustomTab(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
