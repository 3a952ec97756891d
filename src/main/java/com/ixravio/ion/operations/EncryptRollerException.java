/*
 * Checked exception that EncryptFileRoller throws when encrypting, writing or closing its files
 * fails, often wrapping the underlying cause.
 */
package com.ixravio.ion.operations;

public class EncryptRollerException extends Exception {
	
	public static final long serialVersionUID = 1L;

	public EncryptRollerException() {
	}

	public EncryptRollerException(String message) {
		super(message);
	}

	public EncryptRollerException(Throwable throwable) {
		super(throwable);
	}

	public EncryptRollerException(String message, Throwable throwable) {
		super(message, throwable);
	}


}
