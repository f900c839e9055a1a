/*
 * Runtime error with caller-chosen exit code, message and cause; CltVersion and S3MetadataUtil
 * raise it with EXECUTION_ERROR.
 */
package com.valnorex.sky.clt.errors;

import com.valnorex.sky.clt.base.CltExitCode;

public class CltIOException extends CltException {
    public CltIOException(CltExitCode exitCode, String message, Throwable cause) {
        super(exitCode, message, cause);
    }
}
