/*
 * Abstract unchecked base for these command-line errors, pairing each exception with the
 * CltExitCode given at construction and exposed through getExitCode. Subclasses choose one of
 * three constructors that mirror RuntimeException's message, cause and message-plus-cause forms.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public abstract class CltException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final CltExitCode exitCode;

	public CltException(CltExitCode exitCode, String message) {
		super(message);
		this.exitCode = exitCode;
	}
	
	public CltException(CltExitCode exitCode, Throwable cause) {
		super(cause);
		this.exitCode = exitCode;
	}
	
	public CltException(CltExitCode exitCode, String message, Throwable cause) {
		super(message, cause);
		this.exitCode = exitCode;
	}
	
	public CltExitCode getExitCode() {
		return exitCode;
	}
}
