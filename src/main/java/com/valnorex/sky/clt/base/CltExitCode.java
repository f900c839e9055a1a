/*
 * Maps each CLT outcome to the integer process exit code that getInt returns.
 */
package com.valnorex.sky.clt.base;

/**
 * Exit codes used by the CLT
 */
public enum CltExitCode
{
  SUCCESS(0),
  ARGUMENT_ERROR(1),
  CONFIGURATION_ERROR(2),
  EXECUTION_ERROR(3),
  TIMEOUT(4),

  /**
   * Internal exceptions use 100, well apart from codes 0 to 4.
   */
  INTERNAL_EXCEPTION_ERROR(100);

  private final int exitcode;

  private CltExitCode(final int exitcode)
  {
    this.exitcode = exitcode;
  }

  public int getInt()
  {
    return this.exitcode;
  }
}
