package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request to submit a batch of jobs; also the format of the user's batch specification file.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BatchSubmitRequest {
    private String name;
    private String destinationUrl;
    private Map<String, BatchJobSubmitRequest> jobs = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    /**
     * @return the jobs of the batch by job name
     */
    public Map<String, BatchJobSubmitRequest> getJobs() {
        return jobs;
    }

    public void setJobs(Map<String, BatchJobSubmitRequest> jobs) {
        this.jobs = jobs;
    }
}
