/*
 * A job's result file as read from JSON at the job's result URL, with unknown properties ignored.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The result of a job, the file found at the job's result URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowExecutorResult {
    private String status;
    /**
     * writeResultFiles iterates this list and prints the url of each file.
     */
    private List<FileReference> outputFiles;
    /**
     * Kept as received; the output writer does not print it.
     */
    private String logUrl;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<FileReference> getOutputFiles() {
        return outputFiles;
    }

    public void setOutputFiles(List<FileReference> outputFiles) {
        this.outputFiles = outputFiles;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }
}
