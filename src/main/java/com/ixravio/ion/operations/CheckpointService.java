package com.ixravio.ion.operations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixravio.ion.log.Logger;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Uploads checkpoints. CheckpointLogger queues each checkpoint with addCheckpoint and starts this
 * service (action CHECKPOINT_INTENT), which sends the queue in batches through its transmitter
 * once sending is enabled (an activity has started). Checkpoints still queued when the app leaves
 * the foreground, terminates or crashes are archived in "checkpoints" under the files directory,
 * as are batches that fail to upload; the archive is sent again after forceUploadArchive.
 */
public abstract class CheckpointService extends IntentService {
    public static final String TAG = CheckpointService.class.getSimpleName();

    public static final String CHECKPOINT_INTENT = "com.ixravio.ion.operations.CHECKPOINT_INTENT";
    /** Wall clock time at launch. */
    public static final long APPLICATION_LAUNCH_TIME_MS = System.currentTimeMillis();
    /** SystemClock.elapsedRealtime() at launch; checkpoint offsets count from it. */
    public static final long APPLICATION_LAUNCH_TIME_MARKER = SystemClock.elapsedRealtime();
    public static final String ARCHIVE_DIRECTORY = "checkpoints";
    public static final int MAX_BATCH_SIZE = 100;
    public static final String NOT_CONNECTED = "NotConnected";

    private static final ConcurrentLinkedQueue<JsonObject> PENDING = new ConcurrentLinkedQueue<JsonObject>();
    private static volatile boolean sendEnabled = false;
    private static volatile boolean uploadArchive = false;

    public CheckpointService() {
        super(TAG);
    }

    public static void addCheckpoint(JsonObject checkpoint) {
        PENDING.add(checkpoint);
    }

    /**
     * Lets the service send what is queued (an activity is in the foreground).
     */
    public static void enableCheckpointSend() {
        sendEnabled = true;
    }

    /**
     * The next run of the service also sends the archived checkpoints.
     */
    public static void forceUploadArchive() {
        uploadArchive = true;
    }

    /**
     * Stops sending and writes what is queued to the archive, at once (the process may be ending).
     */
    public static void archivePendingCheckpoints(Context context) {
        sendEnabled = false;
        JsonArray batch = drain(Integer.MAX_VALUE);
        if (batch.size() > 0) {
            ReportingService.ArchiveReportTask.archiveReportSynch(getArchiveDirectory(context), batch.toString());
        }
    }

    public static File getArchiveDirectory(Context context) {
        return new File(context.getFilesDir(), ARCHIVE_DIRECTORY);
    }

    /**
     * @return the type name of the active network ("WIFI", "MOBILE", ...), or NotConnected
     */
    public static String getNetworkStatus(NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NOT_CONNECTED;
        }
        return networkInfo.getTypeName();
    }

    private static JsonArray drain(int max) {
        JsonArray batch = new JsonArray();
        JsonObject checkpoint;
        while (batch.size() < max && (checkpoint = PENDING.poll()) != null) {
            batch.add(checkpoint);
        }
        return batch;
    }

    /**
     * @return the transmitter the checkpoints are sent with.
     */
    public abstract ServerTransmitter getTransmitter();

    @Override
    public void onHandleIntent(Intent intent) {
        if (!sendEnabled) {
            Logger.d(TAG, "checkpoint send not enabled, keeping " + PENDING.size() + " checkpoints queued");
            return;
        }
        ServerTransmitter transmitter = getTransmitter();
        File archiveDirectory = getArchiveDirectory(this);
        // Failed batches are archived here by their listeners.
        archiveDirectory.mkdirs();
        if (uploadArchive) {
            uploadArchive = false;
            for (String archived : ReportingService.takeArchivedReports(archiveDirectory)) {
                transmitter.sendCheckpoints(this, null, archived, new ReportResponseListener<String>(archived, archiveDirectory));
            }
        }
        JsonArray batch;
        while ((batch = drain(MAX_BATCH_SIZE)).size() > 0) {
            String data = batch.toString();
            transmitter.sendCheckpoints(this, null, data, new ReportResponseListener<String>(data, archiveDirectory));
        }
    }
}
