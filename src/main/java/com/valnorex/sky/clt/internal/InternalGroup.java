/*
 * Two internal commands look up jobs in the job manager for a list of job ids and write each job
 * as a resource result or a message result. Both take ids from the arguments or, when the only
 * argument is "-", from the input reader. Each id is looked up on its own: a failure is logged and
 * stored with its id, and the remaining ids are still processed. Each outcome is written and
 * flushed as it is produced. If any lookup failed, the command then throws a batch execution
 * error. Only resource-result attaches the failed ids and their exceptions to that error.
 */
package com.valnorex.sky.clt.internal;

import com.valnorex.sky.clt.base.CltCommandGroup;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.base.Identified;
import com.valnorex.sky.clt.base.ServiceCommand;
import com.valnorex.sky.clt.base.ValueOrError;
import com.valnorex.sky.clt.context.CltInputReader;
import com.valnorex.sky.clt.context.CltOutputWriter;
import com.valnorex.sky.clt.errors.CltBatchCommandExecutionException;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.JobResource;

import io.airlift.airline.Arguments;
import io.airlift.airline.Command;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * The commands which should only be used internally
 *
 */
public class InternalGroup extends CltCommandGroup {

  /**
   * group commands
   */
  static abstract class InternalCommand extends ServiceCommand {
  }

  /**
   * <p>
   * inquires the resource result of a Job
   * </p>
   * <p>
   * resource-result [OPTIONS] <JOB_IDs>
   * </p>
   */
  @Command(name = "resource-result", description = "Get the job resource result of one or more job(s)")
  @Order(4)
  public static class JobResourceResult extends InternalCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobResourceResult.class);

    /**
     * Positional arguments. run rejects a null or empty list, so a value must be given, even if it
     * is only "-".
     */
    @Arguments(title = "job ids", description = "jobs to display result of. Specify '-' to read job ids from stdin.", usage = "<job ids>")
    List<String> jobIds;

    /**
     * <p>
     * Writes the resource result of each job to the output.
     * </p>
     */
    @Override
    public void run() {
      CltOutputWriter writer = this.getContext().getOutputWriter();
      JobManagerClient client = this.getContext().getJobManagerClient();

      // This check runs before the "-" check, so reading from the input reader needs exactly one
      // argument equal to "-".
      if ((jobIds == null) || jobIds.isEmpty()) {
        throw new CltInvalidArgumentsException("No job ids provided. Specify '-' to read job ids from stdin.");
      }

      // A lone "-" replaces the list with ids read from the input reader, and the finally block
      // closes the reader even if reading throws. In a list such as ["a", "-"], the "-" is passed
      // on as an ordinary job id.
      if ((jobIds.size() == 1) && jobIds.get(0).equals("-")) {
        CltInputReader reader = this.getContext().getInputReader();
        try {
          jobIds = reader.readJobIds();
        }
        finally {
          reader.close();
        }
      }

      // Exceptions are caught per id and wrapped with that id, so one bad id does not stop the
      // rest. The write and flush sit inside map, so output appears id by id as collect drives the
      // stream in input order.
      List<ValueOrError<Identified<JobResource>, Identified<Exception>>> resources = jobIds.stream().map(id -> {

        ValueOrError<Identified<JobResource>, Identified<Exception>> result;

        try {
          JobResource job = client.findJob(id);
          result = ValueOrError.value(new Identified<JobResource>(id, job, isVerbose()));
        }
        catch (Exception error) {
          LOGGER.error("Fetch resource result operation failed", error);
          result = ValueOrError.error(new Identified<Exception>(id, error, isVerbose()));
        }

        // Each outcome, value or error, is written as soon as it is known.
        writer.writeJobResourceResult(result);
        writer.flush();
        return result;
      }).collect(Collectors.toList());

      // For example, with ids a, b and c where only b fails, a and c are already written and the
      // exception carries one entry, for b.
      List<Identified<Exception>> errorsList = getErrors(resources);
      if (!errorsList.isEmpty()) {
        throw new CltBatchCommandExecutionException(CltExitCode.EXECUTION_ERROR, "Failed in fetching job JSON result", errorsList);
      }
    }

    /**
     * Keeps only the failed outcomes, in input order, with their ids.
     */
    private List<Identified<Exception>> getErrors(
        final List<ValueOrError<Identified<JobResource>, Identified<Exception>>> resources) {

      return resources.stream()
          .filter(ValueOrError::isError)
          .map(ValueOrError::getError)
          .collect(Collectors.toList());
    }

  }

  /**
   * <p>
   * inquires the message result of a Job
   * </p>
   * <p>
   * message-result [OPTIONS] <JOB_IDs>
   * </p>
   */
  @Command(name = "message-result", description = "Get the job message result of one or more job(s)")
  @Order(4)
  public static class JobMessageResult extends InternalCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobMessageResult.class);

    @Arguments(title = "job ids", description = "jobs to display result of. Specify '-' to read job ids from stdin.", usage = "<job ids>")
    List<String> jobIds;

    /**
     * <p>
     * Writes the message result of each job to the output.
     * </p>
     */
    @Override
    public void run() {
      CltOutputWriter writer = this.getContext().getOutputWriter();
      JobManagerClient client = this.getContext().getJobManagerClient();

      if ((jobIds == null) || jobIds.isEmpty()) {
        throw new CltInvalidArgumentsException("No job ids provided. Specify '-' to read job ids from stdin.");
      }

      // The same stdin rule as resource-result: only a single "-" argument triggers reading, and
      // the reader is always closed.
      if ((jobIds.size() == 1) && jobIds.get(0).equals("-")) {
        CltInputReader reader = this.getContext().getInputReader();
        try {
          jobIds = reader.readJobIds();
        }
        finally {
          reader.close();
        }
      }

      List<ValueOrError<Identified<JobResource>, Identified<Exception>>> resources = jobIds.stream().map(id -> {

        ValueOrError<Identified<JobResource>, Identified<Exception>> result;

        try {
          JobResource job = client.findJob(id);
          result = ValueOrError.value(new Identified<JobResource>(id, job, isVerbose()));
        }
        catch (Exception error) {
          LOGGER.error("Fetch message result operation failed", error);
          result = ValueOrError.error(new Identified<Exception>(id, error, isVerbose()));
        }

        // The only per-id difference from resource-result is this writer call, which writes the
        // message result.
        writer.writeJobMessageResult(result);
        writer.flush();
        return result;
      }).collect(Collectors.toList());

      // Only asks whether some outcome failed. The thrown exception carries no per-id errors,
      // unlike the resource-result command.
      if (resources.stream().anyMatch(v -> !v.isOk())) {
        throw new CltBatchCommandExecutionException(CltExitCode.EXECUTION_ERROR, "Failed in fetching job JSON result");
      }
    }

  }

}
