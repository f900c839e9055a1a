package com.valnorex.sky.job.manager.restclient;

/**
 * The version of a build, of this client or of the service.
 */
public interface VersionInfo {

    String getReleaseVersion();

    /**
     * @return the version of the service API, e.g. "v3"
     */
    String getJobManagerApiVersion();

    String getBuildId();

    String getScmVersion();
}
