/*
 * The request to submit one job, sent as JSON with NON_NULL inclusion, so unset name, tag,
 * priority or definition are not sent.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The request to submit a job.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobSubmitRequest {
    private String name;
    private String tag;
    /**
     * A plain string, not checked against PriorityEnum before the request is sent.
     */
    private String priority;
    private JobDefinition jobDefinition;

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

    public JobDefinition getJobDefinition() {
        return jobDefinition;
    }

    public void setJobDefinition(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }
}
