/*
 * Runtime error whose constructors both fix the exit code to ARGUMENT_ERROR; S3ClientCache wraps
 * failed bucket region lookups in it.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public class CltInvalidArgumentsException extends CltException {
	private static final long serialVersionUID = 1L;

	public CltInvalidArgumentsException(String message) {
		super(CltExitCode.ARGUMENT_ERROR, message);
	}

	public CltInvalidArgumentsException(String message, Throwable e) {
		super(CltExitCode.ARGUMENT_ERROR, message, e);
	}
}
