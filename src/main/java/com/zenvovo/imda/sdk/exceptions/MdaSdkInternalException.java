package com.zenvovo.imda.sdk.exceptions;

/**
 * Raised inside the SDK when data from the MDA service is malformed; AidlSafeRoutine catches it.
 */
public class MdaSdkInternalException extends Exception {
    public MdaSdkInternalException(String message) {
        super(message);
    }
}
