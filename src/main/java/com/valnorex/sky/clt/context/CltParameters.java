package com.valnorex.sky.clt.context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.util.StringUtils;
import com.valnorex.sky.clt.conf.ConfigureGroup.CltConfigurationCommand;
import com.valnorex.sky.job.manager.restclient.auth.AuthCredentials;
import com.valnorex.sky.job.manager.restclient.auth.AuthCredentialsProvider;

import java.net.URI;
import java.util.Properties;

/**
 * The user configuration of <b>gce</b>, kept as properties by {@link CltConfigurationStore}.
 */
public class CltParameters {

    private static final String AWS_ACCESS_KEY = "aws.accessKey";
    private static final String AWS_SECRET_KEY = "aws.secretKey";
    private static final String DATA_REGION_CONSTRAINT = "data.regionConstraint";
    private static final String JOB_MANAGER_USER = "jobmanager.user";
    private static final String JOB_MANAGER_AUTH_TOKEN = "jobmanager.authToken";
    private static final String JOB_MANAGER_URL = "jobmanager.url";
    private static final String JOB_MANAGER_REGION = "jobmanager.region";
    private static final String ALLOW_AUTO_SIGNING = "clt.allowAutoSigning";

    /** Path of the page where the service hands out the authentication token. */
    private static final String SECRET_KEY_PAGE_PATH = "/auth-token";

    private final Properties properties = new Properties();

    /**
     * Constructor.
     *
     * @param properties
     *            the configuration; values held in its defaults are taken too
     */
    public CltParameters(final Properties properties) {
        for (final String name : properties.stringPropertyNames()) {
            this.properties.setProperty(name, properties.getProperty(name));
        }
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * @return the service address, empty when not configured
     */
    public String getJobManagerUrl() {
        return properties.getProperty(JOB_MANAGER_URL, "");
    }

    public void setJobManagerUrl(final String url) {
        properties.setProperty(JOB_MANAGER_URL, url);
    }

    public void setJobManagerCredentials(final String user, final String authToken) {
        properties.setProperty(JOB_MANAGER_USER, user);
        properties.setProperty(JOB_MANAGER_AUTH_TOKEN, authToken);
    }

    /**
     * @return provider of the configured service user and authentication token
     */
    public AuthCredentialsProvider getAuthCredentialsProvider() {
        final AuthCredentials credentials = new AuthCredentials(properties.getProperty(JOB_MANAGER_USER),
                properties.getProperty(JOB_MANAGER_AUTH_TOKEN));
        return () -> credentials;
    }

    public void setAwsCredentials(final String accessKey, final String secretKey) {
        properties.setProperty(AWS_ACCESS_KEY, accessKey);
        properties.setProperty(AWS_SECRET_KEY, secretKey);
    }

    /**
     * @return the configured AWS credentials, or the AWS default provider chain when none are configured
     */
    public AWSCredentialsProvider getAwsCredentials() {
        final String accessKey = properties.getProperty(AWS_ACCESS_KEY);
        final String secretKey = properties.getProperty(AWS_SECRET_KEY);
        if (StringUtils.isNullOrEmpty(accessKey) || StringUtils.isNullOrEmpty(secretKey)) {
            return DefaultAWSCredentialsProviderChain.getInstance();
        }
        return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
    }

    /**
     * @return the region data must be located in: the configured constraint, else the service region
     */
    public String getDataRegionConstraint() {
        return properties.getProperty(DATA_REGION_CONSTRAINT, getGCEServiceRegion());
    }

    public void setDataRegionConstraint(final String region) {
        properties.setProperty(DATA_REGION_CONSTRAINT, region);
    }

    public String getGCEServiceRegion() {
        return properties.getProperty(JOB_MANAGER_REGION);
    }

    public void setGCEServiceRegion(final String region) {
        properties.setProperty(JOB_MANAGER_REGION, region);
    }

    public boolean getAllowAutoSigningProperty() {
        return Boolean.parseBoolean(properties.getProperty(ALLOW_AUTO_SIGNING,
                Boolean.toString(CltConfigurationCommand.DEFAULT_POLICY_AUTOSIGNING_ALLOWED)));
    }

    public void setAllowAutoSigningProperty(final boolean allowAutoSigning) {
        properties.setProperty(ALLOW_AUTO_SIGNING, Boolean.toString(allowAutoSigning));
    }

    /**
     * @return the page of the configured service that hands out the authentication token
     */
    public URI getSecretKeyPage() {
        return URI.create(getJobManagerUrl().replaceAll("/+$", "") + SECRET_KEY_PAGE_PATH);
    }
}
