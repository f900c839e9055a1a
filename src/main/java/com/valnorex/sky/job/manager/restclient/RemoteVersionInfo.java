/*
 * Holds the versions and AWS region that the service reports about itself, filled by Jackson
 * through the no-argument constructor and the setters. The class annotation makes Jackson skip
 * JSON fields it does not know, so new fields in the service's answer do not break parsing. Any
 * field missing from the answer stays null.
 */
package com.valnorex.sky.job.manager.restclient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The version and the region of the service, as answered by the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteVersionInfo implements VersionInfo {
    private String releaseVersion;
    private String jobManagerApiVersion;
    private String buildId;
    private String scmVersion;
    /**
     * The region is the only field outside VersionInfo, so callers can reach it only through this
     * class, not through the interface.
     */
    private String region;

    @Override
    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    @Override
    public String getJobManagerApiVersion() {
        return jobManagerApiVersion;
    }

    public void setJobManagerApiVersion(String jobManagerApiVersion) {
        this.jobManagerApiVersion = jobManagerApiVersion;
    }

    @Override
    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    @Override
    public String getScmVersion() {
        return scmVersion;
    }

    public void setScmVersion(String scmVersion) {
        this.scmVersion = scmVersion;
    }

    /**
     * @return the AWS region the service runs in
     */
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
