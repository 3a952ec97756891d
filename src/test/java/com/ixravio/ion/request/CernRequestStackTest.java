package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request stack (CernVolley queue, OkHttpStack, CernStringRequest) against a server on
 * 127.0.0.1: common headers go out, the session cookie the server sets is sent back and is still
 * there for a new cookie store made after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CernRequestStackTest {
    private HttpServer server;
    private String base;
    /**
     * The server's handler threads add to this while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<Headers> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; base is built from the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            byte[] body;
            if (exchange.getRequestURI().getPath().equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "_ion_server_session=s3cr3t; Path=/");
                body = "welcome".getBytes(StandardCharsets.UTF_8);
            } else {
                // getFirst gives null without a Cookie header, so such a request answers
                // "cookie:null".
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                body = ("cookie:" + cookie).getBytes(StandardCharsets.UTF_8);
            }
            // The length sent is the exact body length, so the client reads the whole body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Without these resets the next test's queue would start with this test's cookies.
        CernVolley.cookieManager = null;
        CookieHandler.setDefault(null);
        // The cookies of this test's process must not reach the next test.
        Field processStore = PersistentCookieStore.class.getDeclaredField("store");
        // The store is a private static, reached through reflection; set to null it is built again
        // the next time one is needed.
        processStore.setAccessible(true);
        processStore.set(null, null);
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }

    static String send(RequestQueue queue, String url, Context context) throws InterruptedException {
        // A one-element array lets the listener hand back its result; null means no answer yet.
        // Errors become "error ..." strings, so a failed request fails the assertion instead of
        // timing out.
        final String[] result = new String[1];
        queue.add(new CernStringRequest(Request.Method.GET, url, new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onResponse(CernResponse<String> response) {
                result[0] = response.data;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                result[0] = "error " + error;
            }
        }, null, context));
        // Waits up to 200 × 25 ms (5 s) and returns null if nothing came.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void sendsCommonHeadersAndKeepsTheSessionCookie() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RequestQueue queue = CernVolley.newRequestQueue(context, (javax.net.ssl.SSLSocketFactory) null, null);

        assertEquals("welcome", send(queue, base + "/login", context));
        // The cookie /login set is sent back on the next request.
        assertEquals("cookie:_ion_server_session=s3cr3t", send(queue, base + "/data", context));
        // A session the web view got (e.g. on a login page) is the one the HTTP stack sends once copied.
        android.webkit.CookieManager.getInstance().setCookie(base + "/", "_ion_server_session=fr0mweb");
        // Copying the web view's cookies for the URL replaces s3cr3t with fr0mweb in the stack's
        // store.
        CookieUtil.copyWebviewCookies(context, base + "/");
        assertEquals("cookie:_ion_server_session=fr0mweb", send(queue, base + "/data?after=webview", context));
        queue.stop();

        // The first recorded request is the /login one.
        Headers first = received.get(0);
        assertEquals("*/*", first.getFirst("Accept"));
        assertEquals(context.getPackageName(), first.getFirst(CernRequest.IXRAVIO_APP_ID));
        assertTrue(first.getFirst(CernRequest.USER_AGENT).startsWith(context.getPackageName() + "/"));
        assertTrue(first.getFirst(CernRequest.IXRAVIO_DEVICE_OS).startsWith("Android "));
        assertNotNull(first.getFirst(CernRequest.IXRAVIO_TIME_ZONE_HEADER));
        // Each request has its own correlation id.
        assertTrue(!first.getFirst(CernRequest.IXRAVIO_CORRELATION_ID).equals(received.get(1).getFirst(CernRequest.IXRAVIO_CORRELATION_ID)));

        // A new process: its first store reads the cookies back from what was saved.
        Field processStore = PersistentCookieStore.class.getDeclaredField("store");
        // Clearing the static store makes the next PersistentCookieStore load from what was saved;
        // only the copied web cookie should be there.
        processStore.setAccessible(true);
        processStore.set(null, null);
        List<HttpCookie> cookies = new PersistentCookieStore(context).get(new URI(base + "/"));
        assertEquals(1, cookies.size());
        assertEquals("fr0mweb", cookies.get(0).getValue());

        // Clearing the session cookie removes it from what is kept too.
        CernVolley.clearSessionCookie(context);
        // A newly made store finds nothing either, so clearing reached the saved copy as well.
        assertTrue(new PersistentCookieStore(context).get(new URI(base + "/")).isEmpty());
    }

    @Test
    public void sendsTheSessionCookieCopiedAfterAnotherWebViewCookie() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RequestQueue queue = CernVolley.newRequestQueue(context, (javax.net.ssl.SSLSocketFactory) null, null);
        // The web view gives "lang=en; _ion_server_session=fr0mweb==": the session is not first and its value has '='.
        android.webkit.CookieManager.getInstance().setCookie(base + "/", "lang=en");
        // The session comes after lang=en and its value ends in "==", so the copy must find it by
        // name and split only at the first '='.
        android.webkit.CookieManager.getInstance().setCookie(base + "/", "_ion_server_session=fr0mweb==");
        // Copied for /login while the cookies were set for "/"; the session is still sent to
        // /data.
        CookieUtil.copyWebviewCookies(context, base + "/login");
        assertEquals("cookie:_ion_server_session=fr0mweb==", send(queue, base + "/data", context));
        queue.stop();
    }
}
