/*
 * Implements the "job" command group of the command-line tool, whose subcommands submit, inspect,
 * cancel, modify, check and read jobs through the job manager REST client and S3. Submit builds
 * one request: JobSubmitRequestBuilder holds the name, tag and priority, and JobDefinitionHelper
 * fills in the workflow, destination and presigning settings. The status, cancel, modify, result
 * and check commands share one flow. run() turns the arguments into job ids, reading them from
 * stdin when the only argument is "-". Each id then goes through a per-id operation that turns any
 * exception into a ValueOrError and writes and flushes its outcome at once. After every id is
 * done, checkJobsForErrors throws a single batch exception if any of them failed. The group itself
 * is a lazily created singleton.
 */
package com.valnorex.sky.clt.job;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.ObjectMetadata;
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
import com.valnorex.sky.clt.errors.CltException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.clt.errors.CltInvalidRequestException;
import com.valnorex.sky.clt.errors.CltJobManagerException;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.clt.help.file.S3MetadataUtil;
import com.valnorex.sky.clt.help.file.S3UrlParser;
import com.valnorex.sky.job.manager.api.model.FileReference;
import com.valnorex.sky.job.manager.api.model.JobModificationRequest;
import com.valnorex.sky.job.manager.api.model.WorkflowExecutorResult;
import com.valnorex.sky.job.manager.restclient.JobDefinitionBuilder;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.JobPriority;
import com.valnorex.sky.job.manager.restclient.JobResource;
import com.valnorex.sky.job.manager.restclient.JobStatus;
import com.valnorex.sky.job.manager.restclient.JobSubmitRequestBuilder;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;

import io.airlift.airline.Arguments;
import io.airlift.airline.Command;
import io.airlift.airline.Option;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientResponseException;

/**
 * job manager based CLT command group. 
 */
public class JobGroup extends CltCommandGroup
{
    /**
     * Created on the first call to getInstance; that method is synchronized, so concurrent callers
     * get the same instance.
     */
    private static JobGroup jobGroup;
    
    /**
     * Base for commands that may presign S3 URLs
     */
    abstract static class SignedJobCommand extends ServiceCommand
    {
        /**
         * Parsed by DurationConverter in applyJobDefinition when the submit request is built.
         */
        private static final String DEFAULT_TTL = "7d";
        private static final boolean DEFAULT_ALLOW_SIGNING = false;

        /**
         * Signing is allowed when this flag is set or the configuration's auto-signing property is
         * true; either one is enough.
         */
        @Option( name = "-allow-signing", description = "Specifies whether it is allowed to auto presign  S3 URLs")
        public boolean allowSigning = DEFAULT_ALLOW_SIGNING;

        @Option( name = "-ttl", description = "Time to live for signed URL.  7, 7s (seconds), 7m (minutes), 7h (hours), 7d (days), P2DT3H4M (ISO-8601 duration) default value is " + DEFAULT_TTL)
        public String ttl = DEFAULT_TTL;
    }

    // ------ Command definitions

    /** 
     * Submits a new job
     */   
    @Command( name = "submit", description = "Submits a new job to the provided service")
    @Order( 1 )
    public static class JobGroupSubmitNG extends SignedJobCommand
    {
        private static final Logger LOGGER = LoggerFactory.getLogger( JobGroupSubmitNG.class);

        @Option( name = { "-name", "-n" }, required = true, description = "The name of the submitted job")
        String name;
        
        @Option( name = { "-tag", "-t" }, required = false, description = "User-definable tag assigned to job")
        String tag;
        
        @Option( name = { JobParameters.WORKFLOW, "-w" }, required = true, description = "URL of the CLC Workflow to run (.cpw file)")
        String workflowLocation;
       
        @Option( name = { "-priority", "-p" }, required = false, description = "Priority of the job (LOW,MEDIUM,HIGH,ASAP) - default: MEDIUM")
        String inputPriority;
        
        @Option( name = { "-destination", "-d" }, required = true, description = "URL to root folder for workflow outputs" )
        String destinationRootUrl;
        
        /**
         * Passed unchanged, in the order given, to JobDefinitionHelper.applyRunWorkflow together
         * with the destination and workflow location.
         */
        @Arguments( description = "List of workflow input parameter arguments." + 
        		                  " Example of setting the input parameter 'sample-read-workflow-input' to point to " +
        		                  "input.clc in S3: '--sample-reads-workflow-input s3://bucketname/input.clc'." +
                                  " Input parameter names of a workflow can be retrieved using the 'job parameters' command.",
                     usage = "--<Workflow parameters>" )
        List<String> clcCltArguments = new ArrayList<>();


        @Override
        /**
         * Submits a new job to the provided service 
         */
        public void run()
        {	
        	// Runs before priority parsing and request building, so missing credentials or data
        	// region are reported ahead of any argument error.
        	checkAWSCredentialsDefined();
        	
            // Priority is optional; without -priority, null is passed to the builder. An
            // unparseable value raises CltInvalidArgumentsException here, before anything is sent.
            String priority = ( inputPriority != null ) ? getPriorityFromUserInput( inputPriority).name() : null;
            
            final JobSubmitRequestBuilder request =
                    new JobSubmitRequestBuilder()
                        .setJobName( name)
                        .setJobTag( tag)
                        .setJobPriority( priority);

            // Fills the job definition held by the request builder. Any encoding or job manager
            // error surfaces here as a CLT exception, before createJob is called.
            applyJobDefinition( request.jobDefinition())
                .build();
            
            ValueOrError<Identified<String>, Identified<Exception>> result;
            try
            {
                // lets put the validated request to the job manager
                JobResource job = getContext().getJobManagerClient().createJob( request.build());
                // The success value is the server-assigned job id, labelled with the user-given
                // job name.
                result = ValueOrError.value( new Identified<String>( name, job.getJobId(), isVerbose() ) );
            }
            catch ( Exception error )
            {
                // HTTP error responses are logged at info level with status and body. Other
                // failures are logged as errors with their stack trace; both are then reported the
                // same way.
                if ( error instanceof RestClientResponseException )
                {
                    RestClientResponseException restException = ( RestClientResponseException ) error;
                    LOGGER.info( "Rethrowing HTTP response exception, http status {} {}, response body {}",
                                 restException.getRawStatusCode(),
                                 restException.getStatusText(),
                                 restException.getResponseBodyAsString() );
                }
                else
                {
                    LOGGER.error( "Job submit operation failed", error);
                }
                // The error outcome is written before throwing, so the user still sees the job
                // name and message. Throwing skips the write after the catch, so each run makes
                // exactly one writeJobId call.
                result = ValueOrError.error( new Identified<Exception>( name, error, isVerbose()));
                
                //write job id (name) and error message
                getContext().getOutputWriter().writeJobId( result);
                // Turns any submit failure into the EXECUTION_ERROR exit code.
                throw new CltBatchCommandExecutionException( CltExitCode.EXECUTION_ERROR, "Could not submit job", error);
            }
            
            //write job id (name)
            getContext().getOutputWriter().writeJobId( result);
        }
        
        /**
         * Collects the inputs JobDefinitionHelper needs: region constraint, signing TTL, S3 client
         * cache and URL parser, and both signing flags. The helper then applies workflow,
         * arguments and destination to the builder and returns it.
         */
        private JobDefinitionBuilder applyJobDefinition( JobDefinitionBuilder builder)
        {
            try
            {
                String allowedRegion = getContext().getConfiguration().getDataRegionConstraint();
                // Converts the -ttl text (default "7d") into a Duration that the helper uses as
                // the lifetime of presigned URLs.
                Duration signTtl = new DurationConverter().apply( ttl);
                S3ClientCache s3ClientCache = getContext().getS3ClientCache();
                S3UrlParser s3Urlparser = new S3UrlParser( s3ClientCache);
                JobManagerClient jobManagerClient = getContext().getJobManagerClient(); 
                // The server-side signing requirement is queried from the job manager on every
                // submit, so this call can itself fail with JobManagerClientException.
                boolean signingRequiredByGce = jobManagerClient.getSigningPolicy();
                boolean signingAllowedByClient = allowSigning || getContext().getConfiguration().getAllowAutoSigningProperty();
                // The client allowance and the server requirement are passed separately; how they
                // combine is decided inside the helper.
                JobDefinitionHelper helper = new JobDefinitionHelper( s3ClientCache, s3Urlparser, signingAllowedByClient, signingRequiredByGce, signTtl, jobManagerClient);
                
                return helper.applyRunWorkflow(
                        builder, 
                        clcCltArguments, 
                        destinationRootUrl, 
                        workflowLocation, 
                        allowedRegion);
            }
            catch ( UnsupportedEncodingException e )
            {
                // Checked exceptions from the helper are translated: encoding problems become
                // invalid-argument errors, and job manager client errors keep their message in a
                // CltJobManagerException.
                throw new CltInvalidArgumentsException( "Invalid input encoding", e);
            }
            catch ( JobManagerClientException e )
            {
                throw new CltJobManagerException( e.getMessage(), e);
            }
        }

    	/**
         *  Asserts if AWS credentials and data region are provided 
         */
        private void checkAWSCredentialsDefined()
    	{
    		//JobManagerClient is not used but is instantiated 
    		//to assert if AWS credentials and data region are provided
    		getContext().getJobManagerClient();
    	}
    }

    /**
     * Display status of job
     */
    @Command( name = "status", description = "Display the status of job(s)")
    @Order( 3 )
    public static class JobGroupStatus extends ServiceCommand
    {
        private static final Logger LOGGER = LoggerFactory.getLogger( JobGroupStatus.class);
        
        /**
         * A single "-" means the ids are read from stdin.
         */
        @Arguments( title = "job ids", 
                    usage = "<job ids>",
                    description = "id of jobs to display status of. Specify '-' to read job ids from stdin.")
        List<String> inputJobIds;

        @Option( name = { "-extended", "-e" }, required = false, description = "Extended status including user info.")
        boolean writeExtendedJobStatus = false;
        
        @Override
        public void run()
        {
            List<String> validJobIds = getValidJobIdList( inputJobIds, getContext());

            // check if extended option is used for multiple job ids
            if ( ( validJobIds.size() > 1 ) && writeExtendedJobStatus )
            {
                // Checked on the list after stdin expansion, so "-" that yields two ids is
                // rejected as well. This happens before any job is fetched.
                throw new CltInvalidArgumentsException( "Extended status is not supported for multiple job IDs");
            }

            // Each id is fetched and printed in order. Failures are collected instead of thrown,
            // so one bad id does not stop the rest.
            List<ValueOrError<Identified<JobResource>, Identified<Exception>>> resources = collectJobs( validJobIds);
            // Throws only after every id's output has been written, if at least one lookup failed.
            checkJobsForErrors( resources, "Failed in fetching job status");
        }

        private List<ValueOrError<Identified<JobResource>, Identified<Exception>>> collectJobs( List<String> ids)
        {
            return ids.stream()
                   .map( this::getJobStatus)
                   .collect( Collectors.toList());
        }
        
        /**
         * Any exception from findJob is captured as this id's error. The outcome is written and
         * flushed immediately, so progress is visible even if a later id fails.
         */
        private ValueOrError<Identified<JobResource>, Identified<Exception>> getJobStatus( String id)
        {
            ValueOrError<Identified<JobResource>, Identified<Exception>> result;
            try
            {
                result = ValueOrError.value( new Identified<JobResource>( id, getContext().getJobManagerClient().findJob( id), isVerbose()));
            }
            catch ( Exception error )
            {
                LOGGER.error( "Fetch status operation failed", error);
                result = ValueOrError.error( new Identified<Exception>( id, error, isVerbose() ) );
            }
            
            CltOutputWriter writer = getContext().getOutputWriter();
            
            // write job status
            if ( writeExtendedJobStatus )
            {
                writer.writeJobStatusExtended( result);
            }
            else
            {
                writer.writeJobStatus( result);
            }
            writer.flush();
            
            return result;
        }      
    }
    
    /**
     * Cancel job
     */
    @Command( name = "cancel", description = "Cancel submitted job(s)")
    @Order( 5 )
    public static class JobGroupCancel extends ServiceCommand
    {
       private static final Logger LOGGER = LoggerFactory.getLogger( JobGroupCancel.class);
 
        @Arguments( title = "job ids", 
                    usage = "<job ids>",
                    description = "id of jobs to be cancelled. Specify '-' to read job ids from stdin.")
        List<String> inputJobIds;
        
        @Override
        public void run()
        {
            List<String> validJobIds = getValidJobIdList( inputJobIds, getContext());
            List<ValueOrError<Identified<String>, Identified<Exception>>> resources = collectJobs( validJobIds);
            checkJobsForErrors( resources, "Failed in job cancellation");
        }

        private List<ValueOrError<Identified<String>, Identified<Exception>>> collectJobs( List<String> ids)
        {
            return ids.stream()
                   .map( this::cancelJob)
                   .collect( Collectors.toList());
        }
        
        /**
         * The success value is the id itself, since cancelJob returns nothing that is used here.
         */
        private ValueOrError<Identified<String>, Identified<Exception>> cancelJob( String id)
        {
            ValueOrError<Identified<String>, Identified<Exception>> result;
            try
            {
                getContext().getJobManagerClient().cancelJob( id);
                result = ValueOrError.value( new Identified<String>( id, id, isVerbose()));
            }
            catch ( Exception error )
            {
                LOGGER.error( "Cancel operation failed", error);
                result = ValueOrError.error( new Identified<Exception>( id, error, isVerbose() ) );
            }
            
            // Writes and flushes this id's outcome before the next id is processed.
            writeJobId( result, getContext());
            
            return result;
        }       
    }
    
    /**
     * Modify job
     */
    @Command( name = "modify", description = "Modify existing job(s)")
    @Order( 6 )
    public static class JobGroupModify extends ServiceCommand
    {
       private static final Logger LOGGER = LoggerFactory.getLogger( JobGroupModify.class);
 
        @Arguments( title = "job ids", 
                    usage = "<job ids>",
                    description = "id of jobs to be cancelled. Specify '-' to read job ids from stdin.")
        List<String> inputJobIds;
        
        @Option( name = { "-priority", "-p" }, required = false, description = "Job priority (LOW,MEDIUM,HIGH,ASAP)")
        String inputPriority;
        
        @Override
        public void run()
        {
            List<String> validJobIds = getValidJobIdList( inputJobIds, getContext());
            List<ValueOrError<Identified<String>, Identified<Exception>>> resources = collectJobs( validJobIds);
            checkJobsForErrors( resources, "Failed in job modification");
        }

        private List<ValueOrError<Identified<String>, Identified<Exception>>> collectJobs( List<String> ids)
        {
            return ids.stream()
                   .map( this::modifyJob)
                   .collect( Collectors.toList());
        }
        
        /**
         * An empty JobModificationRequest is still sent when -priority is absent.
         */
        private ValueOrError<Identified<String>, Identified<Exception>> modifyJob( String id)
        {
            ValueOrError<Identified<String>, Identified<Exception>> result;
            try
            {
                JobModificationRequest modification = new JobModificationRequest();
                
                if ( this.inputPriority != null )
                {
                    // An invalid priority throws inside the try, so it is recorded as this id's
                    // error rather than stopping the batch. With three ids, the same
                    // invalid-priority error is reported three times.
                    String priority = getPriorityFromUserInput( this.inputPriority).name();
                    // The JobPriority name string is converted to the API enum with fromValue.
                    modification.setPriority( JobModificationRequest.PriorityEnum.fromValue( priority) );
                }
                
                getContext().getJobManagerClient().modifyJob( id, modification);
                result = ValueOrError.value( new Identified<String>( id, id, isVerbose()));
            }
            catch ( Exception error )
            {
                LOGGER.error( "Modify operation failed", error);
                result = ValueOrError.error( new Identified<Exception>( id, error, isVerbose() ) );
            }
            
            writeJobId( result, getContext());
            
            return result;
        }       
    }

    /**
     * Display the result of the supplied job(s)
     */
    @Command( name = "result", description = "Display the result of completed or failed job(s)")
    @Order( 4 )
    public static class JobGroupResult extends ServiceCommand
    {
       private static final Logger LOGGER = LoggerFactory.getLogger( JobGroupResult.class);
 

        @Option( name = { "-files", "-f" }, description = "Only display result files")
        boolean displayFiles;
        
        @Arguments( title = "job ids", 
                description = "jobs to display result of. Specify '-' to read job ids from stdin.", 
                usage = "<job ids>")
        List<String> inputJobIds;
        
        @Override
        public void run()
        {
            List<String> validJobIds = getValidJobIdList( inputJobIds, getContext());
            List<ValueOrError<Identified<JobResource>, Identified<Exception>>> resources = collectJobs( validJobIds);
            checkJobsForErrors( resources, "Failed in fetching job result");
        }

        private List<ValueOrError<Identified<JobResource>, Identified<Exception>>> collectJobs( List<String> ids)
        {
            return ids.stream()
                   .map( this::getJobResult)
                   .collect( Collectors.toList());
        }
        
        /**
         * Only COMPLETED or FAILED jobs have a result; any other state yields a
         * CltInvalidRequestException such as "No result for abc. Job state is <state>".
         */
        private ValueOrError<Identified<JobResource>, Identified<Exception>> getJobResult( String id)
        {
            ValueOrError<Identified<JobResource>, Identified<Exception>> result;
            try
            {
                JobResource job = getContext().getJobManagerClient().findJob( id);
                
                JobStatus state = job.getStatus();
                if ( state == JobStatus.COMPLETED || state == JobStatus.FAILED )
                {
                    result =  ValueOrError.value( new Identified<JobResource>( id, job, isVerbose()));
                }
                else
                {
                    result = ValueOrError.error( new Identified<Exception>( id,
                                                                  new CltInvalidRequestException( 
                                                                      "No result for " + id + ". Job state is " + job.getStatus().toString()),
                                                                  isVerbose()));
                }
            }
            catch ( Exception error )
            {
                LOGGER.error( "Fetching result operation failed", error);
                result = ValueOrError.error( new Identified<Exception>( id, error, isVerbose() ) );
            }
            
            CltOutputWriter writer = getContext().getOutputWriter();
            // With -files and a finished job, the executor result is loaded from S3 and its files
            // are printed instead of the job result. Otherwise writeJobResult prints either the
            // job or the error.
            if ( this.displayFiles && result.isOk() )
            {
                try
                {
                    ResultHelper helper = new ResultHelper( getContext().getS3ClientCache());
                    WorkflowExecutorResult wer = helper.getResultFromResource( result.getValue().getResult() );
                    writer.writeResultFiles( wer);            
                }
                catch ( Exception error )
                {
                    LOGGER.error( "Fetching result operation failed", error);
                    // The failed S3 read replaces the successful outcome, so checkJobsForErrors
                    // counts this id as failed and the error is printed through writeJobResult.
                    result = ValueOrError.error( new Identified<Exception>( id, error, isVerbose() ) );
                    writer.writeJobResult( result);
                }
            }
            else
            {
                writer.writeJobResult( result);
            }
            writer.flush();
            
            return result;
        }       
    }

    /**
     * Checks the integrity of job result.
     */
    @Command( name = "check", description = "Checks the file integrity of job result.")
    public static class JobGroupCheck extends ServiceCommand
    {
       private static final Logger LOGGER = LoggerFactory.getLogger( JobGroupCheck.class);
 
        @Arguments( title = "job ids", 
                description = "jobs to display result of. Specify '-' to read job ids from stdin.", 
                usage = "<job ids>")
        List<String> inputJobIds;

        @Override
        public void run()
        {
            List<String> validJobIds = getValidJobIdList( inputJobIds, getContext());
            List<ValueOrError<Identified<JobResource>, Identified<Exception>>> resources = collectJobs( validJobIds);
            checkJobsForErrors( resources, "Failed in checking jobs");
        }

        private List<ValueOrError<Identified<JobResource>, Identified<Exception>>> collectJobs( List<String> ids)
        {
            return ids.stream()
                   .map( this::checkJobIntegrity)
                   .collect( Collectors.toList());
        }
        
        /**
         * For finished jobs, compares the ETags recorded in the executor result with the current
         * S3 metadata of each output file. A mismatch becomes a CltIOException outcome; unfinished
         * jobs get the same invalid-request error as the result command.
         */
        private ValueOrError<Identified<JobResource>, Identified<Exception>> checkJobIntegrity( String id)
        {
            ValueOrError<Identified<JobResource>, Identified<Exception>> result;
            try
            {
                JobResource job = getContext().getJobManagerClient().findJob( id);
                
                JobStatus state = job.getStatus();
                if ( state == JobStatus.COMPLETED || state == JobStatus.FAILED )
                {
                    ResultHelper helper = new ResultHelper( getContext().getS3ClientCache());
                    // Loading the executor result or reading metadata can throw; those exceptions
                    // reach the catch below and become this id's error.
                    if ( !checkJobResultIntegrity( getMetadataUtil(), helper.getResultFromResource( job) ) )
                    {
                        result = ValueOrError.error( new Identified<Exception>( id, new CltIOException( CltExitCode.EXECUTION_ERROR, "Integrity check failed for job: " + id, null), isVerbose()));
                    }
                    else
                    {
                        result = ValueOrError.value( new Identified<JobResource>( id, job, isVerbose()));
                    }
                }
                else
                {
                    result = ValueOrError.error( new Identified<Exception>( id,
                                                                  new CltInvalidRequestException( 
                                                                      "No result for " + id + ". Job state is " + job.getStatus().toString()),
                                                                  isVerbose()));
                }
            }
            catch ( Exception error )
            {
                LOGGER.error( "Fetching result operation failed", error);
                result = ValueOrError.error( new Identified<Exception>( id, error, isVerbose() ) );
            }

            CltOutputWriter writer = getContext().getOutputWriter();
            writer.writeJobIntegrity( result);
            writer.flush();

            return result;
        }       

        /**
         * A new S3MetadataUtil is created for each job checked, sharing the context's S3 client
         * cache.
         */
        private S3MetadataUtil getMetadataUtil()
        {
            return new S3MetadataUtil( getContext().getS3ClientCache() );
        }

        /**
         * Fetches metadata for all output URLs in one call, then compares each file's ETag with
         * the entry at the same index. This relies on getMetadata returning entries in URL order.
         * With no output files, the loop is skipped and the check passes, provided getMetadata
         * returns an empty list.
         */
        private boolean checkJobResultIntegrity( S3MetadataUtil metadataUtil, WorkflowExecutorResult result )
        {
            List<FileReference> files = result.getOutputFiles();
            List<ObjectMetadata> metadatas;
            try
            {
                metadatas = metadataUtil.getMetadata( files.stream().map( f -> f.getUrl() ).collect( Collectors.toList() ) );
            }
            catch ( CltException e )
            {
                // Only an S3 404 (a missing object) counts as a failed integrity check. Any other
                // CltException is rethrown and ends up as this id's error through
                // checkJobIntegrity's catch.
                if ( e.getCause() instanceof AmazonServiceException )
                {
                    if ( ( ( AmazonServiceException ) e.getCause() ).getStatusCode() == 404 )
                    {
                        LOGGER.error( "Failed to get S3 metadata", e );
                        return false;
                    }
                }
                throw e;
            }
            
            // A count mismatch fails the check before any index-based comparison, so the loop
            // never reads past the metadata list.
            if ( metadatas.size() != files.size() )
            {
                return false;
            }

            for ( int i = 0; i < files.size(); i++ )
            {
                String etag = files.get( i ).getEtag();
                // A file with a null or empty recorded ETag cannot be verified and fails the whole
                // check.
                if ( StringUtils.isEmpty( etag ) )
                {
                    return false;
                }
                // Exact string comparison: a recorded ETag of "abc" passes only if S3 reports
                // "abc" for the same file.
                if ( !etag.equals( metadatas.get( i ).getETag() ) )
                {
                    return false;
                }
            }
            
            return true;
        }
    }

    /**
     * Reuses JobParameters unchanged; the subclass exists only to attach the command name and
     * order.
     */
    @Command( name = "parameters", description = "Display the required and optional parameters of the 'submit job' command for a specific workflow" )
    @Order( 2 )
    public static class JobGroupParameters extends JobParameters
    {
    }

    /**
     * The fully qualified superclass is needed because this nested class has the same simple name
     * as the top-level JobLog.
     */
    @Command( name = "log", description = "Displays the log file of a finished job" )
    @Order( 2 )
    public static class JobLog extends com.valnorex.sky.clt.job.JobLog
    {
    }
    
    
    // ------ Helper methods
    
    private static void writeJobId( ValueOrError<Identified<String>, Identified<Exception>> result, CltContext context)
    {
        // Flushing after each write makes every id's outcome appear as soon as it is known.
        CltOutputWriter writer = context.getOutputWriter();
        writer.writeJobId( result);
        writer.flush();
    }
       
    /**
     * Validates priority in case user gives one
     */
    private static JobPriority getPriorityFromUserInput( String input)
    {
        // Any RuntimeException from JobPriority.fromString is reported as an invalid priority
        // argument that includes the offending input.
        try
        {
            return JobPriority.fromString( input);
        }
        catch ( RuntimeException e )
        {
            throw new CltInvalidArgumentsException( "Invalid priority argument: " + input, e);
        }
    }

    /**
     * Runs before stdin handling, so at least one argument (possibly "-") is always required.
     */
    public static void validateIdList( List<String> jobIds)
    {
        if ( jobIds == null || jobIds.isEmpty())
        {
            throw new CltInvalidArgumentsException( "No job ids provided. Specify '-' to read job ids from stdin.");
        }
    }

    /**
     * Works for any success type. It throws only a generic message, because details were already
     * written per id.
     */
    private static <T> void checkJobsForErrors( List<ValueOrError<Identified<T>, Identified<Exception>>> resources, String errorMessage)
    {
        if ( resources.stream().anyMatch( v -> !v.isOk() ) )
        {
            throw new CltBatchCommandExecutionException( CltExitCode.EXECUTION_ERROR, errorMessage);
        }
    }

     private static List<String> getValidJobIdList( List<String> jobIds, CltContext context)
     {
         List<String> validJobIds;
         
         // check id list and get the job ids from stdin if necessary
         validateIdList( jobIds);
         // Stdin is used only when "-" is the sole argument; ["-", "abc"] is treated as two
         // literal ids.
         if ( usesIdsFromStdIn( jobIds) )
         {
             validJobIds = getIdsFromStdIn( context);
         }
         else
         {
             validJobIds = jobIds;
         }
         
         return validJobIds;
     }
     
     private static boolean usesIdsFromStdIn( List<String> jobIds)
     {
         boolean result = false;
         if ( jobIds.size() == 1 && jobIds.get( 0).equals( "-" ) )
         {
             result = true;
         }
         return result;
     }
     
     /**
      * The returned list is not checked again, so if readJobIds returns an empty list, no
      * operation runs and no batch error is raised.
      */
     private static List<String> getIdsFromStdIn( CltContext context)
     {
         CltInputReader reader = context.getInputReader();
         List<String> ids;
         try
         {
             ids = reader.readJobIds();
         }
         finally
         {
             // The reader is closed even when readJobIds throws.
             reader.close();
         }

         return ids;
     }
     
    //Singleton pattern
    private JobGroup(){}
    /**
     * Synchronized lazy initialisation; the private constructor prevents other instances.
     */
    public static synchronized JobGroup getInstance()
    {
        if (jobGroup == null )
        {
            jobGroup = new JobGroup();
        }
        
        return jobGroup;
    }
}
