/*
 * Runtime error whose constructors both fix the exit code to EXECUTION_ERROR, taking a message and
 * optionally the underlying cause.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public class CltInvalidRequestException extends CltException {

  public CltInvalidRequestException(String message) {
    super(CltExitCode.EXECUTION_ERROR, message);
  }

  public CltInvalidRequestException(String message, Throwable cause) {
    super(CltExitCode.EXECUTION_ERROR, message, cause);
  }
}
