/*
 * Inflates a layout containing a web view and, during construction, loads the current conference's
 * participants page using the shared HTTP base URL and cached headers. A listener, created once,
 * shows a fallback close button when the HTTP status reports a failed load. It hides that button
 * when a page finishes loading successfully. The showing flag is only stored, by setShowing.
 */
package com.ixravio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.WebViewListenerBase;

/**
 * This view embeds a webview that displays the list of participants for the current video conference.
 */
public class ParticipantList extends RelativeLayout {

  public static final String logTag = ParticipantList.class.getSimpleName();

  public WebViewListenerBase webViewListener;
  public IonWebView webView;
  public boolean showing = false;

  public ParticipantList(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_participant_list, this);
    // loadParticipants is final, so a subclass cannot override a method that runs before its own
    // constructor body.
    loadParticipants();
  }

  public final void loadParticipants() {
    webView = findViewById(R.id.participant_list_webview);
    webView.setWebViewListener(getWebViewListener());
    // For conference id 42 this gives "conferences/42/participants", which is appended to baseUrl
    // with no separator, so baseUrl must end with "/".
    String apiSubroute = "conferences" + "/" + IxravioVideo.conferenceId + "/participants";
    webView.loadUrl(String.format("%s%s", HTTPRequestManager.baseUrl, apiSubroute), HTTPRequestManager.headerCache);
  }

  public WebViewListenerBase getWebViewListener() {
    // Created lazily and reused, so repeated loads share one listener.
    if (webViewListener == null) {
      webViewListener = new WebViewListenerBase() {
        @Override
        public void onHttpStatusResponse(int statusResponse) {
          super.onHttpStatusResponse(statusResponse);
          if (!loadSucceeded()) {
            VideoLogger.info(logTag, "IonWebView load failed. showing backup close button.");
            // The button stays visible until a successful page finish hides it.
            findViewById(R.id.close_participant_list_button).setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onPageFinished() {
          super.onPageFinished();
          if (loadSucceeded()) {
            VideoLogger.info(logTag, "IonWebView load succeeded. hiding backup close button.");
            // INVISIBLE keeps the button's layout space, unlike GONE.
            findViewById(R.id.close_participant_list_button).setVisibility(View.INVISIBLE);
          }
        }
      };
    }
    return webViewListener;
  }

  public void setShowing(boolean showing) {
    this.showing = showing;
  }
}
