package com.valnorex.sky.utilities.url;

/**
 * Points to a http or https resource, e.g. a presigned S3 URL
 */
public class HttpDataPointer extends CloudDataPointer
{
  HttpDataPointer(final String url)
  {
    super(url);
  }
}
