/*
 * Prints the results of job and batch commands as text lines or indented JSON. Each public write
 * method passes a ValueOrError and a formatting function to write: an ok value is formatted and
 * printed to the output stream, and an error goes to writeError on the error stream. Both streams
 * are UTF-8 PrintWriters, and print flushes after every line, so lines on both streams appear in
 * the order they are written. Most text lines come from line, which pairs a label or id with a
 * value and leaves the value out when it is null.
 */
package com.valnorex.sky.clt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.base.Identified;
import com.valnorex.sky.clt.base.ValueOrError;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.job.manager.api.model.Batch;
import com.valnorex.sky.job.manager.api.model.Job;
import com.valnorex.sky.job.manager.api.model.WorkflowExecutorResult;
import com.valnorex.sky.job.manager.restclient.JobResource;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Command line output writer implementation
 * Writes results to the output stream and errors to the error stream, one result per id
 * starting with that id
 */
public class CltOutputWriterImpl implements CltOutputWriter
{
   /**
    * Separates the lines of multi-line results inside one printed text; println ends each text
    * with the same platform separator.
    */
   private static final String NEW_LINE = System.lineSeparator();
   /**
    * Shared by all instances; INDENT_OUTPUT makes the batch job map and the job body print as
    * multi-line, indented JSON.
    */
   private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

   private final PrintWriter out;
   private final PrintWriter err;

   /**
    * @param out the stream results are written to
    * @param err the stream errors are written to
    */
   public CltOutputWriterImpl(OutputStream out, OutputStream err)
   {
      // The charset is given explicitly so names and messages print the same whatever the platform
      // default is; neither writer autoflushes, so print flushes instead.
      this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      this.err = new PrintWriter(new OutputStreamWriter(err, StandardCharsets.UTF_8));
   }

   @Override
   public void flush()
   {
      out.flush();
      err.flush();
   }

   @Override
   public void writeJobId(ValueOrError<Identified<String>, Identified<Exception>> result)
   {
      // Prints only the result string of the Identified, not the id it is paired with.
      write(result, Identified::getResult);
   }

   @Override
   public void writeBatchId(ValueOrError<Identified<String>, Identified<Exception>> result)
   {
      write(result, Identified::getResult);
   }

   @Override
   public void writeJobStatus(ValueOrError<Identified<JobResource>, Identified<Exception>> result)
   {
      // One line of id and status, e.g. "42 RUNNING"; with a null status only "42" is printed.
      write(result, job -> line(job.getId(), job.getResult().getStatus()));
   }

   @Override
   public void writeBatchStatus(ValueOrError<Identified<Batch>, Identified<Exception>> result)
   {
      write(result, batch -> line(batch.getId(), batch.getResult().getStatus()));
   }

   @Override
   public void writeJobStatuses(List<ValueOrError<Identified<JobResource>, Identified<Exception>>> results)
   {
      results.forEach(this::writeJobStatus);
   }

   @Override
   public void writeJobStatusExtended(ValueOrError<Identified<JobResource>, Identified<Exception>> result)
   {
      // Null job fields still give a line with the bare label, e.g. "  Tag:", so the block always
      // has the same eight lines.
      write(result, resource -> {
         Job job = resource.getResult().getJob();
         return String.join(NEW_LINE,
                  line(resource.getId(), resource.getResult().getStatus()),
                  line("  Name:", job.getName()),
                  line("  Tag:", job.getTag()),
                  line("  Priority:", job.getPriority()),
                  line("  User:", job.getUser()),
                  line("  Batch:", job.getBatchId()),
                  line("  Submitted:", job.getSubmitted()),
                  line("  Finished:", job.getFinished()));
      });
   }

   @Override
   public void writeBatchStatusExtended(ValueOrError<Identified<Batch>, Identified<Exception>> result)
   {
      write(result, identified -> {
         Batch batch = identified.getResult();
         // Five fixed lines followed by one "  Job: name id" line per map entry, in the map's
         // iteration order, e.g. "  Job: align 17".
         return Stream.concat(
                  Stream.of(
                           line(identified.getId(), batch.getStatus()),
                           line("  Name:", batch.getName()),
                           line("  User:", batch.getUser()),
                           line("  Submitted:", batch.getSubmitted()),
                           line("  Destination:", batch.getDestinationUrl())),
                  batch.getJobs().entrySet().stream().map(job -> line("  Job:", job.getKey() + " " + job.getValue())))
                  .collect(Collectors.joining(NEW_LINE));
      });
   }

   @Override
   public void writeBatchJobMap(ValueOrError<Identified<Batch>, Identified<Exception>> result)
   {
      // Prints the name-to-id map as indented JSON, not as labelled lines.
      write(result, batch -> json(batch.getResult().getJobs()));
   }

   @Override
   public void writeJobResult(ValueOrError<Identified<JobResource>, Identified<Exception>> result)
   {
      // Status line, then the result URL line, then one "  Message:" line per job message.
      write(result, job -> Stream.concat(
               Stream.of(
                        line(job.getId(), job.getResult().getStatus()),
                        line("  Result:", job.getResult().getResultUrl())),
               messages(job.getResult()))
               .collect(Collectors.joining(NEW_LINE)));
   }

   @Override
   public void writeJobResults(List<ValueOrError<Identified<JobResource>, Identified<Exception>>> results)
   {
      // Each element is handled on its own, so an error element prints to the error stream and the
      // rest are still written.
      results.forEach(this::writeJobResult);
   }

   @Override
   public void writeResultFiles(WorkflowExecutorResult result)
   {
      // One URL per line on the output stream; file ETags are not printed.
      result.getOutputFiles().forEach(file -> print(out, file.getUrl()));
   }

   @Override
   public void writeJobMessageResult(ValueOrError<Identified<JobResource>, Identified<Exception>> result)
   {
      // The id line replaces the status line used by writeJobResult; only messages follow it.
      write(result, job -> Stream.concat(Stream.of(job.getId()), messages(job.getResult()))
               .collect(Collectors.joining(NEW_LINE)));
   }

   @Override
   public void writeJobResourceResult(ValueOrError<Identified<JobResource>, Identified<Exception>> result)
   {
      write(result, job -> json(job.getResult().getJob()));
   }

   @Override
   public void writeJobIntegrity(ValueOrError<Identified<JobResource>, Identified<Exception>> result)
   {
      // Reached only for ok results; errors go through writeError like everywhere else.
      write(result, job -> line(job.getId(), "Integrity check passed"));
   }

   @Override
   public void writeMessage(String message)
   {
      print(out, message);
   }

   @Override
   public void writeError(Identified<Exception> error)
   {
      // First line is the id and the exception message; with verbose messages each cause in the
      // chain adds a line, e.g. "7 Upload failed" then "  Caused by: timeout". A null message
      // leaves the bare id.
      StringBuilder text = new StringBuilder(line(error.getId(), error.getResult().getMessage()));
      if (error.isMessagesVerbose())
      {
         for (Throwable cause = error.getResult().getCause(); cause != null; cause = cause.getCause())
         {
            text.append(NEW_LINE).append(line("  Caused by:", cause.getMessage()));
         }
      }
      print(err, text.toString());
   }

   @Override
   public void writeConfiguration(CltParameters configuration)
   {
      Properties properties = configuration.getProperties();
      // Sorting the names through a TreeSet gives a stable alphabetical listing;
      // stringPropertyNames also covers values held in the properties' defaults.
      new TreeSet<>(properties.stringPropertyNames()).forEach(key -> print(out, key + "=" + properties.getProperty(key)));
   }

   @Override
   public void writeShutdownMessage(String shutdownMessage)
   {
      print(out, shutdownMessage);
   }

   @Override
   public void writeBatchValidationResult(ValueOrError<Identified<String>, Identified<Exception>> result)
   {
      write(result, specification -> line(specification.getId(), specification.getResult()));
   }

   @Override
   public void writeWorkflowParameters(WorkflowDescription wfDescription)
   {
      // The parameter writer writes to the same out writer but not through print, so the flush
      // here is what pushes its text to the stream.
      new CltOutputParameterWriter(out).writeWorkflowParameters(wfDescription);
      out.flush();
   }

   /**
    * The single place that chooses between the output and error streams for every
    * ValueOrError-based method.
    */
   private <T> void write(ValueOrError<Identified<T>, Identified<Exception>> result, Function<Identified<T>, String> format)
   {
      if (result.isOk())
      {
         print(out, format.apply(result.getValue()));
      }
      else
      {
         writeError(result.getError());
      }
   }

   private static String line(String label, Object value)
   {
      // A null value drops the separating space too, so the result is exactly the label.
      return value == null ? label : label + " " + value;
   }

   private static Stream<String> messages(JobResource job)
   {
      // A job with no messages list is treated as having an empty one, so it adds no lines.
      return Optional.ofNullable(job.getJob().getMessages()).orElse(List.of()).stream()
               .map(message -> line("  Message:", message));
   }

   private static String json(Object value)
   {
      try
      {
         return MAPPER.writeValueAsString(value);
      }
      catch (JsonProcessingException e)
      {
         // A serialization failure is reported as a CltIOException carrying the internal-error
         // exit code instead of a Jackson exception.
         throw new CltIOException(CltExitCode.INTERNAL_EXCEPTION_ERROR, "Unable to write JSON output", e);
      }
   }

   private static void print(PrintWriter writer, String text)
   {
      // Flushing after every text is needed because the writers do not autoflush; without it
      // output would sit in the buffer until flush is called.
      writer.println(text);
      writer.flush();
   }
}
