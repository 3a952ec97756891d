package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ixravio.ion.request.CernVolley;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Checkpoints and error reports go from the loggers through the operations services and
 * AeonOperationsLogsClient to the operations-log server (on 127.0.0.1 here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OperationsTestApplication.class)
public class OperationsLogTest {
    private HttpServer server;
    private final BlockingQueue<String> checkpoints = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /** Report uploads the server refuses before it accepts them. */
    private final AtomicInteger refuseReports = new AtomicInteger();
    private OperationsTestApplication app;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/operations/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean refused = exchange.getRequestURI().getPath().endsWith("/reports") && refuseReports.getAndDecrement() > 0;
            if (!refused) {
                (exchange.getRequestURI().getPath().endsWith("/checkpoints") ? checkpoints : reports).add(body);
            }
            exchange.sendResponseHeaders(refused ? 503 : 204, -1);
            exchange.close();
        });
        server.start();
        OperationsTestApplication.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = (OperationsTestApplication) RuntimeEnvironment.getApplication();
        app.setQueue(CernVolley.newRequestQueue(app, (SSLSocketFactory) null, null));
    }

    @After
    public void tearDown() {
        app.getQueue().stop();
        server.stop(0);
    }

    private String await(BlockingQueue<String> queue) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String body = queue.poll(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (body != null) {
                return body;
            }
        }
        return null;
    }

    @Test
    public void checkpointsAreSentOnceSendingIsEnabled() throws Exception {
        CheckpointLogger.logEvent(app, "TEST_EVENT");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckpointService.CHECKPOINT_INTENT, started.getAction());

        IonAuthnCheckpointService service = Robolectric.setupService(IonAuthnCheckpointService.class);
        service.onHandleIntent(started);
        assertNull("nothing is sent before an activity enabled sending", checkpoints.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));

        CheckpointService.enableCheckpointSend();
        service.onHandleIntent(started);
        JsonArray batch = JsonParser.parseString(await(checkpoints)).getAsJsonArray();
        assertEquals(1, batch.size());
        assertEquals("TEST_EVENT", batch.get(0).getAsJsonObject().get("EventName").getAsString());

        // Queued when the app goes to the background: archived, then sent after forceUploadArchive.
        CheckpointLogger.logEvent(app, "LATER_EVENT");
        CheckpointService.archivePendingCheckpoints(app);
        service.onHandleIntent(started);
        assertNull(checkpoints.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
        CheckpointService.enableCheckpointSend();
        CheckpointService.forceUploadArchive();
        service.onHandleIntent(started);
        String archived = await(checkpoints);
        assertNotNull(archived);
        assertTrue(archived.contains("LATER_EVENT"));
    }

    @Test
    public void errorReportIsKeptUntilTheServerTakesIt() throws Exception {
        refuseReports.set(1);
        new IonAuthnRemoteErrorLog().report(app, "Upload failed", new IllegalStateException("boom"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReportingService.REPORT_INTENT, started.getAction());

        IonAuthnReportingService service = Robolectric.setupService(IonAuthnReportingService.class);
        service.onHandleIntent(started);
        // Refused: the report is archived again by its listener.
        for (int i = 0; i < 200 && archivedReports() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, archivedReports());

        service.onHandleIntent(started);
        String report = await(reports);
        assertNotNull(report);
        assertTrue(report.contains("\"ErrorReport\""));
        assertTrue(report.contains("boom"));
        assertEquals(0, archivedReports());
    }

    private int archivedReports() {
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("report-"));
        return files == null ? 0 : files.length;
    }
}
