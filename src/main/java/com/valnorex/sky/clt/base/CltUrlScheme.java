/*
 * Lists the URL schemes the CLT recognises and resolves a scheme string back to its constant.
 */
package com.valnorex.sky.clt.base;

public enum CltUrlScheme {
  S3_SCHEME("s3"),
  HTTP_SCHEME("http"),
  HTTPS_SCHEME("https");

  private final String scheme;

  private CltUrlScheme(final String scheme)
  {
    this.scheme = scheme;
  }


  /**
   * Matching ignores case, so "HTTPS" gives HTTPS_SCHEME; null or unknown input such as "ftp"
   * returns null.
   */
  public static CltUrlScheme fromString(final String value)
  {
    if (value!=null)
    {
      for (final CltUrlScheme enumValue : CltUrlScheme.values())
      {
        if (value.equalsIgnoreCase(enumValue.scheme))
        {
          return enumValue;
        }
      }
    }
    return null;
  }

  public String getScheme()
  {
    return this.scheme;
  }
}
