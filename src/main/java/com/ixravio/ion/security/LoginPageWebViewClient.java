package com.ixravio.ion.security;

import android.webkit.WebView;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.WebViewListenerBase;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * WebViewClient for LoginActivity's WebView
 */
public class LoginPageWebViewClient extends IonWebViewClient {

    public static final String TAG = LoginPageWebViewClient.class.getSimpleName();

    public final LoginActivity activity;

    public LoginPageWebViewClient(LoginActivity activity) {
        // Same as the two-argument constructor but with no page-load listener.
        super(activity, null);
        this.activity = activity;
    }

    public LoginPageWebViewClient(LoginActivity activity, WebViewListenerBase loginPageLoadListener) {
        super(activity, loginPageLoadListener);
        Logger.d(TAG, "Creating new LoginPageWebViewClient");
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Logger.d(TAG, "shouldOverrideUrlLoading");
        // Copy the cookies of every redirect except those to millennia hosts
        if (!url.contains("millennia.")) {
            CookieUtil.copyWebviewCookies(activity, url);
        }

        if (url.startsWith("ion-native-login")) {
            // Check for success or error
            try {
                URI uri = new URI(url);

                // A numeric host carries a status code to be handled natively
                if (uri.getHost().matches("\\d+")) {
                    IonCommonResponseHandler.handleStatus(Integer.parseInt(uri.getHost()), this.activity);
                    return true;
                }
            } catch (URISyntaxException e) {
                Logger.e(TAG, "Unable to properly parse the native-login return", e);
            }

            // Otherwise the login form was submitted
            activity.submitVerifyForm();

            return true;
        }
        // Returning false lets the WebView load every other URL itself.
        return false;
    }
}
