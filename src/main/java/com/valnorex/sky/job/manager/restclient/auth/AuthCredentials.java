package com.valnorex.sky.job.manager.restclient.auth;

/**
 * The user and password (authentication token) used to access the service.
 */
public class AuthCredentials {
    private final String user;
    private final String password;

    public AuthCredentials(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
