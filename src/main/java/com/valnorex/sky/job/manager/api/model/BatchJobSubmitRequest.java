/*
 * One job entry of a batch submission; with NON_NULL inclusion an unset tag, priority or
 * definition is left out of the JSON. It carries no name of its own, since the name is its key in
 * the batch's jobs map.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A job of a {@link BatchSubmitRequest}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BatchJobSubmitRequest {
    private String tag;
    /**
     * A free string here, not the PriorityEnum of JobModificationRequest, so its value is not
     * checked before it is sent.
     */
    private String priority;
    private BatchJobDefinitionSubmitRequest jobDefinition;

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

    public BatchJobDefinitionSubmitRequest getJobDefinition() {
        return jobDefinition;
    }

    public void setJobDefinition(BatchJobDefinitionSubmitRequest jobDefinition) {
        this.jobDefinition = jobDefinition;
    }
}
