package com.valnorex.sky.job.manager.restclient.errors;

/**
 * The GCE service found a request invalid.
 */
public class JobManagerValidationException extends JobManagerClientException {
    private static final long serialVersionUID = 1L;

    public JobManagerValidationException(String message) {
        super(message);
    }
}
