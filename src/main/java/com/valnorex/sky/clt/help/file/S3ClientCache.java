/*
 * Builds and reuses Amazon S3 clients. One client for the service region is created lazily and
 * used to ask where buckets live. One further client per bucket region is kept in a concurrent
 * map. getS3UrlSignerClient first resolves a bucket's region through the service-region client and
 * then returns the matching per-region client, so default-chain credentials are rejected before
 * any client is built. Region lookup failures become S3BucketException and are rethrown as
 * CltInvalidArgumentsException.
 */
package com.valnorex.sky.clt.help.file;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.valnorex.sky.clt.base.CltServiceRegionProvider;
import com.valnorex.sky.clt.errors.CltConfigurationException;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.Assert;

public class S3ClientCache {
  private final Map<String, AmazonS3> regionToClientCache = new ConcurrentHashMap<>();
  private final AWSCredentialsProvider credentialsProvider;
  private final CltServiceRegionProvider regionProvider;
  /**
   * Null until getServiceRegionClient first builds it; reused afterwards.
   */
  private AmazonS3 serviceRegionClient;

  public S3ClientCache(AWSCredentialsProvider awsCredentials, CltServiceRegionProvider regionProvider) {
    Assert.notNull(awsCredentials, "AWS credentials not specified");
    Assert.notNull(regionProvider, "Region provider not specified");
    this.credentialsProvider = awsCredentials;
    this.regionProvider = regionProvider;
  }

  private AmazonS3 getServiceRegionClient() {
    if (serviceRegionClient == null) {
      // The credential check runs only while the client is null; a rejected provider leaves it
      // null, so every later call throws again.
      validateAwsCredentials();
      serviceRegionClient = AmazonS3ClientBuilder.standard()
        .withCredentials(credentialsProvider)
        .withRegion(regionProvider.getServiceRegion())
        .enableForceGlobalBucketAccess()
        .withPathStyleAccessEnabled(false)
        .build();
    }
    return serviceRegionClient;
  }

  private void validateAwsCredentials() {
    // Only the default provider chain type is refused, with a message pointing to 'gce config
    // aws'; any other provider is accepted unchecked.
    if (credentialsProvider instanceof DefaultAWSCredentialsProviderChain) {
      throw new CltConfigurationException("AWS credentials required for S3 access (run 'gce config aws' to configure)");
    }
  }

  public AmazonS3 getS3UrlSignerClient(String bucket) {
    String region = getBucketRegion(bucket);
    // Keyed by region name, so buckets in the same region share one client: two eu-west-1 buckets
    // build it once. These clients do not force global bucket access.
    return regionToClientCache.computeIfAbsent(region, k -> AmazonS3ClientBuilder.standard()
      .withCredentials(credentialsProvider)
      .withRegion(region)
      .withPathStyleAccessEnabled(false)
      .build());
  }

  public AmazonS3 getS3Client() {
    return getServiceRegionClient();
  }

  public String getBucketRegion(String bucket) {
    // A null or blank bucket fails this Spring assertion with IllegalArgumentException before any
    // request is made.
    Assert.hasText(bucket, "Bucket not specified");
    try {
      return requestBucketRegion(bucket);
    } catch (S3BucketException e) {
      throw new CltInvalidArgumentsException(e.getMessage(), e);
    }
  }

  private String requestBucketRegion(String bucket) throws S3BucketException {
    Assert.hasText(bucket, "Bucket not specified");
    try {
      // The returned location is normalised by parseAWSRegion, so legacy short names and full
      // names lead to the same cache key.
      return parseAWSRegion(getServiceRegionClient().getBucketLocation(bucket));
    } catch (AmazonServiceException e) {
      int code = e.getStatusCode();
      // 404 and 403 get bucket-specific messages; any other status reports the request ID and
      // code, e.g. a 500 yields '... returned HTTP status code: 500'.
      if (code == 404)
        throw new S3BucketException(bucket, String.format("Amazon S3 bucket (%s) does not exist", bucket), e);
      if (code == 403) {
        throw new S3BucketException(bucket, String.format("Access denied determining the region of S3 bucket: %s", bucket), e);
      }
      throw new S3BucketException(bucket, String.format("Amazon S3 bucket (%s) region request (ID:%s) returned HTTP status code: %d",
        bucket, e.getRequestId(), code), e);
    } catch (SdkClientException e) {
      // An unresolvable host is reported as a nonexistent bucket; any other client failure
      // propagates unchanged.
      if (e.getCause() instanceof UnknownHostException)
        throw new S3BucketException(bucket, String.format("Amazon S3 bucket (%s) does not exist", bucket), e);
      throw e;
    }
  }

  private String parseAWSRegion(String region) {
    // Case-insensitive: 'us' or 'US' becomes us-east-1 and 'eu' becomes eu-west-1; any other
    // value, including null, is returned as is.
    if ("us".equalsIgnoreCase(region)) {
      return Regions.US_EAST_1.getName();
    }
    if ("eu".equalsIgnoreCase(region)) {
      return Regions.EU_WEST_1.getName();
    }
    return region;
  }

}
