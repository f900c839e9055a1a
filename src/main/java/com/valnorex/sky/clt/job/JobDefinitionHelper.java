package com.valnorex.sky.clt.job;

import com.valnorex.sky.clt.conf.ConfigureGroup.GceServiceConfigurationCommand;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.clt.errors.CltJobManagerException;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.clt.help.file.S3UrlParser;
import com.valnorex.sky.clt.help.file.SignedS3UrlGenerator;
import com.valnorex.sky.clt.help.file.SignedS3UrlGeneratorParams;
import com.valnorex.sky.job.manager.api.model.BatchJobDefinitionSubmitRequest;
import com.valnorex.sky.job.manager.api.model.BatchJobSubmitRequest;
import com.valnorex.sky.job.manager.api.model.BatchSubmitRequest;
import com.valnorex.sky.job.manager.api.model.S3BucketAndKey;
import com.valnorex.sky.job.manager.restclient.JobDefinitionBuilder;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerUnauthorizedException;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.HttpDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper functions for job definition
 *
 */
public final class JobDefinitionHelper {

  public static final Logger LOGGER = LoggerFactory.getLogger(JobDefinitionHelper.class);

  /**
   * The workflow file extension
   */
  private static final String WORKFLOW_FILE_EXTENSION = "cpw";

  /**
   * The URL parser
   */
  private final S3UrlParser s3Urlparser;

  /**
   * The URL signer
   */
  private final SignedS3UrlGenerator generator;

  /**
   * True if CLI is configured to sign S3 uris. If false, CLI requires caller to pass signed uris.
   */
  private final boolean signingAllowedByClient;
  
  /**
   * True if GCE is configured to only accept non public (signed) uris. False otherwise
   */
  private final boolean signingRequiredByGce;
  
  /**
   * The signing TTL duration
   */
  private final Duration signTtl;

  /**
   * The job manager Client
   */
  private final JobManagerClient jobManagerClient;

  /**
   * <p>
   * Creates a new instance with the specified S3 client cache, URL parser, signing settings and job manager client
   * </p>
   * 
   * @param s3ClientCache
   *          is the S3 client cache used to type created instance
   * @param s3Urlparser
   *          is the S3 URL parser used to typed instance
   * @param signingAllowedByClient
   *          if true: CLI is configured to sign S3 uris. If false, then CLI requires caller to pass signed uris.
   * @param signingRequiredByGce
   *          if true: GCE is configured to only accept non public (signed) uris. False otherwise.
   * @param signTtl
   *          the signing TTL duration
   * @param jmc
   *          JobmanagerClient
   */
  public JobDefinitionHelper(S3ClientCache s3ClientCache, S3UrlParser s3Urlparser, boolean signingAllowedByClient,
      boolean signingRequiredByGce, Duration signTtl, JobManagerClient jmc) {

    this.signingAllowedByClient = signingAllowedByClient;
    this.signingRequiredByGce = signingRequiredByGce;
    this.signTtl = signTtl;
    this.s3Urlparser = s3Urlparser;
    this.generator = new SignedS3UrlGenerator(s3ClientCache);
    this.jobManagerClient = jmc;
  }

  /**
   * @see #formatDestinationUrl(String)
   * @see #ensureSignedUri(String)
   * @see #setCltArguments(JobDefinitionBuilder, List, String)
   */
  public JobDefinitionBuilder applyRunWorkflow(JobDefinitionBuilder builder,
      List<String> clcCltArguments, String destinationRootUrl, String workflowUrl, String dataRegionConstraint)
          throws UnsupportedEncodingException {

    // All checks of the workflow and destination run before the builder is touched, so invalid
    // input leaves the builder unchanged.
    checkInputWorkflowUrl(workflowUrl, dataRegionConstraint);

    CloudDataPointer correctedDestinationUrl = formatDestinationUrl(destinationRootUrl);
    checkOutputUrl(correctedDestinationUrl.toString(), dataRegionConstraint);

    // UnsupportedEncodingException is an IOException, so it is also turned into an
    // invalid-arguments error here.
    try {
      builder.setWorkflowUrl(ensureSignedUri(workflowUrl));
      builder.setDestinationUrl(correctedDestinationUrl);
      setCltArguments(builder, clcCltArguments, dataRegionConstraint);
    }
    catch (IOException e) {
      throw new CltInvalidArgumentsException("Failed to access local drive", e);
    }

    return builder;
  }

  /**
   * @see #formatDestinationUrl(String)
   * @see #ensureSignedUri(String)
   */
  public void applySubmitBatch(BatchSubmitRequest submitRequest, String dataRegionConstraint)
      throws UnsupportedEncodingException {

    // The normalized destination is written back into the request, which is changed in place.
    CloudDataPointer correctedDestinationUrl = formatDestinationUrl(submitRequest.getDestinationUrl());
    checkOutputUrl(correctedDestinationUrl.toString(), dataRegionConstraint);
    submitRequest.setDestinationUrl(correctedDestinationUrl.toString());

    // ... batch jobs with the same resources are very likely to share same inputs
    Map<String, CloudDataPointer> urlCache = new HashMap<>();

    for (BatchJobSubmitRequest job : submitRequest.getJobs().values()) {
      BatchJobDefinitionSubmitRequest definition = job.getJobDefinition();

      String workflowUrl = definition.getWorkflowUrl();
      CloudDataPointer uri;

      // Only the first occurrence of a workflow URL is validated and signed; later jobs reuse that
      // result without being checked again.
      if (urlCache.containsKey(workflowUrl)) {
        uri = urlCache.get(workflowUrl);
      }
      else {
        checkInputWorkflowUrl(workflowUrl, dataRegionConstraint);
        uri = ensureSignedUri(workflowUrl);
        urlCache.put(workflowUrl, uri);
      }

      definition.setWorkflowUrl(uri.toString());

      for (List<String> parameterList : definition.getParameters().values()) {
        // Parameter lists are rewritten in place, which requires the lists to support replaceAll.
        parameterList.replaceAll((e) -> applyToParameter(e, dataRegionConstraint, urlCache));
      }
    }
  }

  /**
   * Applies URL transformation when parameter refers to URL
   * 
   * @param parameter
   *          is the parameter to apply to
   * @param dataRegionConstraint
   *          the region
   * @param urlCache
   *          is the URL cache
   * @return the modified parameter
   * @see #ensureSignedUri(String)
   */
  private String applyToParameter(final String parameter, final String dataRegionConstraint,
      final Map<String, CloudDataPointer> urlCache) {

    String modifiedParameter = parameter;

    // A cache hit skips validation and signing. A cached null pointer yields a null parameter.
    if (urlCache.containsKey(parameter)) {
      CloudDataPointer cloudDataPointer = urlCache.get(parameter);
      modifiedParameter = (cloudDataPointer != null) ? cloudDataPointer.toString() : null;
    }
    else if (s3Urlparser.isSupportedUri(parameter)) {

      checkUriFormat(parameter);
      checkUriAgainstRegion(parameter, dataRegionConstraint);

      // A trailing "/" marks a folder reference. It is validated but returned unsigned.
      if (parameter.endsWith("/")) { // folder reference, no need for signing
        modifiedParameter = parameter;
      }
      else {
        modifiedParameter = ensureSignedUri(parameter).toString();
      }

      // What is cached is the final string, signed or not, parsed back into a pointer.
      urlCache.put(parameter, CloudDataPointerFactory.parse(modifiedParameter));
    }

    return modifiedParameter;
  }

  /**
   * checks the destination format and content
   * <p>
   * If destination URL refers to folder, this method postfixes it with '/'.
   * </p>
   * 
   * @param destinationUrl
   *          is the URL to check
   * @return a corrected destination URL
   */
  private CloudDataPointer formatDestinationUrl(String destinationUrl) {

    // A null, unparseable or unrecognised destination is reported as invalid arguments.
    if (destinationUrl == null) {
      throw new CltInvalidArgumentsException("Destination is missing");
    }

    try {
      CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(destinationUrl);

      if (cloudDataPointer == null) {
        throw new CltInvalidArgumentsException("Destination (" + destinationUrl + ") is invalid");
      }
      else if (cloudDataPointer.endsWith("/")) {
        return cloudDataPointer;
      }
      else {
        // treat the destination as a folder
        return cloudDataPointer.append("/");
      }

    }
    catch (IllegalArgumentException e1) {
      throw new CltInvalidArgumentsException("Destination (" + destinationUrl + ") is invalid", e1);
    }
  }

  /**
   * check the output URL
   * 
   * @param outputRootUrl
   *          is the URL to check
   * @param region
   *          the region
   */
  void checkOutputUrl(String outputRootUrl, String region) {

    S3DataPointer s3DataPointer;

    try {
      CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(outputRootUrl);
      // The cast makes any non-S3 destination, such as an HTTPS URL, fail with a "must be a S3
      // URL" error.
      s3DataPointer = (S3DataPointer) cloudDataPointer;
    }
    catch (IllegalArgumentException | ClassCastException e) {
      throw new CltInvalidArgumentsException("Destination (" + outputRootUrl + ") must be a S3 URL", e);
    }

    if (s3DataPointer.getBucket() == null) {
      throw new CltInvalidArgumentsException("S3 URL (" + outputRootUrl + ") is missing a bucket name");
    }

    checkUriAgainstRegion(outputRootUrl, region);
  }

  /**
   * validate the input workflow
   * 
   * @param workflowUrl
   *          is the URL to check
   * @param region
   *          the region
   */
  private void checkInputWorkflowUrl(String workflowUrl, String region) {

    // Order of checks: supported URI, bucket and key present, file extension, then region.
    if (!s3Urlparser.isSupportedUri(workflowUrl)) {
      throw new CltInvalidArgumentsException("Workflow parameter must be a valid URL");
    }

    checkUriFormat(workflowUrl);
    checkWorkflowFileExtension(workflowUrl);
    checkUriAgainstRegion(workflowUrl, region);
  }

  /**
   * Check the file extension when the workflow is an S3 URL
   * 
   * @param workflowUrl
   *          is the workflow URL to check
   */
  private void checkWorkflowFileExtension(String workflowUrl) {

    try {
      URI uri = new URI(workflowUrl);
      if (((uri.getScheme()!=null) && "s3".equalsIgnoreCase(uri.getScheme()))) {
        String fileExtension = FilenameUtils.getExtension(workflowUrl);
        if (!WORKFLOW_FILE_EXTENSION.equals(fileExtension)) {
          throw new CltInvalidArgumentsException(
              "Workflow must be a ." + WORKFLOW_FILE_EXTENSION + " file. File Extension found: " + fileExtension);
        }
      }
    }
    catch (URISyntaxException e) {
      throw new CltInvalidArgumentsException("Workflow parameter must be a valid URL. ", e);
    }
  }

  /**
   * Normalize URL when it is S3 URL
   * 
   * <p>
   * Convert URL from s3:// to http://s3.amazonaws.com when it is accessible.
   * </p>
   * 
   * @param uri
   *          is the URI (in string form) to check
   * 
   * @return the modified URI
   */
  CloudDataPointer ensureSignedUri(String uri) {

    CloudDataPointer cloudDataPointer;
    
    try {
      cloudDataPointer = CloudDataPointerFactory.parse(uri);
    } catch (IllegalArgumentException e) {
      throw new CltInvalidArgumentsException("Only HTTPS or S3 URLs are supported (" + uri + ")", e);
    }

    if (cloudDataPointer instanceof S3DataPointer) {
      S3DataPointer s3DataPointer = (S3DataPointer)cloudDataPointer;
      S3BucketAndKey bucketAndKey = new S3BucketAndKey();
      bucketAndKey.setBucket(s3DataPointer.getBucket());
      bucketAndKey.setKey(s3DataPointer.getKey());
      try {
        // Signing rules. If signing is required but not allowed locally, this fails. If it is
        // allowed, the URL is signed when signing is required or the job manager reports the
        // object as accessible. Otherwise the S3 URL is returned unsigned. The accessibility call
        // is made only when signing is allowed but not required.
        if (!signingAllowedByClient && signingRequiredByGce) {
          throw new CltInvalidArgumentsException(
                "GCE is configured to only accept signed s3 URIs. Local client configuration does not allow autosigning");
        }
        else if (signingAllowedByClient 
              && (signingRequiredByGce || jobManagerClient.isS3UriAccessible(bucketAndKey))) {
          
          SignedS3UrlGeneratorParams params =
              new SignedS3UrlGeneratorParams(s3DataPointer.getKey(), s3DataPointer.getBucket());
  
          // The signed URL expires after the configured TTL.
          params.setExpirationTime(signTtl);
          LOGGER.debug("Creates a signed url for {} using parameters {}", uri, params);
  
          return generator.generateSignedURL(params, false);
        }
      }
      catch (JobManagerUnauthorizedException exception) {
        throw new CltJobManagerException("Access denied.", exception);
      }
      catch (JobManagerClientException exception) {
        throw new CltJobManagerException("Could not determine availability of S3 resources.", exception);
      }
    }
    else if (cloudDataPointer instanceof HttpDataPointer) {
      // HTTP(S) pointers are never signed and are returned as parsed.
      return cloudDataPointer;
    }
    else {
      throw new CltInvalidArgumentsException("Only HTTPS or S3 URLs are supported (" + uri + ")");
    }

    return cloudDataPointer;
  }

  /**
   * Strips leading dash(es) from parameter value, if present.
   * 
   * @param value
   *          pointer to the value in the argument
   * @return a normalized parameter name
   */
  static String normalizeParameterName(String value) {
    // Only one prefix is removed: "--ttl" gives "ttl", "-x" gives "x", and "---a" gives "-a".
    if (value.startsWith("--")) {
      return value.substring(2);
    }
    else if (value.startsWith("-")) {
      return value.substring(1);
    }
    else {
      return value;
    }
  }

  /**
   * Checks if the argument is just the name of an argument. Negative numbers are questionable.
   * 
   * @param value
   *          the argument to check
   * @return true if the argument is a parameter name
   */
  static boolean isParameterName(String value) {
    // Any leading dash counts, so "-5" is read as a parameter named "5".
    return value.startsWith("-");
  }

  /**
   * Adds the command line tool (CLT) arguments from the clc's arguments to the builder
   * 
   * @param builder
   *          the job definition builder
   * @param clcCltArguments
   *          the clc CLT arguments
   * @param region
   *          the region for any URI parameter
   */
  void setCltArguments(JobDefinitionBuilder builder, final List<String> clcCltArguments, final String region)
      throws UnsupportedEncodingException {

    // The key stays in effect until the next name, so "-in a b" adds both a and b under "in". A
    // name directly followed by another name adds nothing.
    String key = null;

    // ... batch jobs with the same resources are very likely to share same inputs
    HashMap<String, CloudDataPointer> urlCache = new HashMap<String, CloudDataPointer>();

    for (String argument : clcCltArguments) {
      if (isParameterName(argument)) {
        key = normalizeParameterName(argument);
      }
      else {
        // Values that come before the first name are still validated and signed, but they are then
        // dropped.
        String modifiedArgument = applyToParameter(argument, region, urlCache);

        if (key != null) {
          builder.addParameter(key, modifiedArgument);
        }
      }
    }
  }

  /**
   * Checks if a supplied URI is properly formatted
   * 
   * @throws IllegalArgumentException
   *           if uri == null
   * 
   * @param uri
   *          the uri
   * 
   * @return the parsed URI
   */
  CloudDataPointer checkUriFormat(final String uri) throws CltInvalidArgumentsException {

    // A null URI raises IllegalArgumentException rather than the CLT's invalid-arguments error.
    if (uri == null) {
      throw new IllegalArgumentException("URI not allowed to be null");
    }

    CloudDataPointer cloudDataPointer;
    
    try {
      cloudDataPointer = CloudDataPointerFactory.parse(uri);
    } catch (IllegalArgumentException e) {
      throw new CltInvalidArgumentsException("S3 URL (" + uri + ") invalid", e);
    }

    // Only S3 pointers are checked for bucket and key; other kinds are returned without further
    // checks.
    if (cloudDataPointer instanceof S3DataPointer) {
      S3DataPointer s3DataPointer = (S3DataPointer)cloudDataPointer;
      
      String bucketName = s3DataPointer.getBucket();
  
      if (bucketName == null) {
        throw new CltInvalidArgumentsException("S3 URL (" + uri + ") is missing a bucket name");
      }
  
      String keyName = s3DataPointer.getKey();
  
      if (keyName == null) {
        throw new CltInvalidArgumentsException("S3 URL (" + uri + ") is missing a key name");
      }
    }
    
    return cloudDataPointer;
  }

  /**
   * Checks a URI against a specific region
   * 
   * @param uri
   *          the uri to test
   * @param region
   *          the region
   * 
   * @throws CltInvalidArgumentsException
   *           if uri's region doesn't mach region
   */
  void checkUriAgainstRegion(String uri, String region) throws CltInvalidArgumentsException {

    // A null URI passes, and the any-region setting skips the check entirely. The region itself
    // must not be null.
    if (uri != null) {
      if (!region.equals(GceServiceConfigurationCommand.ANY_REGION_CONSTRAINT_CLT_PARAMETER)) {
        
        final CloudDataPointer cloudDataPointer;
        try {
          cloudDataPointer = CloudDataPointerFactory.parse(uri);
        } catch (IllegalArgumentException e) {
          throw new CltInvalidArgumentsException(String.format("Cloud not parse S3 URL (%s)", uri), e);
        }
        
        if (!s3Urlparser.doesUriBelongToRegion(cloudDataPointer, region)) {
          throw new CltInvalidArgumentsException(
              String.format("S3 URL (%s) does not belong to configured region (%s)", uri, region));
        } 
      }
    }

  }

}
