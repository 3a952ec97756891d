package com.ixravio.ion.security.authentication;

import com.ixravio.ion.security.IonActivity;

/**
 * Handles common responses for authentication events and security state changes.
 */
public interface IonResponseHandler {

    /**
     * Handles a common response for authentication and security state change requests.
     *
     * @param responseCode the last response code that was seen for an authentication event.
     * @param callingActivity the activity that should do context-specific handling if needed.
     * @return true if the action was recognized and the handler took necessary actions.
     */
    boolean handleStatus(int responseCode, IonActivity callingActivity);
}
