package com.ixravio.ion.operations;

import com.ixravio.ion.security.AeonOperationsLogsClient;

/**
 * An extension of {@link CheckpointService} to override the {@link ServerTransmitter}
 *
 */
public class IonAuthnCheckpointService extends CheckpointService {

    @Override
    public ServerTransmitter getTransmitter() {
        return new AeonOperationsLogsClient();
    }
}
