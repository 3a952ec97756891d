/*
 * Answers web page permission requests on the UI thread, granting every requested resource only
 * when the page origin matches the scheme, host and effective port of IxravioVideo.sessionToken,
 * and denying all other requests.
 */
package com.ixravio.video;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public class WebVideoChromeClient extends WebChromeClient {
  public WebVideoChromeClient(com.ixravio.video.WebView webView) {
  }

  @Override
  public void onPermissionRequest(final PermissionRequest request) {
    // Answered on the UI thread of the activity held in IxravioVideo.activityRef, which must still
    // be present.
    IxravioVideo.activityRef.get().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isSessionOrigin(request.getOrigin())) {
          request.grant(request.getResources());
        } else {
          request.deny();
        }
      }
    });
  }

  private static boolean isSessionOrigin(Uri origin) {
    String sessionUrl = IxravioVideo.sessionToken;
    // No origin or no session URL means the request is denied.
    if (origin == null || sessionUrl == null) {
      return false;
    }
    Uri session = Uri.parse(sessionUrl);
    return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(session.getScheme())
        && origin.getHost() != null && origin.getHost().equalsIgnoreCase(session.getHost())
        && portOf(origin) == portOf(session);
  }

  /**
   * Fills in the default port, so an https origin with no port and one with port 443 compare
   * equal; a scheme other than http or https with no port gives -1.
   */
  private static int portOf(Uri uri) {
    int port = uri.getPort();
    if (port != -1) {
      return port;
    }
    if ("https".equalsIgnoreCase(uri.getScheme())) {
      return 443;
    }
    if ("http".equalsIgnoreCase(uri.getScheme())) {
      return 80;
    }
    return -1;
  }
}
