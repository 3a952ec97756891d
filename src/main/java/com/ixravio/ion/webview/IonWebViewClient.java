/*
 * Handles WebView navigation and loading callbacks by logging each one and passing page-finished
 * and error events to a listener that can be replaced. WebView error codes are turned into
 * HTTP-style status codes for the listener. This includes a connect error that is raised on
 * resource load when no network is connected. Urls outside the application's base url can be
 * opened in a Custom Tab using the context given at construction. The listener may be null, and
 * every callback checks it before use.
 */
package com.ixravio.ion.webview;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.net.HttpURLConnection;

/**
 * The WebViewClient of an IonWebView. It reports page loads and errors to a {@link WebViewListenerBase} and opens
 * links outside the base url in a Custom Tab when the listener asks for it.
 */
public class IonWebViewClient extends WebViewClient {

    /**
     * Status sent to the listener for any error code other than connect, timeout or host lookup;
     * because it is negative, it cannot equal a real HTTP status.
     */
    public static final int UNHANDLED_CONNECTION_ERROR = -215;

    public static final String TAG = IonWebViewClient.class.getSimpleName();
    /**
     * Used both to launch Custom Tabs and to look up the connectivity service.
     */
    public final Context context;

    /**
     * Can be swapped at any time through setWebViewListener, so callbacks read it fresh each time.
     */
    public WebViewListenerBase webViewListener;

    /**
     * Constructs a new client with the given host Activity context and listener.
     *
     * @param context the host Activity context
     * @param webViewListener the listener for various events on the WebView
     */
    public IonWebViewClient(Context context, WebViewListenerBase webViewListener) {
        this.context = context;
        this.webViewListener = webViewListener;
    }

    public WebViewListenerBase getWebViewListener() {
        return webViewListener;
    }

    /**
     * Opens the given url in a Custom Tab (see {@link #shouldOverrideUrlLoading}).
     *
     * @param url The url to load
     */
    public void launchURL(String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.d(TAG, "onLoadResource " + url);
        // If the service is missing, or no active network is connected, super is skipped and
        // ERROR_CONNECT goes through onReceivedError, so the listener receives 408.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                super.onLoadResource(view, url);
                return;
            }
        }
        Logger.d(TAG, "no connectivity, calling onReceivedError");
        onReceivedError(view, ERROR_CONNECT, "no connection", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.w(TAG, "onPageFinished");
        if (webViewListener != null) {
            webViewListener.onPageFinished();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        Logger.e(TAG, "onReceivedClientCertRequest");
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.w(TAG, "onReceivedError ErrorCode:" + errorCode + " description: " + description + " Failing Url: " + failingUrl);
        // Example: ERROR_CONNECT, ERROR_TIMEOUT and ERROR_HOST_LOOKUP each map to 408
        // (HTTP_CLIENT_TIMEOUT), while a code such as ERROR_BAD_URL maps to -215.
        if (webViewListener != null && (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP)) {
            webViewListener.onHttpStatusResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        } else if (webViewListener != null) {
            webViewListener.onHttpStatusResponse(UNHANDLED_CONNECTION_ERROR);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger.w(TAG, "onReceivedSslError " + error);
        super.onReceivedSslError(view, handler, error);
    }

    public void setWebViewListener(WebViewListenerBase webViewListener) {
        this.webViewListener = webViewListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d(TAG, "shouldOverrideUrlLoading: " + url);
        if (webViewListener != null) {
            String baseUrl = IonApplication.getInstance().getBaseUrl();
            // The base url check is a plain string prefix match, and the url is diverted only if
            // the listener also agrees; a null base url or null url never diverts.
            if (baseUrl != null && url != null && !url.startsWith(baseUrl) && webViewListener.shouldOpenExternalLinkInCustomTab(url)) {
                launchURL(url);
                return true;
            }
        }

        // Returning false lets the WebView load the url itself.
        return false;
    }
}
