package com.ixravio.ion.operations;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;

/**
 * Sends the operations data (checkpoint batches and error reports) to the server that collects
 * them. The session is given as "&lt;baseUrl&gt;;&lt;sessionId&gt;" (ReportingService.SESSION_EXTRA), or
 * null for the application's current one.
 */
public interface ServerTransmitter {
    /**
     * @param checkpoints JSON array of checkpoints as CheckpointLogger builds them
     */
    void sendCheckpoints(Context context, String session, String checkpoints, CernResponseListener<CernResponse<String>> listener);

    /**
     * @param report JSON of one report as RemoteErrorLog builds it
     */
    void sendReport(Context context, String session, String report, CernResponseListener<CernResponse<String>> listener);
}
