/*
 * Checked exception that Encryption throws in place of the cryptor's CryptorException, kept as the
 * cause; each constructor forwards to Exception.
 */
package com.ixravio.ion.util;

public class EncryptionException extends Exception {

    public static final long serialVersionUID = 1L;

    public EncryptionException() {
        super();
    }

    public EncryptionException(final String message) {
        super(message);
    }

    public EncryptionException(final Throwable cause) {
        super(cause);
    }

    public EncryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
