/*
 * Fetches job output from S3 through a shared client cache and hands it back to the command-line
 * tool. getResultFromResource downloads the object at the job's result URL and parses its JSON
 * into a WorkflowExecutorResult. getResultFileAsString turns a FileReference's URL into a bucket
 * and key, can require the stored ETag to match, enforces a size cap and returns the body as text.
 * S3, JSON and stream failures are rethrown as the tool's own exceptions with exit codes.
 */
package com.valnorex.sky.clt.job;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.amazonaws.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.errors.CltCompatibilityException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.clt.errors.CltInvalidRequestException;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.job.manager.api.model.FileReference;
import com.valnorex.sky.job.manager.api.model.WorkflowExecutorResult;
import com.valnorex.sky.job.manager.restclient.JobResource;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;

final public class ResultHelper {
	/*
	 * Default upper limit for the size of a result file, in bytes (1 MiB).
	 */
	public static final long DEFAULT_MAX_RESULTFILE_SIZE = 1048576;

	private final S3ClientCache clientCache;

	public ResultHelper(S3ClientCache clientCache) {
		this.clientCache = clientCache;
	}

	/**
	 * Null or empty input, a URL the factory rejects with IllegalArgumentException, and any
	 * pointer that is not S3 all end as CltIOException with the internal error code.
	 */
	private S3DataPointer getS3URI(String url) {
		if (StringUtils.isNullOrEmpty(url)) {
			throw new CltIOException(CltExitCode.INTERNAL_EXCEPTION_ERROR, "Not a valid S3 URL: null or empty",  null);
		}

		try {
			CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(url);

			if (cloudDataPointer instanceof S3DataPointer) {
				return (S3DataPointer) cloudDataPointer;
			} else {
				throw new CltIOException(CltExitCode.INTERNAL_EXCEPTION_ERROR, "Not a valid S3 URL: " + url,  null);
			}			
		} catch (IllegalArgumentException e) {
			throw new CltIOException(CltExitCode.INTERNAL_EXCEPTION_ERROR, "Not a valid S3 URL: " + url,  e);
		}
	}

	public WorkflowExecutorResult getResultFromResource(JobResource jobResource) {
		S3DataPointer resultLocation = (S3DataPointer) jobResource.getResultUrl();

		// The try-with-resources closes the S3Object, which releases its underlying HTTP
		// connection.
		try (S3Object object = clientCache.getS3Client().getObject(resultLocation.getBucket(), resultLocation.getKey())) {
			ObjectMapper om = new ObjectMapper();
			return om.readValue(object.getObjectContent(), WorkflowExecutorResult.class);
		} catch (JsonProcessingException e) {
			throw new CltCompatibilityException(CltExitCode.INTERNAL_EXCEPTION_ERROR, "Unable to read job result", e);
		} catch (IOException e) {
			throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Failed to retrieve job result", e);
		}
	}

	public String getResultFileAsString(FileReference file, long maxSize) {
		S3DataPointer location = getS3URI(file.getUrl());

		GetObjectRequest request = new GetObjectRequest(location.getBucket(), location.getKey());
		// The ETag check is added only when the reference carries one; without it, the content is
		// returned unchecked.
		if (!StringUtils.isNullOrEmpty(file.getEtag())) {
			request.withMatchingETagConstraint(file.getEtag());
		}

		try (S3Object object = clientCache.getS3Client().getObject(request)) {
			// null: the ETag constraint did not match
			if (object == null) {
				throw new CltInvalidRequestException("Result file failed integrity check: " + file.getUrl());
			}
			final long size = object.getObjectMetadata().getContentLength();

			// The size comes from metadata before the body is read; a maxSize of zero or less
			// disables the cap, while 1048576 rejects a 2000000-byte file.
			if (maxSize > 0 && size > maxSize) {
				throw new CltInvalidRequestException("Result file is too big: " + file.getUrl() + " size is " + size);
			}

			return IOUtils.toString(object.getObjectContent());
		} catch (AmazonS3Exception e) {
			// 412 Precondition Failed: the ETag constraint did not match
			if (e.getStatusCode() == 412) {
				throw new CltInvalidRequestException("Result file failed integrity check: " + file.getUrl(), e);
			}

			// Any other S3 service error is reported as an execution error rather than an
			// integrity failure.
			throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Failed to retrieve result file",  e);
		} catch (IOException e) {
			throw new CltIOException(CltExitCode.EXECUTION_ERROR, "Failed to retrieve result file",  e);
		}
	}

}
