/*
 * Produces presigned S3 URLs for downloading or uploading one object and wraps each as a
 * CloudDataPointer. The bucket, key, content type and lifetime come from the params. The signing
 * client is fetched per bucket from the shared cache only after the request is fully configured.
 */
package com.valnorex.sky.clt.help.file;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.util.Date;

import org.springframework.util.Assert;

/**
 * Part of the command line tool set of utilities class for signing S3 URIs
 */
public class SignedS3UrlGenerator {
  private final S3ClientCache s3ClientCache;
 
  public SignedS3UrlGenerator(S3ClientCache s3ClientCache) {
    // A null cache makes Spring's Assert throw IllegalArgumentException, so a generator is never
    // built without one.
    Assert.notNull(s3ClientCache, "S3 client cache not specified");
    this.s3ClientCache = s3ClientCache;
  }
  
  public CloudDataPointer generateSignedURL(SignedS3UrlGeneratorParams params, boolean isPutRequest) {
    // This check runs only with JVM assertions enabled; otherwise null params fail with a
    // NullPointerException when the request reads the bucket name.
    assert params != null;

    GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
        params.getBucketName(), params.getKeyName());
    configureRequest(urlRequest, params, isPutRequest);

    AmazonS3 s3Client = s3ClientCache.getS3UrlSignerClient(params.getBucketName());
    
    return CloudDataPointerFactory.create(s3Client.generatePresignedUrl(urlRequest));
  }

  private void configureRequest(GeneratePresignedUrlRequest urlRequest, SignedS3UrlGeneratorParams params, boolean isPutRequest) {
    long millis = System.currentTimeMillis();
    // Expiry is counted from this call, so with the default of 3,600,000 ms a URL made at time T
    // stops working at T plus one hour.
    Date expires = new Date(millis + params.getExpirationTime().toMillis());
    
    if (isPutRequest) {    
      // For uploads the content type goes in as both a header and a request parameter, and an
      // AES256 server-side encryption parameter is added, so all of them become part of what is
      // signed.
      urlRequest.withMethod(HttpMethod.PUT)
                .withExpiration(expires)
                .withContentType(params.getContentType()).addRequestParameter(
                  "Content-Type", params.getContentType());
      urlRequest.addRequestParameter("x-amz-server-side-encryption","AES256");
        
    } else {
      // Downloads set only the method and expiry, so the content type in params plays no part
      // here.
      urlRequest.withMethod(HttpMethod.GET)
                .withExpiration(expires);
    }
  }
}
