package com.valnorex.sky.clt.context;

import com.valnorex.sky.clt.base.Identified;
import com.valnorex.sky.clt.base.ValueOrError;
import com.valnorex.sky.job.manager.api.model.Batch;
import com.valnorex.sky.job.manager.api.model.WorkflowExecutorResult;
import com.valnorex.sky.job.manager.restclient.JobResource;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.util.List;

/**
 * Command Line Output writer
 * Provides convenience methods to write different printable data structures
 * : e.g JobResource, Batch, Errors to the provided PrintStream
 * : using an appropriate format depending on output writer type (short or full)
 */
public interface CltOutputWriter {

   /**
    * Flushes current output
    */
   void flush();

   /**
    * Writes Job id results to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobId(ValueOrError<Identified<String>, Identified<Exception>> result);

   /**
    * Writes Batch id results to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeBatchId(ValueOrError<Identified<String>, Identified<Exception>> result);

   /**
    * Writes Job status to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobStatus(ValueOrError<Identified<JobResource>, Identified<Exception>> result);

   /**
    * Writes Batch status to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeBatchStatus(ValueOrError<Identified<Batch>, Identified<Exception>> result);

   /**
    * Writes list of Job statuses to the output stream
    *
    * @param results the list of requested or error outcomes
    */
   void writeJobStatuses(List<ValueOrError<Identified<JobResource>, Identified<Exception>>> results);

   /**
    * Writes extended status information for Job to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobStatusExtended(ValueOrError<Identified<JobResource>, Identified<Exception>> result);

   /**
    * Writes extended status information for Batch to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeBatchStatusExtended(ValueOrError<Identified<Batch>, Identified<Exception>> result);

   /**
    * Writes Batch jobs list to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeBatchJobMap(ValueOrError<Identified<Batch>, Identified<Exception>> result);

   /**
    * Writes Job result to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobResult(ValueOrError<Identified<JobResource>, Identified<Exception>> result);

   /**
    * Writes list of files downloaded for jobs to the output stream
    *
    * @param results the requested or error outcome
    */
   void writeJobResults(List<ValueOrError<Identified<JobResource>, Identified<Exception>>> results);

   /**
    * Writes result files downloaded for job to the output stream
    *
    * @param result the result
    */
   void writeResultFiles(WorkflowExecutorResult result);

   /**
    * Writes job messages to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobMessageResult(ValueOrError<Identified<JobResource>, Identified<Exception>> result);

   /**
    * Writes job resource information to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobResourceResult(ValueOrError<Identified<JobResource>, Identified<Exception>> result);

   /**
    * Writes job integrity information to the output stream
    *
    * @param result the requested or error outcome
    */
   void writeJobIntegrity(ValueOrError<Identified<JobResource>, Identified<Exception>> result);

   /**
    * Writes message to the output stream
    *
    * @param message the string to write to output
    */
   void writeMessage(String message);

   /**
    * Writes error message associated with the some command invocation
    *
    * @param error the error containing human-readable message and command context information
    */
   void writeError(Identified<Exception> error);

   /**
    * Writes configuration to output stream.
    *
    * @param configuration CltParameters configuration
    */
   void writeConfiguration(CltParameters configuration);

   /**
    * Writes ShutdownMessage to output
    *
    * @param shutdownMessage String shutdown message.
    */
   void writeShutdownMessage(String shutdownMessage);

   /**
    * Writes batch validation result information to the output stream
    *
    * @param result the ValueOrError object containing batch validation information
    */
   void writeBatchValidationResult(ValueOrError<Identified<String>, Identified<Exception>> result);

   /**
    * Writes the information about all Workflow input parameters
    * to the output stream
    *
    * @param wfDescription Workflow Description
    */
   void writeWorkflowParameters(WorkflowDescription wfDescription);
}
