package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.Validate;

/**
 * An activity to display content from a web URL within the {@link android.webkit.WebView} in an activity. Can be
 * implemented directly with its own intent, or with the convenience Builder class to set the intent values.
 */
public class WebViewActivity extends IonActivity {

    /**
     * Log tag for this activity.
     */
    public static final String TAG = WebViewActivity.class.getSimpleName();

    public static final String EXTRA_URL = "WEBVIEW_EXTRA_URL";
    public static final String EXTRA_TITLE = "WEBVIEW_ACTIVITY_TITLE";
    public static final String EXTRA_ALLOW_JAVASCRIPT = "WEBVIEW_ALLOW_JAVASCRIPT";

    /**
     * Owns the progress dialog that is shown for each page load and hidden when the page finishes
     * or the activity is left.
     */
    public final DialogController dialogs = new DialogController(this);

    public WebView webView;
    /**
     * url, allowJavascript and windowTitle are read from the intent extras only while still null,
     * so values set before onCreate take precedence.
     */
    public String url;
    /**
     * Boxed so that null can mean "not set yet"; once read from the intent it is never null.
     */
    public Boolean allowJavascript;

    public String windowTitle;

    /**
     * @return the webView instance
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * @return the webView settings, or null if there is no web view
     */
    public WebSettings getWebViewSettings() {
        // Stays null until onCreate has created the web view.
        WebSettings webSettings = null;

        if (webView != null) {
        webSettings = webView.getSettings();
        }

        return webSettings;
    }

    /**
     * Clean up our progress dialog and web view before leaving this activity
     */
    private void cleanUp() {
        // Requires onCreate to have run, since webView is only assigned there.
        webView.stopLoading();
        dialogs.hideProgressDialog();
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "Back Button Pressed.");
        cleanUp();
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        // A URL assigned to the field beforehand wins over the intent extra.
        if (url == null) {
            url = intent.getStringExtra(EXTRA_URL);
        }

        // onCreate fails validation when neither the field nor the extra gives a non-blank URL.
        Validate.notNullOrBlank(url, "url from intent in onCreate");

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dialogs.hideProgressDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The dialog may be null; only a shown dialog gets cancel handling. Cancelling it
                // stops the load and closes the activity.
                Dialog progressDialog = dialogs.showProgressDialog();
                if (progressDialog != null) {
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(di -> {
                        Logger.d(TAG, "progress dialog was canceled");
                        cleanUp();
                        finish();
                    });
                }
            }
        });

        WebSettings webSettings = webView.getSettings();

        if (allowJavascript == null) {
            // A missing extra means JavaScript stays off.
            allowJavascript = intent.getBooleanExtra(EXTRA_ALLOW_JAVASCRIPT, false);
        }
        webSettings.setJavaScriptEnabled(allowJavascript);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(false);

        if (windowTitle == null) {
            windowTitle = intent.getStringExtra(EXTRA_TITLE);
        }
        // The title may be null, because Builder only adds the extra for a non-empty title.
        setTitle(windowTitle);
        setContentView(webView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // allow back navigation
            getSupportActionBar().setIcon(android.R.color.transparent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation leaves the same way as back: stop loading, hide the dialog, finish.
        if (item.getItemId() == android.R.id.home) {
            // Using up navigation
            Logger.d(TAG, "Up navigation selected.");
            cleanUp();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view is paused after the activity and resumed before it, in mirror order.
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page is loaded the first time the activity becomes visible; on a later return the
        // user's in-page navigation stays.
        if (webView.getUrl() == null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Constructs an intent for initializing instances of {@link WebViewActivity}
     */
    public static class Builder {

        public final Intent intent;
        public String title;
        /**
         * Always written as an extra by build(), so the activity gets an explicit false unless
         * allowJavascript() was called.
         */
        public Boolean allowJavaScript = false;

        /**
         * Creates an new builder instance
         * @param activity
         *            The parent activity to launch the Web View activity from
         * @param url
         *            The URL to launch
         */
        public Builder(Activity activity, String url) {
            Validate.notNull(activity, "activity from Builder constructor");
            Validate.notNullOrBlank(url, "url from Builder constructor");

            this.intent = new Intent(activity, WebViewActivity.class);
            // The URL extra is set once here. build() returns this same Intent instance on every
            // call.
            this.intent.putExtra(EXTRA_URL, url);
        }

        /**
         * @return the builder instance
         */
        public Builder allowJavascript() {
            this.allowJavaScript = true;
            return this;
        }

        /**
         * @return an intent created with the given configuration
         */
        public Intent build() {
            intent.putExtra(EXTRA_ALLOW_JAVASCRIPT, allowJavaScript);

            // A null or empty title adds no extra. A title added by an earlier build() call stays
            // on the shared intent.
            if (!NullCheckUtils.isNullOrEmpty(title)) {
                intent.putExtra(EXTRA_TITLE, title);
            }

            return intent;
        }

        /**
         * @param title
         *          the window title to set for the WebViewActivity
         * @return the builder instance
         */
        public Builder windowTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
