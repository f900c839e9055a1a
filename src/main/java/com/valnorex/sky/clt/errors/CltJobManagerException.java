/*
 * Wraps a job manager client failure as a command-line error with the execution-error exit code,
 * keeping the original cause.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;

public class CltJobManagerException extends CltException {

	public CltJobManagerException(String message,
			JobManagerClientException cause) {
		super(CltExitCode.EXECUTION_ERROR, message, cause);
	}

}
