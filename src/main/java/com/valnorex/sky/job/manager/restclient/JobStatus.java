package com.valnorex.sky.job.manager.restclient;

/**
 * The states of a job.
 */
public enum JobStatus {
    QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED
}
