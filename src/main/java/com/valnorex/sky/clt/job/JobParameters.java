/*
 * Command-line command that prints the parameters of a workflow stored in a .cpw file. The file
 * location comes from the required -workflow/-w option; run parses it into a cloud data pointer,
 * loads the workflow description with an S3 client taken from the command context, and passes the
 * description to the context's output writer.
 */
package com.valnorex.sky.clt.job;

import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.job.validator.WorkflowDescriptionLoader;
import com.valnorex.sky.job.validator.WorkflowDescriptionLoaderImpl;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import io.airlift.airline.Option;

/**
 * Displays the parameters of a workflow. 
 */
public class JobParameters extends JobGroup.SignedJobCommand
{
    public static final String WORKFLOW = "-workflow";
    
    @Option( name = { JobParameters.WORKFLOW, "-w" }, required = true, description = "URL to the workflow to run (.cpw file)")
    String workflowLocation;
 
    
    @Override
    /**
     * Writes the parameters of the workflow in the provided CPW file 
     */
    public void run()
    {   
        try
        {
            // The loader reads the .cpw file through the S3 client cached in the command context.
            WorkflowDescriptionLoader wfDescriptionLoader = new WorkflowDescriptionLoaderImpl( this.getContext().getS3ClientCache().getS3Client());
            CloudDataPointer workflow = CloudDataPointerFactory.parse( this.workflowLocation );
            WorkflowDescription wfDescription = wfDescriptionLoader.loadFromCPW( workflow );
            
            this.getContext().getOutputWriter().writeWorkflowParameters( wfDescription);
        }
        catch ( Exception error)
        {
            // Every failure, from parsing the location through loading or writing, is reported as
            // invalid arguments, with the original exception kept as the cause.
            throw new CltInvalidArgumentsException( "Cannot determine workflow parameters", error);
        }
    }
}
