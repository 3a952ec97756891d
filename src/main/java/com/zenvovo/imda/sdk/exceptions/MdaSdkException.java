package com.zenvovo.imda.sdk.exceptions;

/**
 * Thrown to SDK clients when a call to the MDA service cannot be made or fails.
 */
public class MdaSdkException extends Exception {
    public MdaSdkException(String message) {
        super(message);
    }

    public MdaSdkException(Throwable cause) {
        super(cause);
    }
}
