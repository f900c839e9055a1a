/*
 * Runtime error whose exit code, message and cause are all supplied by the caller.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public class CltCompatibilityException extends CltException {
	public CltCompatibilityException(CltExitCode exitCode, String message,
			Throwable cause) {
		super(exitCode,message,cause);
	}
}
