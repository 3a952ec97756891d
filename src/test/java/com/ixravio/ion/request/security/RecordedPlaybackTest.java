/*
 * Records a live server's answers and then replays them without the server. A local HttpServer
 * answers two paths. A queue with RecordingExecutorDelivery writes each delivered result into a
 * temporary folder. After the live queue and the server stop, a second queue reads that folder
 * through DiskNetwork and must give the same strings, and a 500 for a path never recorded.
 */
package com.ixravio.ion.request.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.DelaySimulatingStack;
import com.ixravio.ion.request.MemoryCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * What RecordingExecutorDelivery records from a live server, DiskNetwork plays back once the
 * server is gone: the body and headers of a success, and an error status as a server error.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedPlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Adds a GET to the queue and returns its result as text: "status X-Kind body" for a success,
     * "error status body" for an error, or null if nothing arrives in about 5 s (200 polls of 25
     * ms).
     */
    private static String send(RequestQueue queue, String url, Context context) throws InterruptedException {
        // The anonymous listener can only write to an effectively final holder, so the result goes
        // into a one-element array.
        final String[] result = new String[1];
        queue.add(new CernStringRequest(Request.Method.GET, url, new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onResponse(CernResponse<String> response) {
                result[0] = response.statusCode + " " + response.headers.get("X-Kind") + " " + response.data;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                result[0] = "error " + error.networkResponse.statusCode + " " + new String(error.networkResponse.data, StandardCharsets.UTF_8);
            }
        }, null, context));
        // Each pass idles Robolectric's main looper, where the answer is delivered; without
        // idling, the listener would never run.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void playsBackWhatWasRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port; the real one is read back through getAddress for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /patients/1 is found; any other path gets 404 with the body "nope".
            boolean found = exchange.getRequestURI().getPath().equals("/patients/1");
            byte[] body = (found ? "{\"name\":\"Ann\"}" : "nope").getBytes(StandardCharsets.UTF_8);
            // Every answer carries X-Kind "live", so a replayed header can be told apart from a
            // missing one, which prints as "null".
            exchange.getResponseHeaders().add("X-Kind", "live");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String directory = folder.getRoot().getPath();

        // The live queue hands each result to RecordingExecutorDelivery, which writes it under the
        // temporary folder.
        RequestQueue live = CernVolley.newRequestQueue(context,
                new RecordingExecutorDelivery(new Handler(Looper.getMainLooper()), directory), new DelaySimulatingStack(null));
        assertEquals("200 live {\"name\":\"Ann\"}", send(live, base + "/patients/1", context));
        assertEquals("error 404 nope", send(live, base + "/patients/2", context));
        // Both are stopped before playback, so the later answers can only come from the folder.
        live.stop();
        server.stop(0);

        // A bare RequestQueue does not run until start() is called; DiskNetwork reads the same
        // folder the recording wrote.
        RequestQueue playback = new RequestQueue(new MemoryCache(), new DiskNetwork(directory));
        playback.start();
        // The expected string still contains "live", so the recorded X-Kind header comes back as
        // well as the body.
        assertEquals("200 live {\"name\":\"Ann\"}", send(playback, base + "/patients/1", context));
        assertEquals("error 404 nope", send(playback, base + "/patients/2", context));
        // Nothing was recorded for this path: DiskNetwork answers 500.
        assertEquals("error 500 ", send(playback, base + "/other/3", context));
        playback.stop();
    }
}
