package com.ixravio.ion.request;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.NullCheckUtils;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Handles copying cookies between the Webview and the HTTP stack
 */
public final class CookieUtil {

    public static final String SESSION_COOKIE_NAME_PREFIX = "_ion_server_session";

    public static final String TAG = CookieUtil.class.getSimpleName();

    /**
     * Copies cookies from the http request to the WebView before loading
     * the resource. This makes sure that cookies created via standard
     * network access are available when the webview tries to load the resource.
     *
     * @param context The android context.
     */
    public static void copyCookiesToWebview(Context context) {

        Logger.d(TAG, "copyCookiesToWebview");

        // Each call builds a fresh manager over a new PersistentCookieStore rather than using
        // CernVolley.cookieManager.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        CookieStore cookieStore = cookieManager.getCookieStore();
        android.webkit.CookieManager webviewCookieManager = android.webkit.CookieManager.getInstance();
        // Clears every WebView cookie first, so afterwards the WebView holds only what the store
        // held.
        webviewCookieManager.removeAllCookies(null);

        // loop through cookies
        for (URI uri : cookieStore.getURIs()) {
            for (HttpCookie cookie : cookieStore.get(uri)) {
                String url = uri.toASCIIString();
                // Append the cookie path to the url or it won't set
                if (cookie.getPath() != null) {
                    url = uri.toASCIIString() + cookie.getPath();
                }
                // Only name=value is copied. Expiry, secure and the other attributes are not
                // carried over.
                webviewCookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
            }
        }
    }

    /**
     * Copies the Webview cookies to the HttpCookieStore,
     * making sure that they are associated with the proper domain
     *
     * @param context The android context.
     * @param url The URL to grab associated cookies for.
     */
    public static void copyWebviewCookies(Context context, String url) {

        Logger.d(TAG, "copyWebViewCookies");

        android.webkit.CookieManager webviewCookieManager = android.webkit.CookieManager.getInstance();

        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        CookieStore cookieStore = cookieManager.getCookieStore();

        String rawCookies = webviewCookieManager.getCookie(url);
        if (NullCheckUtils.isNullOrEmpty(rawCookies)) {
            return;
        }

        // The WebView returns pairs as "a=1; b=2", so every pair after the first keeps a leading
        // space in its name part.
        String[] rawCookieParams = rawCookies.split(";");

        for (String rawCookieParam : rawCookieParams) {
            // Splits on the first '=' only, so "k=a=b" keeps "a=b" as the value. A pair with no
            // '=', or with an empty value like "k=", is skipped.
            String[] cookieNameAndValue = rawCookieParam.split("=", 2);
            if (cookieNameAndValue.length >= 2 && !cookieNameAndValue[1].isEmpty()) {
                // HttpCookie rejects an invalid name with IllegalArgumentException, which is not
                // caught here.
                HttpCookie cookie = new HttpCookie(cookieNameAndValue[0], cookieNameAndValue[1]);

                try {

                    // Add specific properties to the session cookie
                    if (cookie.getName().startsWith(SESSION_COOKIE_NAME_PREFIX)) {
                        cookie.setPath("/");
                        cookie.setDomain(new URI(url).getHost());
                    }

                    cookie.setVersion(0);
                    // A URL that fails to parse is logged, and only this cookie is skipped; the
                    // loop continues.
                    cookieStore.add(new URI(url), cookie);
                } catch (URISyntaxException ex) {
                    Logger.e(TAG, "URL failed to parse", ex);
                }
            }
        }
    }

    /**
     * Removes a cookie associated with a certain URL
     *
     * @param context The android context.
     * @param domain The domain to associate with the cookie to be removed.
     * @param name The name of the cookie to remove.
     */
    public static void removeCookie(Context context, String domain, String name) {

        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        CookieStore cookieStore = cookieManager.getCookieStore();

        try {

            HttpCookie cookie = new HttpCookie(name, null);
            cookieStore.remove(new URI(domain), cookie);
        } catch (URISyntaxException ex) {

            Logger.e(TAG, "URL failed to parse", ex);
        }
    }
}
