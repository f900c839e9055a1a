package com.valnorex.sky.job.manager.restclient.auth;

/**
 * Provides the credentials used to access the service.
 */
public interface AuthCredentialsProvider {
    /**
     * @return the credentials, whose parts are null when they are not known
     */
    AuthCredentials getCredentials();
}
