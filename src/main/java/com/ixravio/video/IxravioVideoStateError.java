package com.ixravio.video;

/**
 * An error associated with IxravioVideo state management.
 */
public class IxravioVideoStateError extends Error {
    /**
     * Public constructor.
     *
     * @param message Error message.
     */
    public IxravioVideoStateError(String message) {
        // Being an Error, this passes through catch (Exception) blocks.
        super(message);
    }
}
