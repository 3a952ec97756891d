package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.WebViewListenerBase;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * LoginWebView is subclass of {@link IonWebView} that loads the login page
 * from a remote location for the login screen
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginWebView extends IonWebView implements IonErrorFragment.RetryListener {
    /**
     * Log tag shared by this view and its enableWebView runnable.
     */
    public static final String TAG = LoginWebView.class.getSimpleName();

    public LoginActivity activity;

    public LoginWebView(Context context) {
        super(context);
    }

    public LoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * TargetApi covers setMixedContentMode, which needs API 21 (Lollipop).
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void init() {
        Logger.d(TAG, "Initializing LoginWebView");
        // The view must be inflated by a LoginActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (LoginActivity) getContext();
        LoginErrorListener webViewListener = new LoginErrorListener(activity);
        init(webViewListener);
        // Exposes the activity's JavaScript-interface methods to the login page under the name
        // "LoginActivity".
        addJavascriptInterface(activity, "LoginActivity");

        WebSettings webSettings = getSettings();
        webSettings.setLoadWithOverviewMode(false);

        // The same listener is shared by the base init and this client, so both report to one
        // place.
        LoginPageWebViewClient loginPageWebViewClient = new LoginPageWebViewClient(activity, webViewListener);
        setWebViewClient(loginPageWebViewClient);

        setWebChromeClient(new ConsoleReportingWebChromeClient(loginPageWebViewClient, this));

        // Mixed HTTP/HTTPS content is allowed only in debug builds; release builds keep the
        // WebView default.
        if (IonApplication.getInstance().isDebugBuild()) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    /**
     * Load the login page from the remote location specified by {@code
     * loginUrl}.
     *
     * @param loginUrl
     *         The remote location to load the login page from
     */
    public void loadLoginPage(final String loginUrl) {
        // The security headers are added after the common ones, so a key present in both takes the
        // security value.
        final Map<String, String> headers = CernRequest.commonHeaders(getContext());
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        loadUrl(loginUrl, headers);

        // Enable the WebView after the load has been queued.
        post(enableWebView);
    }

    /**
     * The error fragment is removed before reloading so the reloaded page is not hidden behind it.
     */
    @Override
    public void onRetry() {
        IonErrorFragment.removeErrorFragment(activity);
        reload();
    }

    /**
     * Makes the WebView visible and shows the action bar.
     */
    public final Runnable enableWebView = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "enableWebView");
            setVisibility(View.VISIBLE);

            activity.showActionBar();
        }
    };

    /**
     * Holds the activity weakly so a pending WebView callback does not keep a finished
     * LoginActivity alive.
     */
    public static class LoginErrorListener extends WebViewListenerBase {
        public final WeakReference<LoginActivity> weakActivity;

        public LoginErrorListener(LoginActivity activity) {
            weakActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void onHttpStatusResponse(int statusCode) {
            LoginActivity activity = weakActivity.get();
            // An error is shown only for HTTP 408 or an unhandled connection error, and only while
            // the activity is alive and canPressBack is set; every other status is ignored here.
            if (null != activity && activity.canPressBack && ((HttpURLConnection.HTTP_CLIENT_TIMEOUT == statusCode)
                    || (IonWebViewClient.UNHANDLED_CONNECTION_ERROR == statusCode))) {
                IonErrorFragment.showErrorFragment(activity, IonError.forHttpStatusCode(statusCode), R.id.login_frame_content);
            }
        }
    }
}
