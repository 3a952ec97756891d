/*
 * Builds on VideoView by inflating a web video layout and pointing the container, placeholder,
 * minimize button and overlay fields at its views, so the inherited minimize and maximize logic
 * moves the web container. It then loads IxravioVideo.sessionToken into the embedded web view,
 * whose permission requests are answered by WebVideoChromeClient.
 */
package com.ixravio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixravio.ion.webview.IonWebView;

/**
 * Extension for VideoView to support WebView.
 *
 **/

public class WebView extends VideoView {

  public View webRootView;
  public IonWebView webView;

  public WebView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Inflates the web video layout into this view
    webRootView = LayoutInflater.from(context).inflate(R.layout.view_web_video, this);

    webView = (IonWebView) findViewById(R.id.web_view);
    minCallPlaceholders = (MinCallPlaceholders) findViewById(R.id.web_placeholders_view);
    videoContainer = (RelativeLayout) webRootView.findViewById(R.id.video_web_container);
    minimizeButton = (AnimatedImageButton) webRootView.findViewById(R.id.minimize_web_button);
    invisibleOverlay = webRootView.findViewById(R.id.invisible_web_overlay);
    // Left visible so taps reach the overlay listeners from the start.
    invisibleOverlay.setVisibility(View.VISIBLE);
    new View(getContext());

    minimizeButton.setOnClickListener(minimizeClickListener);
    minCallTouchListener = new MinCallOnTouchListener(this, minCallPlaceholders, true);
    // Taken after videoContainer is replaced, so maximize restores the web container's own size.
    fullLayoutParams = (LayoutParams) videoContainer.getLayoutParams();

    // Grants the permission requests of the web content
    webView.setWebChromeClient(new WebVideoChromeClient(this));

    webView.loadUrl(IxravioVideo.sessionToken);
  }
}
