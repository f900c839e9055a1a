package com.valnorex.sky.job.manager.restclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

/**
 * The version of this client, read from its properties file.
 */
public class LocalVersionInfo implements VersionInfo {
    private final Properties properties = new Properties();

    /**
     * @param location the properties file with the keys releaseVersion, jobManagerApiVersion, buildId and scmVersion
     */
    public LocalVersionInfo(URL location) {
        try (InputStream in = location.openStream()) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the version information from " + location, e);
        }
    }

    @Override
    public String getReleaseVersion() {
        return properties.getProperty("releaseVersion");
    }

    @Override
    public String getJobManagerApiVersion() {
        return properties.getProperty("jobManagerApiVersion");
    }

    @Override
    public String getBuildId() {
        return properties.getProperty("buildId");
    }

    @Override
    public String getScmVersion() {
        return properties.getProperty("scmVersion");
    }
}
