/*
 * Copies an S3 object to an output stream in resumable steps, keeping progress in a text cursor
 * that the caller feeds into each next call. streamS3Object decodes the cursor into a byte offset
 * and ETag, fetches from that offset, copies what remains and returns an advanced cursor; S3
 * errors become command-line errors through S3Util.
 */
package com.valnorex.sky.clt.help.file;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class S3StreamClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(S3StreamClient.class);

  private final S3ClientCache s3ClientCache;
  private final String bucket;
  private final String key;
  private final S3DataPointer s3DataPointer;


  public S3StreamClient(S3ClientCache s3ClientCache, CloudDataPointer s3uri) {
    assertLocationNotNull(s3uri);

    // A pointer that is not an S3DataPointer fails here with a ClassCastException.
    S3DataPointer s3DataPointer = (S3DataPointer) s3uri;

    this.bucket = s3DataPointer.getBucket();
    this.key = s3DataPointer.getKey();
    this.s3DataPointer = s3DataPointer;
    this.s3ClientCache = s3ClientCache;
  }

  /**
   * The cursor is the offset, a comma, then the ETag: offset 100 with ETag abc gives "100,abc".
   */
  private String asCursor(long startIndex, String awsEtag) {
    return startIndex + "," + awsEtag;
  }

  /**
   * A null or empty cursor starts at byte 0, and getAwsEtag then gives null.
   */
  private long getCurrentIndex(String cursor) {
    if (cursor == null || cursor.equals("")) {
      return 0;
    }
    return Long.parseLong(cursor.substring(0, cursor.indexOf(",")));
  }

  private String getAwsEtag(String cursor) {
    if (cursor == null || cursor.equals("")) {
      return null;
    }
    return cursor.substring(cursor.indexOf(",") + 1);
  }

  public String streamS3Object(OutputStream out, String cursor) {
    long startIndex = getCurrentIndex(cursor);
    String awsEtag = getAwsEtag(cursor);
    // The object is fetched from startIndex onward, and only if its ETag differs from the
    // cursor's.
    GetObjectRequest request = new GetObjectRequest(bucket, key)
      .withRange(startIndex)
      .withNonmatchingETagConstraint(awsEtag);
    try (S3Object object = getS3Object(request)) {
      // Null comes from getS3Object when the offset is past the end, or from the SDK when the ETag
      // constraint rules the object out; the cursor goes back unchanged.
      if (object == null) {
        return cursor;
      }
      String nextAwsEtag = object.getObjectMetadata().getETag();
      try (InputStream objectContent = object.getObjectContent()) {
        long bytesReadFromObject = IOUtils.copy(objectContent, out);
        // With cursor "100,abc" and 50 bytes copied, the result is "150," plus the object's
        // current ETag.
        return asCursor(startIndex + bytesReadFromObject, nextAwsEtag);
      }
    } catch (AmazonS3Exception e) {
      S3Util.handleS3Exception(e, s3DataPointer);
    } catch (IOException e) {
      throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Amazon S3 Error: " + e.getMessage(), e);
    }
    // handleS3Exception throws on every branch, so this return only meets Java's definite-return
    // rule.
    return null;
  }

  private S3Object getS3Object(GetObjectRequest request) {
    try {
      return s3ClientCache.getS3Client().getObject(request);
    } catch (AmazonS3Exception e) {
      // An InvalidRange error is logged and turned into null so streamS3Object keeps the old
      // cursor; any other S3 error propagates.
      if (e.getErrorCode().equals("InvalidRange")) {
        LOGGER.warn("Invalid Range: {}", e.getMessage());
        return null;
      }
      throw e;
    }
  }

  private void assertLocationNotNull(CloudDataPointer location) {
    Assert.notNull(location, "location must not be null");
  }
}
