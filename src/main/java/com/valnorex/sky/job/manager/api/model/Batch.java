/*
 * A batch as read from the service's JSON; unknown properties are ignored, so extra fields in the
 * answer do not make parsing fail. Every value is kept as the string the service sent, and
 * CltOutputWriterImpl prints status, name, user, submission time, destination and jobs from it.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A batch of jobs as answered by the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Batch {
    private String id;
    private String name;
    private String user;
    /**
     * Not parsed or checked against a fixed set; it is printed exactly as received.
     */
    private String status;
    /**
     * Kept as text, so any format the service uses passes through unchanged.
     */
    private String submitted;
    private String destinationUrl;
    /**
     * Maps job name to job id; null when the answer has no jobs property.
     */
    private Map<String, String> jobs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubmitted() {
        return submitted;
    }

    public void setSubmitted(String submitted) {
        this.submitted = submitted;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    /**
     * @return the ids of the jobs of the batch by job name
     */
    public Map<String, String> getJobs() {
        return jobs;
    }

    public void setJobs(Map<String, String> jobs) {
        this.jobs = jobs;
    }
}
