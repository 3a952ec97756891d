package com.ixravio.ion.operations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixravio.ion.log.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads error and crash reports. RemoteErrorLog archives each report as "report-&lt;ms&gt;.json"
 * in the files directory and starts this service (action REPORT_INTENT), which sends every
 * archived report through its transmitter; a report that fails to upload is archived again by its
 * ReportResponseListener. SESSION_EXTRA carries "&lt;baseUrl&gt;;&lt;sessionId&gt;" of the session the
 * reports are sent in, as the service may run in a process of its own.
 */
public abstract class ReportingService extends IntentService {
    public static final String TAG = ReportingService.class.getSimpleName();

    public static final String REPORT_INTENT = "com.ixravio.ion.operations.REPORT_INTENT";
    public static final String SESSION_EXTRA = "com.ixravio.ion.operations.SESSION_EXTRA";
    public static final String REPORT_FILE_PREFIX = "report-";
    public static final String REPORT_FILE_SUFFIX = ".json";

    /** Archive writes run here in order; the service waits for them before it reads the archive. */
    private static final ExecutorService ARCHIVE_EXECUTOR = Executors.newSingleThreadExecutor();
    /** "&lt;baseUrl&gt;;&lt;sessionId&gt;" of the last intent that carried one. */
    private static volatile String remoteSession;

    public ReportingService() {
        super(TAG);
    }

    /**
     * Writes reports to the archive: in the background with archiveReport, or at once with
     * archiveReportSynch (while the process is crashing).
     */
    public static class ArchiveReportTask implements Runnable {
        public final File directory;
        public final String json;

        public ArchiveReportTask(File directory, String json) {
            this.directory = directory;
            this.json = json;
        }

        @Override
        public void run() {
            archiveReportSynch(directory, json);
        }

        public static synchronized void archiveReportSynch(File directory, String json) {
            long time = System.currentTimeMillis();
            File file = new File(directory, REPORT_FILE_PREFIX + time + REPORT_FILE_SUFFIX);
            while (file.exists()) {
                file = new File(directory, REPORT_FILE_PREFIX + (++time) + REPORT_FILE_SUFFIX);
            }
            try {
                FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not archive report", e);
            }
        }
    }

    public static void archiveReport(Context context, String json) {
        ARCHIVE_EXECUTOR.execute(new ArchiveReportTask(context.getFilesDir(), json));
    }

    /**
     * Takes the session the reports are to be sent in from the intent, when it carries one.
     */
    public static void initializeRemoteSession(Intent intent) {
        String session = intent == null ? null : intent.getStringExtra(SESSION_EXTRA);
        if (session != null) {
            remoteSession = session;
        }
    }

    /**
     * Reads and deletes the archived reports of the directory, oldest first.
     */
    public static List<String> takeArchivedReports(File directory) {
        List<String> reports = new ArrayList<String>();
        File[] files = directory.listFiles((dir, name) -> name.startsWith(REPORT_FILE_PREFIX) && name.endsWith(REPORT_FILE_SUFFIX));
        if (files == null) {
            return reports;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                reports.add(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                Logger.e(TAG, "Could not read archived report " + file.getName(), e);
            }
        }
        return reports;
    }

    /**
     * @return the transmitter the reports are sent with.
     */
    public abstract ServerTransmitter getTransmitter();

    @Override
    public void onHandleIntent(Intent intent) {
        initializeRemoteSession(intent);
        try {
            // Reports archived before this intent are on disk once this returns.
            ARCHIVE_EXECUTOR.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.w(TAG, "Waiting for archived reports was interrupted", e);
        }
        ServerTransmitter transmitter = getTransmitter();
        for (String report : takeArchivedReports(getFilesDir())) {
            transmitter.sendReport(this, remoteSession, report, new ReportResponseListener<String>(report, getFilesDir()));
        }
    }
}
