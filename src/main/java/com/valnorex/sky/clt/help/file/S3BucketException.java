/*
 * Checked error that records the S3 bucket an operation failed on; S3ClientCache raises it during
 * bucket region lookups and rewraps it as an argument error.
 */
package com.valnorex.sky.clt.help.file;

public class S3BucketException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String bucket;

  public S3BucketException(String bucket, String message) {
    super(message);
    this.bucket = bucket;
  }

  public S3BucketException(String bucket, String message, Throwable e) {
    super(message, e);
    this.bucket = bucket;
  }

  public String getBucket() {
    return bucket;
  }
}
