/*
 * Checked exception for a failed service call; catching it also catches the unauthorized and
 * validation subclasses, and the two-argument constructor keeps the underlying cause.
 */
package com.valnorex.sky.job.manager.restclient.errors;

/**
 * A call to the GCE service failed.
 */
public class JobManagerClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobManagerClientException(String message) {
        super(message);
    }

    public JobManagerClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
