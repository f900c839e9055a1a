/*
 * Implements the command-line batch commands that submit, validate, show status, show job map and
 * cancel batches through the job manager client. Submit and validate read a JSON batch
 * specification from an S3 URI or a local path, parse it strictly into a BatchSubmitRequest and
 * send it, and submit first runs the request through the URL-signing step. Status, map and cancel
 * take one batch id, either as the argument or, with '-', as the single id read from stdin. Each
 * command wraps its outcome or caught exception in a ValueOrError of Identified items and writes
 * it through the context's output writer before any failure is raised as a
 * CltBatchCommandExecutionException with the EXECUTION_ERROR exit code. The private static helpers
 * at the bottom are shared by all the nested command classes.
 */
package com.valnorex.sky.clt.batch;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.clt.base.CltCommandGroup;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.base.DurationConverter;
import com.valnorex.sky.clt.base.Identified;
import com.valnorex.sky.clt.base.ServiceCommand;
import com.valnorex.sky.clt.base.ValueOrError;
import com.valnorex.sky.clt.context.CltContext;
import com.valnorex.sky.clt.context.CltInputReader;
import com.valnorex.sky.clt.context.CltOutputWriter;
import com.valnorex.sky.clt.errors.CltBatchCommandExecutionException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.clt.errors.CltJobManagerException;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.clt.help.file.S3UrlParser;
import com.valnorex.sky.clt.job.JobDefinitionHelper;
import com.valnorex.sky.job.manager.api.model.Batch;
import com.valnorex.sky.job.manager.api.model.BatchSubmitRequest;
import com.valnorex.sky.job.manager.api.model.ValidationResult;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerValidationException;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.airlift.airline.Arguments;
import io.airlift.airline.Command;
import io.airlift.airline.Option;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.client.RestClientResponseException;

@SuppressWarnings("PMD.TooManyMethods")
public class BatchGroup extends CltCommandGroup {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchGroup.class);


    /**
     * Created lazily on the first getInstance call and reused afterwards; the private constructor
     * leaves getInstance as the only way to obtain an instance.
     */
    private static BatchGroup batchGroup;

    private BatchGroup() {
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public static synchronized BatchGroup getInstance() {
        if (batchGroup == null) {
            batchGroup = new BatchGroup();
        }
        return batchGroup;
    }

    //No complaints flagging fields as Unread (defaults for options)
    @SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "These are not fields, they are options.")
    abstract static class SignedBatchCommand extends ServiceCommand {
        /**
         * Parsed by DurationConverter in maybeSignUrls, in any of the forms listed in the -ttl
         * description.
         */
        private static final String DEFAULT_TTL = "7d";
        private static final boolean DEFAULT_ALLOW_SIGNING = false;

        /**
         * Only one of the two switches is needed: maybeSignUrls ORs this flag with the
         * auto-signing property from the configuration.
         */
        @Option(name = "-allow-signing", description = "Specifies whether it is allowed to auto presign  S3 URLs")
        public boolean allowSigning = DEFAULT_ALLOW_SIGNING;

        @Option(name = "-ttl", description = "Time to live for signed URL.  7, 7s (seconds), 7m (minutes)," +
                " 7h (hours), 7d (days), P2DT3H4M (ISO-8601 duration) default value is " + DEFAULT_TTL)
        public String ttl = DEFAULT_TTL;
    }


    @Command(name = "submit", description = "Submits a new batch to the provided service")
    @Order(1)
    public static class BatchGroupSubmit extends SignedBatchCommand {

        private static final Logger LOGGER = LoggerFactory.getLogger(BatchGroupSubmit.class);

        /**
         * Treated as an S3 location when S3UrlParser reports it as a supported URI, and as a local
         * file path otherwise.
         */
        @Option(name = {"-specification", "-s"}, required = true, description =
                "The file path or S3 URI of the JSON specification of the batch to submit")
        String specificationLocation;

        @Override
        public void run() {
            // The client is fetched and discarded here so that any error from obtaining it is
            // raised before the specification is read from disk or S3.
            checkAWSCredentialsDefined();

            BatchSubmitRequest batchSubmitRequest = loadBatchJson(specificationLocation, getContext().getS3ClientCache());
            // Runs before createBatch, which sends the same request object that was handed to the
            // signing step.
            maybeSignUrls(batchSubmitRequest);

            ValueOrError<Identified<String>, Identified<Exception>> result;
            try {
                Batch batch = getContext().getJobManagerClient().createBatch(batchSubmitRequest);
                result = ValueOrError.value(new Identified<>(batch.getName(), batch.getId(), this.isVerbose()));
            } catch (Exception error) {
                if (error instanceof RestClientResponseException) {
                    RestClientResponseException restException = (RestClientResponseException) error;
                    LOGGER.info("Rethrowing HTTP response exception, http status {} {}, response body {}",
                        restException.getRawStatusCode(), restException.getStatusText(), restException.getResponseBodyAsString());
                } else {
                    LOGGER.error("Batch submit operation failed", error);
                }

                result = ValueOrError.error(new Identified<>(specificationLocation, error, this.isVerbose()));
                // Written here because the throw on the next line skips the normal write after the
                // try block, so the failure still reaches the output before the command exits with
                // EXECUTION_ERROR.
                getContext().getOutputWriter().writeBatchId(result);

                throw new CltBatchCommandExecutionException(CltExitCode.EXECUTION_ERROR, "Could not submit batch", error);
            }
            getContext().getOutputWriter().writeBatchId(result);
        }

        private void maybeSignUrls(BatchSubmitRequest batchSubmitRequest) {
            try {
                JobManagerClient jobManagerClient = getContext().getJobManagerClient();
                // The server's signing policy and the client-side permission are passed separately
                // to JobDefinitionHelper, which receives both flags.
                boolean signingRequiredByGce = jobManagerClient.getSigningPolicy();

                String allowedRegion = getContext().getConfiguration().getDataRegionConstraint();
                // With the default ttl of "7d" this gives a Duration of seven days.
                Duration signTtl = new DurationConverter().apply(ttl);

                S3ClientCache s3ClientCache = getContext().getS3ClientCache();
                S3UrlParser s3Urlparser = new S3UrlParser(s3ClientCache);

                // True when either the -allow-signing flag is set or the configuration allows
                // auto-signing.
                boolean signingAllowedByClient = allowSigning || getContext().getConfiguration().getAllowAutoSigningProperty();

                JobDefinitionHelper helper = new JobDefinitionHelper(s3ClientCache, s3Urlparser,
                    signingAllowedByClient, signingRequiredByGce, signTtl, jobManagerClient);

                helper.applySubmitBatch(batchSubmitRequest, allowedRegion);

            } catch (UnsupportedEncodingException e) {
                throw new CltInvalidArgumentsException("Invalid input encoding", e);
            } catch (JobManagerClientException e) {
                throw new CltJobManagerException(e.getMessage(), e);
            }
        }

        /**
         * Same check as in the submit command; each command class keeps its own copy.
         */
        private void checkAWSCredentialsDefined() {
            getContext().getJobManagerClient();
        }
    }

    @Command(name = "validate", description = "Validates a batch")
    @Order(1)
    public static class BatchGroupValidate extends SignedBatchCommand {

        private static final Logger LOGGER = LoggerFactory.getLogger(BatchGroupValidate.class);

        @Option(name = {"-specification", "-s"}, required = true, description =
                "The file containing the batch specification to validate")
        String specification;

        @Override
        public void run() {
            checkAWSCredentialsDefined();
            // Unlike submit, no signing step runs here, so the specification is sent exactly as it
            // was loaded.
            BatchSubmitRequest batchSubmitRequest = loadBatchJson(specification, getContext().getS3ClientCache());


            ValueOrError<Identified<String>, Identified<Exception>> result;
            try {
                ValidationResult validationResult =
                    getContext().getJobManagerClient().validateBatch(batchSubmitRequest);
                // An invalid result is not thrown: it is recorded as an error wrapping a
                // JobManagerValidationException with the server's message, written at the end of
                // run, and run then returns normally. Only a valid result carries the error code's
                // name as its value.
                if (validationResult.isValid()) {
                    result = ValueOrError
                        .value(new Identified<>(specification, validationResult.getErrorCode().name(), this.isVerbose()));
                } else {
                    result = ValueOrError
                        .error(new Identified<>(specification, new JobManagerValidationException(validationResult.getMessage()), this.isVerbose()));
                }
            } catch (Exception error) {
                // Mirrors the submit handler: HTTP response errors are logged at info level with
                // status and body, and everything else is logged at error level.
                if (error instanceof RestClientResponseException) {
                    RestClientResponseException restException = (RestClientResponseException) error;
                    LOGGER.info("Rethrowing HTTP response exception, http status {} {}, response body {}",
                        restException.getRawStatusCode(), restException.getStatusText(), restException.getResponseBodyAsString());
                } else {
                    LOGGER.error("Batch submit operation failed", error);
                }

                result = ValueOrError.error(new Identified<>(specification, error, this.isVerbose()));
                // Written before the throw, because the throw skips the write that follows the try
                // block.
                getContext().getOutputWriter().writeBatchValidationResult(result);

                throw new CltBatchCommandExecutionException(CltExitCode.EXECUTION_ERROR, "Could not validate batch", error);
            }

            getContext().getOutputWriter().writeBatchValidationResult(result);
        }

        private void checkAWSCredentialsDefined() {
            getContext().getJobManagerClient();
        }
    }

    @Command(name = "status", description = "Display the status of a batch")
    @Order(3)
    public static class BatchGroupStatus extends ServiceCommand {

        private static final Logger LOGGER = LoggerFactory.getLogger(BatchGroupStatus.class);

        /**
         * Null when no argument is given, which getValidBatchId rejects; '-' means the id is read
         * from stdin instead.
         */
        @Arguments(title = "batch id", usage = "<batch id>",
                description = "id of the batch to display status of. Specify '-' to read batch id from stdin.")
        String batchId;

        /**
         * Selects writeBatchStatusExtended instead of writeBatchStatus for the same result.
         */
        @Option(name = {"-extended", "-e"}, required = false, description = "Extended status including user info.")
        boolean writeExtendedJobStatus = false;

        @Override
        public void run() {
            // The output is written inside getBatchStatus, so for a failed lookup the error is
            // shown first and checkBatchForErrors then raises the exit-code exception.
            String validBatchId = getValidBatchId(batchId, getContext());
            ValueOrError<Identified<Batch>, Identified<Exception>> resource = getBatchStatus(validBatchId);
            checkBatchForErrors(resource, "Failed in fetching batch status");
        }

        /**
         * Never throws on a lookup failure: the exception is caught, logged and returned as an
         * error result. The result is written and flushed before returning, so the caller's error
         * check runs after the output is complete.
         */
        private ValueOrError<Identified<Batch>, Identified<Exception>> getBatchStatus(String id) {
            ValueOrError<Identified<Batch>, Identified<Exception>> result;
            try {
                Batch batch = getContext().getJobManagerClient().findBatch(id);
                result = ValueOrError.value(new Identified<>(id, batch, this.isVerbose()));
            } catch (Exception error) {
                LOGGER.error("Fetch status operation failed", error);
                result = ValueOrError.error(new Identified<>(id, error, this.isVerbose()));
            }

            CltOutputWriter writer = getContext().getOutputWriter();
            if (writeExtendedJobStatus) {
                writer.writeBatchStatusExtended(result);
            } else {
                writer.writeBatchStatus(result);
            }
            writer.flush();
            return result;
        }
    }

    @Command(name = "map", description = "Display a json map of the job IDs in a batch")
    @Order(3)
    public static class BatchGroupMap extends ServiceCommand {

        private static final Logger LOGGER = LoggerFactory.getLogger(BatchGroupStatus.class);

        @Arguments(title = "batch id", usage = "<batch id>",
                description = "id of the batch to display the map of. Specify '-' to read batch id from stdin.")
        String batchId;


        @Override
        public void run() {
            String validBatchId = getValidBatchId(batchId, getContext());
            // Same order as status: the map or the error is written first, and the command fails
            // afterwards only if the lookup failed.
            ValueOrError<Identified<Batch>, Identified<Exception>> resource = getBatchMap(validBatchId);
            checkBatchForErrors(resource, "Failed in fetching batch map");
        }

        /**
         * Fetches the same batch object as the status command, but renders it through
         * writeBatchJobMap.
         */
        private ValueOrError<Identified<Batch>, Identified<Exception>> getBatchMap(String id) {
            ValueOrError<Identified<Batch>, Identified<Exception>> result;
            try {
                Batch batch = getContext().getJobManagerClient().findBatch(id);
                result = ValueOrError.value(new Identified<>(id, batch, this.isVerbose()));
            } catch (Exception error) {
                LOGGER.error("Fetch map operation failed", error);
                result = ValueOrError.error(new Identified<>(id, error, this.isVerbose()));
            }

            CltOutputWriter writer = getContext().getOutputWriter();
            writer.writeBatchJobMap(result);
            writer.flush();
            return result;
        }
    }


    @Command(name = "cancel", description = "Cancels a batch and the jobs for the batch")
    @Order(5)
    public static class BatchGroupCancel extends ServiceCommand {

        private static final Logger LOGGER = LoggerFactory.getLogger(BatchGroupCancel.class);

        @Arguments(title = "batch id", usage = "<batch id>",
                description = "id of the batch to cancel. Specify '-' to read batch id from stdin.")
        String batchId;

        @Override
        public void run() {
            String validBatchId = getValidBatchId(batchId, getContext());
            ValueOrError<Identified<String>, Identified<Exception>> resource = cancelBatch(validBatchId);
            checkBatchForErrors(resource, "Failed in job cancellation");
        }

        /**
         * The cancel call returns nothing to report, so the batch id serves as both the identifier
         * and the value of a successful result.
         */
        private ValueOrError<Identified<String>, Identified<Exception>> cancelBatch(String id) {
            ValueOrError<Identified<String>, Identified<Exception>> result;
            try {
                getContext().getJobManagerClient().cancelBatch(id);
                result = ValueOrError.value(new Identified<>(id, id, this.isVerbose()));
            } catch (Exception error) {
                LOGGER.error("Cancel operation failed", error);
                result = ValueOrError.error(new Identified<>(id, error, this.isVerbose()));
            }
            // The shared writeBatchId helper also flushes the writer, so the output is complete
            // before checkBatchForErrors can throw.
            writeBatchId(result, getContext());
            return result;
        }
    }

    private static void writeBatchId(ValueOrError<Identified<String>, Identified<Exception>> result, CltContext context) {
        CltOutputWriter writer = context.getOutputWriter();
        writer.writeBatchId(result);
        writer.flush();
    }

    /**
     * Only null is rejected here; an empty or blank id passes through unchanged.
     */
    public static void validateBatchId(String batchId) {
        if (batchId == null) {
            throw new CltInvalidArgumentsException("No job ids provided. Specify '-' to read job ids from stdin.");
        }
    }

    /**
     * Carries only the given message and no cause; the underlying exception has already been
     * logged and written by the command.
     */
    private static <T> void checkBatchForErrors(ValueOrError<Identified<T>, Identified<Exception>> resource, String errorMessage) {
        if (!resource.isOk()) {
            throw new CltBatchCommandExecutionException(CltExitCode.EXECUTION_ERROR, errorMessage);
        }
    }

    /**
     * For example, an argument of "abc" is returned unchanged, while "-" reads stdin: a single id
     * "abc" returns "abc", and zero or two ids raise an invalid-arguments error.
     */
    private static String getValidBatchId(String batchId, CltContext context) {
        validateBatchId(batchId);
        if (usesIdsFromStdIn(batchId)) {
            List<String> ids = getIdsFromStdIn(context);
            if (ids.size() != 1) {
                throw new CltInvalidArgumentsException("Only one batch can be cancelled at a time");
            }
            return ids.get(0);
        }
        return batchId;
    }



    /**
     * Only picks the source. The opened stream is closed by createRequestFromSpecificationStream,
     * whether parsing succeeds or fails.
     */
    private static BatchSubmitRequest loadBatchJson(String specificationLocation, S3ClientCache s3ClientCache) {


        S3UrlParser s3Urlparser = new S3UrlParser(s3ClientCache);
        InputStream specificationStream;
        if (s3Urlparser.isSupportedUri(specificationLocation)) {
            specificationStream = createInputStreamFromS3(specificationLocation, s3ClientCache, s3Urlparser);
        } else {
            specificationStream = createInputStreamFromFileSystem(specificationLocation);

        }
        return createRequestFromSpecificationStream(specificationStream, specificationLocation);
    }

    private static BatchSubmitRequest createRequestFromSpecificationStream(InputStream specificationStream, String specificationLocation) {
        // Duplicate keys are rejected both by the parser and when building trees. A single value
        // is accepted where a list is expected, so "x" reads like ["x"]. Jackson's default of
        // failing on unknown properties is left as it is.
        ObjectMapper objectMapper = new ObjectMapper()
                .enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY)
                .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
        try {
            return objectMapper.readValue(specificationStream, BatchSubmitRequest.class);
        } catch (JsonParseException | JsonMappingException e) {
            throw new CltInvalidArgumentsException("Cannot parse the JSON in the batch specification: " +
                    e.getMessage(), e);
        } catch (IOException e) {
            throw new CltInvalidArgumentsException("Cannot read the batch specification: " + specificationLocation, e);
        } finally {
            try {
                // A failure to close is only logged, so it never replaces the parsed request or
                // the exception already being thrown.
                specificationStream.close();
            } catch (IOException e) {
                LOGGER.warn("Unable to close the stream connection to the file: " + specificationLocation, e);
            }
        }
    }

    private static InputStream createInputStreamFromFileSystem(String specificationLocation) {
        try {
            // FileNotFoundException also covers a path that names a directory or cannot be opened;
            // both this error and access denial map to the ARGUMENT_ERROR exit code.
            return new FileInputStream(specificationLocation);
        } catch (FileNotFoundException e) {
            throw new CltIOException(CltExitCode.ARGUMENT_ERROR,
                    "Unable to find the batch specification file at: " + specificationLocation, e);
        } catch (SecurityException e) {
            throw new CltIOException(CltExitCode.ARGUMENT_ERROR,
                    "Access denied to the batch specification file at: " + specificationLocation, e);
        }
    }

    private static InputStream createInputStreamFromS3(String specificationLocation, S3ClientCache s3ClientCache, S3UrlParser s3Urlparser) {
        CloudDataPointer cloudDataPointer;
        //get object from s3
        try {
            // A string the factory cannot parse becomes an invalid-arguments error. A parsed
            // pointer for any storage other than S3 is rejected further down.
            cloudDataPointer = CloudDataPointerFactory.parse(specificationLocation);
        } catch (IllegalArgumentException e) {
            throw new CltInvalidArgumentsException("Only S3 URLs and local path supported. Cannot download: "
                    + specificationLocation, e);
        }

        if (cloudDataPointer instanceof S3DataPointer) {
            S3DataPointer s3DataPointer = (S3DataPointer) cloudDataPointer;
            try {
                // The object's content stream is returned open; the caller owns it and must close
                // it.
                return s3ClientCache.getS3Client().getObject(s3DataPointer.getBucket(), s3DataPointer.getKey())
                        .getObjectContent();

            } catch (AmazonS3Exception e) {
                // 403 forbidden or 401 unauthorized
                if (e.getStatusCode() == 403 || e.getStatusCode() == 401) {
                    // Reached for HTTP 403 or 401, which get an "unauthorized" message; every
                    // other S3 status falls to the generic message below.
                    throw new CltInvalidArgumentsException("Cannot access, unauthorized "
                            + s3DataPointer.toString(), e);
                } else {
                    throw new CltInvalidArgumentsException("Cannot access "
                            + s3DataPointer.toString(), e);
                }
            }
        } else {
            // Reached when the location parses as a cloud pointer but not as an S3 one.
            throw new CltInvalidArgumentsException("Only S3 URLs and local path supported. Cannot download: "
                    + specificationLocation);
        }
    }

    private static boolean usesIdsFromStdIn(String batchId) {
        // Only an exact "-" matches; " -" or "--" is treated as a literal batch id.
        return "-".equals(batchId);
    }

    private static List<String> getIdsFromStdIn(CltContext context) {
        CltInputReader reader = context.getInputReader();
        List<String> ids;
        try {
            // The reader is closed in the finally block whether or not readJobIds throws, and
            // getValidBatchId then requires exactly one id.
            ids = reader.readJobIds();
        } finally {
            reader.close();
        }
        return ids;
    }

}
