/*
 * A job as read from the service's JSON, with unknown properties ignored and every value kept as
 * the string sent. CltOutputWriterImpl prints name, tag, priority, user, batch, submission and
 * finish times, result URL and messages from it, and writes the whole object as JSON for the job
 * resource output.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A job as answered by the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Job {
    /**
     * The output writer labels job lines with the id of the Identified wrapper, not with this
     * field.
     */
    private String jobId;
    private String name;
    private String tag;
    private String priority;
    private String status;
    private String user;
    private String batchId;
    /**
     * Both times are text; a null value prints as the bare label, e.g. "  Finished:".
     */
    private String submitted;
    private String finished;
    /**
     * Printed as the "  Result:" line of writeJobResult.
     */
    private String resultUrl;
    /**
     * Null when the answer has no messages; the output writer then prints no message lines.
     */
    private List<String> messages;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getSubmitted() {
        return submitted;
    }

    public void setSubmitted(String submitted) {
        this.submitted = submitted;
    }

    public String getFinished() {
        return finished;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
