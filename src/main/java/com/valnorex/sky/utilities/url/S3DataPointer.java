package com.valnorex.sky.utilities.url;

/**
 * Points to an S3 object or folder: s3://bucket/key
 */
public class S3DataPointer extends CloudDataPointer
{
  private final String bucket;
  private final String key;

  /**
   * Package-private, so pointers of this type are created only within this package.
   */
  S3DataPointer(final String url, final String bucket, final String key)
  {
    super(url);
    this.bucket = bucket;
    this.key = key;
  }

  /**
   * @return the bucket name, null if the URL has none
   */
  public String getBucket()
  {
    return bucket;
  }

  /**
   * @return the key name, null if the URL has none
   */
  public String getKey()
  {
    return key;
  }
}
