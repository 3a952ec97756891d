package com.ixravio.ion.util;

/**
 * Thrown by Validate when an invariant is broken.
 */
public class ValidateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ValidateException(String message) {
        super(message);
    }
}
