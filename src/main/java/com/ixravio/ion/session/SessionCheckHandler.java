package com.ixravio.ion.session;

/**
 * Handler for a request to validate a user's current active session.
 */
public interface SessionCheckHandler {

    /**
     * Triggered if the session check fails.
     *
     * @return True if the session check failure should invalidate the session.
     */
    boolean onFailure();

    /**
     * Triggered if the session check executed successfully.
     *
     * @param status Status of the user.
     */
    void onSuccess(Status status);

    /**
     * Status of a user's session.
     */
    enum Status {
        locked,
        unlocked,
        logged_off,
        invalid_session,
        terminated_session,
        unknown_error
    }
}
