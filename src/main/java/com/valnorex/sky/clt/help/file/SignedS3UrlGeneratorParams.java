/*
 * Holds the bucket, key, content type and lifetime that the URL generator reads when it signs a
 * request. The two-argument constructor fills in text/plain and 60 minutes, and the four-argument
 * one rejects any null. The lifetime is the only value that can change after construction, through
 * its setter.
 */
package com.valnorex.sky.clt.help.file;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.util.Assert;

/**
 * Wrapper class with signer URI parameters
 *
 */
public class SignedS3UrlGeneratorParams {
  
  public static final String DEFAULT_CONTENT_TYPE = "text/plain";
  
  /**
   * TimeUnit gives 60 × 60,000 = 3,600,000 ms, boxed as a Long to match the constructor parameter
   * it is passed to.
   */
  public static final Long DEFAULT_EXPIRATION_TIME = TimeUnit.MINUTES.toMillis(60);
  
  private final String contentType;
  private Duration expirationTime;
  private final String bucketName;
  private final String keyName;
  
  public SignedS3UrlGeneratorParams(String keyName, String bucketName) {
    this(DEFAULT_CONTENT_TYPE, DEFAULT_EXPIRATION_TIME, keyName, bucketName);
  }
  
  /**
   * The lifetime is taken in milliseconds and stored as a Duration, so passing 3,600,000 yields
   * one hour.
   */
  public SignedS3UrlGeneratorParams(String contentType, Long expirationTime, 
      String keyName, String bucketName) {
    Assert.notNull(contentType, "Content type not specified");
    Assert.notNull(expirationTime, "Expiration time not specified");
    Assert.notNull(keyName, "Key name not specified");
    Assert.notNull(bucketName, "Bucket name not specified");
    
    this.contentType = contentType;
    this.expirationTime = Duration.ofMillis(expirationTime);
    this.keyName = keyName;
    this.bucketName = bucketName;
  }
  
  public String getContentType() {
    return contentType;
  }
  
  public Duration getExpirationTime() {
    return expirationTime;
  }
  
  /**
   * The generator reads this value again on each signing call, so a change made before
   * generateSignedURL affects the next URL produced.
   */
  public void setExpirationTime(Duration expirationTime) {
    this.expirationTime = expirationTime;
  }
  
  public String getKeyName() {
    return keyName;
  }
  
  public String getBucketName() {
    return bucketName;
  }

  @Override
  public String toString() {
    // The text includes the bucket and key names along with the content type and lifetime.
    return "SignedS3UrlGeneratorParams [contentType=" + contentType + ", expirationTime=" + expirationTime 
        + ", bucketName=" + bucketName + ", keyName=" + keyName + "]";
  }

}
