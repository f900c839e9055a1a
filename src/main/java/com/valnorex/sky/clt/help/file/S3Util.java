/*
 * Translates an S3 service exception into the tool's own error types, choosing by S3 error code
 * and naming the pointer in the message.
 */
package com.valnorex.sky.clt.help.file;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.valnorex.sky.clt.ClientClt;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.errors.CltConfigurationException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.utilities.url.S3DataPointer;

public final class S3Util {
  private S3Util() {
  }

  /**
   * Every branch throws, so the method never returns normally.
   */
  public static void handleS3Exception(AmazonS3Exception e, S3DataPointer s3uri) {
    // Missing keys or buckets become an execution error, while permission and credential codes
    // become configuration errors that point to the config aws command.
    if (e.getErrorCode().equals("NoSuchKey") || e.getErrorCode().equals("NoSuchBucket")) {
      throw new CltIOException(CltExitCode.EXECUTION_ERROR, "The file (" + s3uri + ") does not exist", e);
    } else if (e.getErrorCode().equals("AccessDenied") || e.getErrorCode().equals("MethodNotAllowed")) {
      throw new CltConfigurationException("Configured AWS credentials does not allow access to the S3 URL (" + s3uri + "). " +
        "Run '" + ClientClt.APP_NAME_SHORT + " config aws' to configure with other credentials.)", e);
    } else if (e.getErrorCode().equals("InvalidAccessKeyId") || e.getErrorCode().equals("SignatureDoesNotMatch")) {
      throw new CltConfigurationException("Configured AWS credentials is invalid. " +
              "Run '" + ClientClt.APP_NAME_SHORT + " config aws' to configure with other credentials.)", e);
    } else if (e.getErrorType() == AmazonServiceException.ErrorType.Client) {
      throw new CltConfigurationException("Amazon S3 Error: " + e.getMessage(), e);
    } else {
      throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Amazon S3 Error: " + e.getMessage(), e);
    }
  }
}
