package com.valnorex.sky.utilities.url;

/**
 * Points to data in the cloud: an S3 object or folder, or a http(s) resource.
 * {@link #toString()} gives the URL back exactly as it was given.
 */
public abstract class CloudDataPointer
{
  private final String url;

  protected CloudDataPointer(final String url)
  {
    this.url = url;
  }

  /**
   * @param suffix the text to test
   * @return true if the URL ends with the given text
   */
  public boolean endsWith(final String suffix)
  {
    return url.endsWith(suffix);
  }

  /**
   * @param suffix the text to append to the URL
   * @return a new pointer to the URL followed by the given text
   */
  public CloudDataPointer append(final String suffix)
  {
    return CloudDataPointerFactory.parse(url + suffix);
  }

  @Override
  public String toString()
  {
    return url;
  }
}
