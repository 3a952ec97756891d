package com.ixravio.ion.operations;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Sends crash information to the appropriate reporting service(s). If there is a previous handler for un-caught
 * exceptions, then we will report to it after our processing is complete.
 *
 */
public class IonExceptionReporter implements UncaughtExceptionHandler {
    public static final String TAG = IonExceptionReporter.class.getSimpleName();

    public final Context context;

    public RemoteErrorLog log = new RemoteErrorLog();

    /**
     * A no-op default lets uncaughtException always call previous without a null check.
     */
    public final UncaughtExceptionHandler doNothing = (thread, ex) -> {};
    public UncaughtExceptionHandler previous = doNothing;

    public IonExceptionReporter(Context context) {
        this.context = context;
    }

    public void attach() {
        // exceptions are not tracked on the remote process itself.
        if (isRemote()) {
            Logger.i(TAG, "Not tracking exceptions on remote process itself.");

        } else {
            UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Attaching twice would chain a reporter to itself and report each crash twice.
            if (handler instanceof IonExceptionReporter) {
                Logger.i(TAG, "Already attached.");
            } else {
                // keep the no-op handler when there's no previous one
                if (handler != null) {
                    this.previous = handler;
                }

                Thread.setDefaultUncaughtExceptionHandler(this);

                Logger.i(TAG, "Now reporting on exceptions from main process.");
                // The error log is flushed only when this attach actually installs the handler.
                log.flush(context);
            }
        }
    }

    public boolean isRemote() {
        return ProcessUtil.isRemote(context);
    }

    /**
     * Reports the crash and archives pending checkpoints, then passes the exception on to the previous handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.e(TAG, "uncaughtException", throwable);
        try {
            // A null type is passed for crash reports.
            log.reportCrash(context, null, thread, throwable);

            // archive pending checkpoints
            CheckpointService.archivePendingCheckpoints(context);

        } catch (Throwable t) {
            Logger.e(TAG, "Exception reporting exception: ", t);
        } finally {
            // In finally, so the chained handler always receives the exception even when reporting
            // or archiving throws.
            previous.uncaughtException(thread, throwable);
        }
    }
}
