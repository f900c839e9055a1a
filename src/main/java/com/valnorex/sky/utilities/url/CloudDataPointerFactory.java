package com.valnorex.sky.utilities.url;

import com.valnorex.sky.clt.base.CltUrlScheme;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates {@link CloudDataPointer} instances from URLs
 */
public final class CloudDataPointerFactory
{
  private static final String SCHEME_SEPARATOR = "://";

  private CloudDataPointerFactory() {}

  /**
   * Parses a s3, http or https URL
   * @param url the URL
   * @return a {@link S3DataPointer} for a s3 URL, a {@link HttpDataPointer} for a http(s) URL
   * @throws IllegalArgumentException if the URL is malformed or has another scheme
   */
  public static CloudDataPointer parse(final String url)
  {
    final int schemeEnd = (url == null) ? -1 : url.indexOf(SCHEME_SEPARATOR);
    final CltUrlScheme scheme = (schemeEnd < 0) ? null : CltUrlScheme.fromString(url.substring(0, schemeEnd));
    if (scheme == null)
    {
      throw new IllegalArgumentException("Unsupported URL: " + url);
    }
    if (scheme == CltUrlScheme.S3_SCHEME)
    {
      final String path = url.substring(schemeEnd + SCHEME_SEPARATOR.length());
      final int keyStart = path.indexOf('/');
      final String bucket = (keyStart < 0) ? path : path.substring(0, keyStart);
      final String key = (keyStart < 0) ? "" : path.substring(keyStart + 1);
      return new S3DataPointer(url, bucket.isEmpty() ? null : bucket, key.isEmpty() ? null : key);
    }
    try
    {
      new URL(url);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException("Malformed URL: " + url, e);
    }
    return new HttpDataPointer(url);
  }

  /**
   * @param url a http(s) URL, e.g. a presigned S3 URL
   * @return the pointer to it
   */
  public static CloudDataPointer create(final URL url)
  {
    return parse(url.toString());
  }
}
