/*
 * Runtime error for configuration failures: both constructors fix the exit code to
 * CONFIGURATION_ERROR, so callers pass only a message and optionally a cause.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public class CltConfigurationException extends CltException {
    private static final long serialVersionUID = 1L;

    public CltConfigurationException(String message) {
        super(CltExitCode.CONFIGURATION_ERROR, message);
    }

    public CltConfigurationException(String message, Throwable e) {
        super(CltExitCode.CONFIGURATION_ERROR, message, e);
    }
}
