package com.valnorex.sky.clt.context;

import com.valnorex.sky.clt.base.CltServiceRegionProvider;
import com.valnorex.sky.clt.help.file.S3ClientCache;
import com.valnorex.sky.job.manager.restclient.JobManagerClient;
import com.valnorex.sky.job.manager.restclient.VersionInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Context an instance of non-static <b>gce</b> executes in.
 */
public interface CltContext extends AutoCloseable {
    /**
     * Obtain update of client configuration as properties.
     *
     * @param configuration
     *            function that makes the changes to requested client configuration
     */
    void updateConfiguration(Consumer<CltParameters> configuration);

    /**
     * Returns the configuration path.
     *
     * @return the configuration path
     */
    Path getConfigurationPath();

    /**
     * Obtain client configuration.
     *
     * @return client configuration parameters
     */
    CltParameters getConfiguration();

    /**
     * Obtains Job Manager client
     *
     * @return Job Manager client
     */
    JobManagerClient getJobManagerClient();

    /**
     * Obtains region provider
     *
     * @return Region provider
     */
    CltServiceRegionProvider getRegionProvider();

    /**
     * Obtain S3 client cache.
     *
     * @return the S3 client cache
     */
    S3ClientCache getS3ClientCache();

    /**
     * Obtains stdin reader
     *
     * @return Stdin reader
     */
    CltInputReader getInputReader();

    /**
     * Set standard input to the given stream.
     *
     * @param inputStream
     *            the stream to set as stdin
     */
    void setInputStream(InputStream inputStream);

    /**
     * Obtains stdout writer
     *
     * @return Stdout writer
     */
    CltOutputWriter getOutputWriter();

    /**
     * Obtain stream used for command output.
     *
     * @return the current command output stream
     */
    OutputStream getOutputStream();

    /**
     * Set standard output to the given stream.
     *
     * The given stream will be used for command returned data/information/results.
     *
     * @param outputStream
     *            the default output stream
     * @param disableSystemOut
     *            indicates if the output goes to the given stream only, and not to System.out as well
     */
    void setOutputStream(OutputStream outputStream, boolean disableSystemOut);

    /**
     * Set standard error to the given stream.
     *
     * @param errorStream
     *            the default error stream
     * @param disableSystemErr
     *            indicates if the errors go to the given stream only, and not to System.err as well
     */
    void setErrorStream(OutputStream errorStream, boolean disableSystemErr);


    /**
     * Indicates if the log-level locking is in place.
     *
     * @return is the log-level locking is in place
     */
    boolean isLogLevelLocked();

    /**
     * Turns on/off the log-level lock.
     *
     * @param locked
     *            whether the locking is in place or not
     */
    void setLogLevelLocked(boolean locked);

    /**
     * Closes the context properly.
     *
     * @throws RuntimeException
     *             when the close procedure fails
     */
    @Override
    void close() throws RuntimeException;

    /**
     * Retrieve this gce instance version info.
     *
     * @return gce version info.
     */
    VersionInfo getLocalVersionInfo();

    /**
     * Obtain command line arguments gce was invoked with.
     *
     * @return invocation arguments
     */
    List<String> getInvocationArguments();
}
