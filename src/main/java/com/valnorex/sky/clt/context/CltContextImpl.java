/*
 * Holds the state of one command-line run: the resolved configuration profile path, the loaded
 * parameters, a region provider, local version info, the invocation arguments, and the input,
 * output and error streams. Most collaborators are built on first request and cached in fields, so
 * the constructor only resolves the path, loads parameters and creates the region provider and
 * version info. updateConfiguration drops the cached parameters and job manager client, so the
 * next getters rebuild them from the changed store. Replacing the output or error stream drops the
 * cached writer, which is rebuilt from the current streams. MultiplexOutputStream copies each
 * write, flush and close to every destination stream in array order.
 */
package com.valnorex.sky.clt.context;

import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.valnorex.sky.adapters.workflow.executor.DefaultContentTypeHttpClient;
import com.valnorex.sky.clt.CltConfigHelper;
import com.valnorex.sky.clt.base.CltServiceRegionProvider;
import com.valnorex.sky.clt.errors.CltConfigurationException;
import com.valnorex.sky.clt.errors.CltMissingCredentialsException;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.job.manager.api.ApiClient;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.LocalVersionInfo;
import com.valnorex.sky.job.manager.restclient.VersionInfo;
import com.valnorex.sky.job.manager.restclient.auth.AuthCredentials;
import com.valnorex.sky.job.manager.restclient.auth.AuthCredentialsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.util.Assert;

/**
 * A really lazy {@link CltContext} implementation
 * It initializes various stuff (e.g {@link JobManagerClient}) only when the first
 * access to it is invoked
 */
public class CltContextImpl
        implements CltContext
{
   private final Path configurationPath;
   private final CltServiceRegionProvider regionProvider;
   private final boolean verbose;
   private S3ClientCache s3ClientCache;
   private JobManagerClient jobManagerClient;
   private CltParameters configuration;
   /**
    * Only stored and returned here; false until setLogLevelLocked changes it.
    */
   private boolean logLevelLocked = false;
   private CltOutputWriter outputWriter;
   /**
    * Null until set or first requested; the default writes to System.out alone.
    */
   private MultiplexOutputStream outputStream;
   private MultiplexOutputStream errorStream;
   private InputStream inputStream;
   private final List<String> args;
   private final VersionInfo localVersionInfo;


   public CltContextImpl(String confProfileName, boolean verbose, String... args)
   {
      // A null profile name falls back to the name CltConfigHelper.findEnvironmentProfileName
      // returns.
      String namedProfileName = (confProfileName == null ? CltConfigHelper.findEnvironmentProfileName() : confProfileName);
      this.configurationPath = CltConfigHelper.getConfigurationPathForProfile(namedProfileName);

      // Spring's Assert throws IllegalArgumentException, so a relative profile path stops
      // construction.
      Assert.isTrue(this.configurationPath.isAbsolute(), "Configuration path is not absolute");
      this.verbose = verbose;
      // A null varargs array becomes an empty list; otherwise the list is a fixed-size view backed
      // by the passed array.
      this.args = Optional.ofNullable(args).map(Arrays::asList)
               .orElse(Collections.emptyList());
      // Parameters are loaded eagerly and cached, so getConfiguration does not hit the store until
      // updateConfiguration clears this field.
      this.configuration = getConfigurationStore().loadParameters();
      // Receives this context while it is still being built; configuration is already loaded
      // above, but localVersionInfo is assigned only afterwards.
      this.regionProvider = new CltServiceRegionProvider(this);
      this.localVersionInfo = new LocalVersionInfo(getClass().getResource("/application.properties"));
   }

   @Override
   public S3ClientCache getS3ClientCache()
   {
      // Built once from the credentials and region at first call; updateConfiguration does not
      // reset it.
      if (s3ClientCache == null)
      {
         s3ClientCache = new S3ClientCache(getConfiguration().getAwsCredentials(), getRegionProvider());
      }
      return s3ClientCache;
   }

   @Override
   public boolean isLogLevelLocked()
   {
      return logLevelLocked;
   }

   @Override
   public void setLogLevelLocked(boolean isLocked)
   {
      this.logLevelLocked = isLocked;
   }

   @Override
   public void updateConfiguration(Consumer<CltParameters> configConsumer)
   {
      // Clearing the client first makes the next getJobManagerClient call read the new URL and
      // credentials.
      setJobManagerClient(null);
      getConfigurationStore().updateConfiguration(configConsumer);
      // Reset after the store write so getConfiguration reloads the updated values rather than the
      // stale copy.
      this.configuration = null;
   }

   @Override
   public CltParameters getConfiguration()
   {
      if (configuration == null)
      {
         configuration = getConfigurationStore().loadParameters();
      }
      return configuration;
   }

   private CltConfigurationStore getConfigurationStore()
   {
      // A fresh store object per call; it keeps no state here between calls.
      return new CltConfigurationStore(this.configurationPath, verbose);
   }

   @Override
   public CltServiceRegionProvider getRegionProvider()
   {
      return regionProvider;
   }

   @Override
   public JobManagerClient getJobManagerClient()
   {
      // Cached until setJobManagerClient(null) or updateConfiguration clears it.
      if (jobManagerClient == null)
      {

         AuthCredentialsProvider credentialsProvider =
                  getConfiguration().getAuthCredentialsProvider();

         final AuthCredentials credentials = credentialsProvider.getCredentials();

         // User and password must both be non-null; empty strings pass this check.
         if (credentials == null || credentials.getUser() == null || credentials.getPassword() == null)
         {
            throw new CltMissingCredentialsException("Service credentials are not provided");
         }
         // An empty URL fails before any HTTP transport or client is created.
         if (getConfiguration().getJobManagerUrl().isEmpty())
         {
            throw new CltConfigurationException("Service end point not configured. Please run gce config service.");
         }

         // 5 minutes is 300000 ms, which fits in an int.
         int readTimeOut = (int) Duration.ofMinutes(5).toMillis();
         HttpRequestInitializer basicAuthenticationInitializer
                  = new BasicAuthentication(credentials.getUser(), credentials.getPassword());
         // Wraps basic auth so every request gets its credentials first and then the 300000 ms
         // read timeout.
         HttpRequestInitializer readTimeOutInitializer = request -> {
            basicAuthenticationInitializer.initialize(request);
            request.setReadTimeout(readTimeOut);
         };

         ApacheHttpTransport transport = new ApacheHttpTransport(DefaultContentTypeHttpClient.newHttpClient());
         ApiClient client =
                  new ApiClient(getConfiguration().getJobManagerUrl(), transport, readTimeOutInitializer, null, verbose);
         jobManagerClient = new JobManagerClient(client);
      }
      return jobManagerClient;
   }

   @Override
   public CltInputReader getInputReader()
   {
      // A new reader each call, all over the same stream, which defaults to System.in.
      return new CltInputReaderImpl(getInputStream());
   }

   @Override
   public CltOutputWriter getOutputWriter()
   {
      if (outputWriter == null)
      {
         outputWriter = new CltOutputWriterImpl(getOutputStream(), getErrorStream());
      }
      return outputWriter;
   }

   @Override
   public void close()
   {
      // getOutputWriter creates a writer when none exists, so this branch always runs and may
      // build a writer just to flush it.
      if (this.getOutputWriter() != null)
      {
         this.getOutputWriter().flush();
      }
      // Flushed separately so output written to System.out outside the writer is also pushed out.
      System.out.flush();
   }

   /**
    * Set JobManagerClient
    *
    * @param jobManagerClient JobManagerClient to set
    */
   public void setJobManagerClient(JobManagerClient jobManagerClient)
   {
      // Passing null forces the next getJobManagerClient call to build a new client.
      this.jobManagerClient = jobManagerClient;
   }

   /**
    * Set Output Writer
    *
    * @param outputWriter outputWriter to set
    */
   public void setOutputWriter(CltOutputWriter outputWriter)
   {
      this.outputWriter = outputWriter;
   }

   @Override
   public void setInputStream(InputStream inputStream)
   {
      this.inputStream = inputStream;
   }

   private InputStream getInputStream()
   {
      if (inputStream == null)
      {
         inputStream = System.in;
      }
      return inputStream;
   }

   @Override
   public void setOutputStream(OutputStream outputStream, boolean disableSystemOut)
   {
      // With disableSystemOut true only the given stream receives output; otherwise System.out
      // gets each write first, then the given stream.
      if (disableSystemOut)
      {
         this.outputStream = new MultiplexOutputStream(outputStream);
      }
      else
      {
         this.outputStream = new MultiplexOutputStream(System.out, outputStream);
      }
      // Drops the cached writer so the next getOutputWriter wraps the new stream.
      this.outputWriter = null;
   }

   @Override
   public void setErrorStream(OutputStream errorStream, boolean disableSystemErr)
   {
      if (disableSystemErr)
      {
         this.errorStream = new MultiplexOutputStream(errorStream);
      }
      else
      {
         this.errorStream = new MultiplexOutputStream(System.err, errorStream);
      }
      // Same reason as in setOutputStream: the writer must be rebuilt over the new error stream.
      this.outputWriter = null;
   }

   @Override
   public MultiplexOutputStream getOutputStream()
   {
      if (outputStream == null)
      {
         // Default when no stream was set: System.out only.
         outputStream = new MultiplexOutputStream(System.out);
      }
      return outputStream;
   }

   @Override
   public List<String> getInvocationArguments()
   {
      return args;
   }

   private MultiplexOutputStream getErrorStream()
   {
      if (this.errorStream == null)
      {
         // Default when no stream was set: System.err only.
         this.errorStream = new MultiplexOutputStream(System.err);
      }
      return errorStream;
   }

   @Override
   public VersionInfo getLocalVersionInfo()
   {
      return localVersionInfo;
   }


   /**
    * {@link OutputStream} implementation that multiplexes several sub-streams
    */
   public static class MultiplexOutputStream extends OutputStream {
      private final OutputStream[] destinationStreams;

      public MultiplexOutputStream(OutputStream... destinationStreams)
      {
         // Only the array itself is checked; null elements would fail on first use.
         Assert.notNull(destinationStreams, "destinationStreams cannot be null.");
         this.destinationStreams = destinationStreams;
      }


      @Override
      public void flush() throws IOException
      {
         for (OutputStream s : destinationStreams)
         {
            s.flush();
         }
      }

      @Override
      public void write(byte[] b) throws IOException
      {
         // Forwards the whole array to each destination instead of going through OutputStream's
         // default per-range path.
         for(OutputStream s : destinationStreams)
         {
            s.write(b);
         }
      }

      @Override
      public void close() throws IOException
      {
         // Closes every destination, including System.out or System.err when they are among them.
         for (OutputStream s : destinationStreams)
         {
            s.close();
         }
      }

      @Override
      public void write(int b) throws IOException
      {
         for (OutputStream s : destinationStreams)
         {
            s.write(b);
         }
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
         // The same range goes to each destination; a failure in one stops delivery to those after
         // it.
         for (OutputStream s : destinationStreams)
         {
            s.write(b, off, len);
         }
      }
   }

   @Override
   public Path getConfigurationPath()
   {
      return this.configurationPath;
   }
}
