/*
 * Streams the log of a finished job to the context's output stream. It looks up the job and
 * requires a terminal status, then reads the executor result through ResultHelper to find the log
 * URL. Finally it copies that S3 object to the output. Each failing step is reported as a CLT
 * exception instead of producing output.
 */
package com.valnorex.sky.clt.job;

import com.amazonaws.util.StringUtils;
import com.valnorex.sky.clt.base.ServiceCommand;
import com.valnorex.sky.clt.errors.CltInvalidRequestException;
import com.valnorex.sky.clt.errors.CltJobManagerException;
import com.valnorex.sky.clt.help.file.S3StreamClient;
import com.valnorex.sky.job.manager.api.model.WorkflowExecutorResult;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.JobResource;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import io.airlift.airline.Arguments;

import java.io.OutputStream;

public class JobLog extends ServiceCommand
{
    @Arguments( title = "job id", required = true, usage = "<job id>", description = "id of the job to display the log of")
    String jobId;

    @Override
    public void run()
    {
        JobResource job = getJobResource( jobId);
        
        // CANCELLED counts as finished here, unlike the result and check commands, which accept
        // only COMPLETED or FAILED.
        if ( !isJobFinished( job ) )
        {
            throw new CltInvalidRequestException( "Job is not finished." );
        }
        
        String logUrl = getLogUrl( job );
        
        // Empty when the job has no result URL or its executor result carries no log URL.
        if ( StringUtils.isNullOrEmpty( logUrl ) )
        {
            throw new CltInvalidRequestException( "Job does not have a log file." );
        }
        
        streamLogOutput( logUrl, getContext().getOutputStream());
    }
    
    private boolean isJobFinished( JobResource job )
    {
        switch ( job.getStatus() )
        {
            case CANCELLED:
            case COMPLETED:
            case FAILED:
                return true;
            default:
                return false;
        }
    }

    private void streamLogOutput( String logUrl, OutputStream output )
    {
        // The log URL is parsed into a cloud data pointer and read with the context's S3 client
        // cache.
        S3StreamClient s3 = new S3StreamClient( getContext().getS3ClientCache(), CloudDataPointerFactory.parse( logUrl ) );
        
        s3.streamS3Object( output, "" );
    }

    private String getLogUrl( JobResource job )
    {
        String logUrl = null;
        
        // Without a result URL no S3 read happens and null is returned, which run reports as "Job
        // does not have a log file."
        if ( job.getResultUrl() != null)
        {
            ResultHelper helper = new ResultHelper( getContext().getS3ClientCache());  
            WorkflowExecutorResult result = helper.getResultFromResource( job );
            logUrl = result.getLogUrl();
        }
        
        return logUrl;
    }

    
    private JobResource getJobResource( String jobId )
    {
        JobManagerClient jobManagerClient = getContext().getJobManagerClient();
        try
        {
            return jobManagerClient.findJob( jobId );
        }
        catch ( JobManagerClientException e )
        {
            // Keeps the client's message while converting it to the CLT exception type.
            throw new CltJobManagerException( e.getMessage(), e);
        }
    }
}
