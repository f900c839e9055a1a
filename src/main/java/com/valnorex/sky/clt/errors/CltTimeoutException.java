/*
 * Batch execution error fixed to the TIMEOUT exit code, with no cause list.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public class CltTimeoutException extends CltBatchCommandExecutionException {

  public CltTimeoutException(String message) {
    super(CltExitCode.TIMEOUT, message);
  }
}
