/*
 * Message-only subtype of CltConfigurationException, so it exits with CONFIGURATION_ERROR.
 */
package com.valnorex.sky.clt.errors;

public class CltMissingCredentialsException extends CltConfigurationException {
    private static final long serialVersionUID = 1L;

    public CltMissingCredentialsException(String message) {
        super(message);
    }
}
