/*
 * Runs under OperationsTestApplication with a StandInServer on a free port whose URL is the app's
 * base URL, and a real CernVolley queue set on the app. Loggers start a service intent; the test
 * takes it from the shadow application and calls the service's onHandleIntent itself. Uploads go
 * out on the queue's threads, so next polls the server's list of received uploads while idling the
 * main looper. The seen counter is shared across calls, so each upload is returned once.
 */
package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import javax.net.ssl.SSLSocketFactory;

/**
 * Checkpoints and error reports go from the loggers through the operations services and
 * AeonOperationsLogsClient to the operations-log server (the stand-in server on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OperationsTestApplication.class)
public class OperationsLogTest {
    private StandInServer server;
    private OperationsTestApplication app;
    /**
     * Index of the next upload in server.operationsLogs() that next has not returned yet.
     */
    private int seen;

    @Before
    public void setUp() {
        // Port 0 lets the system pick a free port.
        server = StandInServer.start(0);
        OperationsTestApplication.baseUrl = server.baseUrl();
        app = (OperationsTestApplication) RuntimeEnvironment.getApplication();
        // The services send through the app's queue, which tearDown stops before the server.
        app.setQueue(CernVolley.newRequestQueue(app, (SSLSocketFactory) null, null));
    }

    @After
    public void tearDown() {
        app.getQueue().stop();
        server.stop();
    }

    /** The next upload the server took, as "checkpoints BODY" or "reports BODY"; null if none came. */
    private String next(int tries) throws InterruptedException {
        // Each try idles the looper to deliver responses, then waits 25 ms: 12 tries (about 300
        // ms) to conclude nothing came, 200 (about 5 s) to wait for an upload.
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (server.operationsLogs().size() > seen) {
                return server.operationsLogs().get(seen++);
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void checkpointsAreSentOnceSendingIsEnabled() throws Exception {
        CheckpointLogger.logEvent(app, "TEST_EVENT");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckpointService.CHECKPOINT_INTENT, started.getAction());

        IonAuthnCheckpointService service = Robolectric.setupService(IonAuthnCheckpointService.class);
        // Handling the logged intent before sending is enabled must leave the server without
        // uploads.
        service.onHandleIntent(started);
        assertNull("nothing is sent before an activity enabled sending", next(12));

        // Enabling is static state; the same intent is then handled again and sends the batch.
        CheckpointService.enableCheckpointSend();
        service.onHandleIntent(started);
        String upload = next(200);
        assertTrue(upload.startsWith("checkpoints "));
        // After the "checkpoints " prefix the body is a JSON array with one object per checkpoint,
        // named by EventName.
        JsonArray batch = JsonParser.parseString(upload.substring("checkpoints ".length())).getAsJsonArray();
        assertEquals(1, batch.size());
        assertEquals("TEST_EVENT", batch.get(0).getAsJsonObject().get("EventName").getAsString());

        // Queued when the app goes to the background: archived, then sent after forceUploadArchive.
        CheckpointLogger.logEvent(app, "LATER_EVENT");
        // Archived checkpoints stay unsent on the next handling until sending is enabled and
        // forceUploadArchive is called.
        CheckpointService.archivePendingCheckpoints(app);
        service.onHandleIntent(started);
        assertNull(next(12));
        CheckpointService.enableCheckpointSend();
        CheckpointService.forceUploadArchive();
        service.onHandleIntent(started);
        assertTrue(next(200).contains("LATER_EVENT"));
    }

    @Test
    public void errorReportIsKeptUntilTheServerTakesIt() throws Exception {
        // First the server is down.
        int port = server.port();
        // The port is kept so the restarted server answers at the same base URL the report was
        // made for.
        server.stop();
        new IonAuthnRemoteErrorLog().report(app, "Upload failed", new IllegalStateException("boom"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReportingService.REPORT_INTENT, started.getAction());

        IonAuthnReportingService service = Robolectric.setupService(IonAuthnReportingService.class);
        // The upload to the stopped server fails; the loop below waits up to 400 × 25 ms (10 s)
        // for its listener to write a report- file.
        service.onHandleIntent(started);
        // The failed upload is archived again by its listener.
        for (int i = 0; i < 400 && archivedReports() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, archivedReports());

        // Back up: the report goes to the base URL of the session it was made in.
        server = StandInServer.start(port);
        // Handling the same intent again sends the archived report; once the server takes it, the
        // file is gone.
        service.onHandleIntent(started);
        String upload = next(200);
        assertTrue(upload.startsWith("reports "));
        assertTrue(upload.contains("\"ErrorReport\""));
        assertTrue(upload.contains("boom"));
        assertEquals(0, archivedReports());
    }

    private int archivedReports() {
        // listFiles returns null when the directory is missing or unreadable, which counts as no
        // archived reports.
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("report-"));
        return files == null ? 0 : files.length;
    }
}
