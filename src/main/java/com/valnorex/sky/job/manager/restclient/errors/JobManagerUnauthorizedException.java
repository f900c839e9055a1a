/*
 * Lets callers handle refused credentials on their own, while a catch of the parent exception
 * still covers it.
 */
package com.valnorex.sky.job.manager.restclient.errors;

/**
 * The GCE service refused the credentials.
 */
public class JobManagerUnauthorizedException extends JobManagerClientException {
    private static final long serialVersionUID = 1L;

    public JobManagerUnauthorizedException(String message) {
        super(message);
    }
}
