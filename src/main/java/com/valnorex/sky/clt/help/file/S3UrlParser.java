/*
 * Classifies and parses cloud storage locations: it checks whether a location lies in a given AWS
 * region, turns a text URL into an S3 pointer and inspects URL schemes. S3 pointers are matched by
 * asking S3ClientCache for the bucket's region, while HTTP URLs have their region read from the
 * host name.
 */
package com.valnorex.sky.clt.help.file;

import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.HttpDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.util.Assert;

public class S3UrlParser {

  private final S3ClientCache s3ClientCache;

  public S3UrlParser(S3ClientCache s3ClientCache) {
    this.s3ClientCache = s3ClientCache;
  }

  public boolean doesUriBelongToRegion(CloudDataPointer uri, String region) {
    Assert.notNull(uri, "URI not specified");
    Assert.hasLength(region, "Region not specified");
    if (uri instanceof S3DataPointer) {
      S3DataPointer s3DataPointer = (S3DataPointer) uri;
      return region.equalsIgnoreCase(s3ClientCache.getBucketRegion(s3DataPointer.getBucket()));
    }
    if (uri instanceof HttpDataPointer) {
      return region.equalsIgnoreCase(extractRegionFromHttpUri(uri.toString()));
    }

    // Pointers that are neither S3 nor HTTP are rejected rather than reported as outside the
    // region.
    throw new CltInvalidArgumentsException("URI (" + uri.toString() + ") specifies an unsupported protocol");
  }

  /**
   * Returns an empty string when the URL cannot be parsed or the host is not an amazonaws.com
   * host, so doesUriBelongToRegion then answers false.
   */
  private String extractRegionFromHttpUri(String uri) {
    String region = "";
    String host = "";
    try {
      URI httpUri = new URI(uri);
      host = httpUri.getHost();
    } catch (URISyntaxException ignored) {
    }

    if (host.endsWith("amazonaws.com")) {
      String[] parts = host.split("\\.");
      if (parts.length > 2) {
        // The label third from the end holds the region: "s3-us-west-2.amazonaws.com" gives
        // "us-west-2", while a bare "s3.amazonaws.com" has no hyphen and falls back to us-east-1.
        String regionPart = parts[parts.length - 3];
        if (regionPart.startsWith("s3")) {
          int index = regionPart.indexOf('-') + 1;
          if (index > 0) {
            region = regionPart.substring(index);
          } else {
            region = "us-east-1";
          }
        } else if (parts.length > 3 && parts[parts.length - 4].equals("s3")) {
          // dot-style regional endpoint: s3.<region>.amazonaws.com
          region = regionPart;
        }
      }
    }
    return region;
  }

  public S3DataPointer createS3Uri(String uri) {
    // A parse failure and a pointer of another type both produce the same invalid-URL error.
    try {
      CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(uri);
      if (!(cloudDataPointer instanceof S3DataPointer)) {
        throw new CltInvalidArgumentsException("S3 URL (" + uri + ") is invalid");
      }
      return (S3DataPointer) cloudDataPointer;
    } catch (IllegalArgumentException e) {
      throw new CltInvalidArgumentsException("S3 URL (" + uri + ") is invalid", e);
    }
  }

  public boolean isSupportedUri(String potentialUrl) {
    String potentialUrlLowerCase = potentialUrl.toLowerCase();
    return potentialUrlLowerCase.startsWith("http://") || potentialUrlLowerCase.startsWith("https://")
        || potentialUrlLowerCase.startsWith("s3://");
  }

  public String getSchemeFromUri(String uri) {
    // scheme is everything before ://
    int schemeEnd = uri.indexOf("://");
    if (schemeEnd > 0) {
      String scheme = uri.substring(0, schemeEnd).toLowerCase();
      if (scheme.chars().allMatch(Character::isLetterOrDigit)) {
        return scheme;
      }
    }
    return "";
  }
}
