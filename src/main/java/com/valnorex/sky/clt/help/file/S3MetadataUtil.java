/*
 * Fetches S3 object metadata for a list of file URLs and appends the results in input order. Each
 * file is looked up through a per-region client from S3ClientCache for that file's bucket. Bucket
 * lookup errors become CltIOException, and S3 errors on the object go to S3Util.handleS3Exception.
 */
package com.valnorex.sky.clt.help.file;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.errors.CltException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public final class S3MetadataUtil {

  private final S3ClientCache s3ClientCache;

  public S3MetadataUtil(S3ClientCache s3ClientCache) {
    this.s3ClientCache = s3ClientCache;
    // The field is assigned before the assertion, but a null cache still fails construction with
    // IllegalArgumentException.
    Assert.notNull(s3ClientCache, "S3 client cache not specified");
  }

  public List<ObjectMetadata> getMetadata(List<String> files) {
    ArrayList<ObjectMetadata> result = new ArrayList<>();
    for (String file : files) {
      // The cast requires each entry to parse to an S3 pointer; any other kind fails with
      // ClassCastException outside the try blocks.
      S3DataPointer s3DataPointer = (S3DataPointer) CloudDataPointerFactory.parse(file);
      try {
        try {
          final AmazonS3 s3Client = s3ClientCache.getS3UrlSignerClient(s3DataPointer.getBucket());
          ObjectMetadata metadata = s3Client
            .getObjectMetadata(s3DataPointer.getBucket(), s3DataPointer.getKey());
          result.add(metadata);
        } catch (CltException ex) {
          throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Failed to lookup S3 bucket for file: " + file, ex);
        }
      } catch (AmazonS3Exception e) {
        // Only AmazonS3Exception reaches this outer catch; if handleS3Exception returns normally,
        // the file adds no entry and the loop moves on.
        S3Util.handleS3Exception(e, s3DataPointer);
      }
    }
    return result;
  }
}
