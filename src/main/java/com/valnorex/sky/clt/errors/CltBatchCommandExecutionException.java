/*
 * Runtime error with an exit code that can also carry a list of identified exceptions from a batch
 * of commands.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.base.Identified;

import java.util.List;

public class CltBatchCommandExecutionException extends CltException {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the list constructor; after either of the other two constructors, getCauses
	 * returns null.
	 */
	private List<Identified<Exception>> causes;
	
	public CltBatchCommandExecutionException(CltExitCode exitCode, String message,
			Throwable cause) {
		super(exitCode, message, cause);
	}
	
	public CltBatchCommandExecutionException(CltExitCode exitCode, String message) {
		super(exitCode, message);
	}
	
	public CltBatchCommandExecutionException(
			CltExitCode exitCode, String message, List<Identified<Exception>> causes) {
		super(exitCode, message);
		this.causes = causes;
	}
	
	public List<Identified<Exception>> getCauses() {
		return causes;
	}
}
