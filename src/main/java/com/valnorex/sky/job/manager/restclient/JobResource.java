package com.valnorex.sky.job.manager.restclient;

import com.valnorex.sky.job.manager.api.model.Job;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

/**
 * A job of the service.
 */
public class JobResource {
    private final Job job;

    public JobResource(Job job) {
        this.job = job;
    }

    public String getJobId() {
        return job.getJobId();
    }

    public JobStatus getStatus() {
        return JobStatus.valueOf(job.getStatus());
    }

    /**
     * @return where the result of the job is, null while the job has none
     */
    public CloudDataPointer getResultUrl() {
        return (job.getResultUrl() == null) ? null : CloudDataPointerFactory.parse(job.getResultUrl());
    }

    public Job getJob() {
        return job;
    }
}
