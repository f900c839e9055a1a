package com.valnorex.sky.job.manager.restclient;

import com.valnorex.sky.job.manager.api.model.JobSubmitRequest;

/**
 * Builds a {@link JobSubmitRequest}.
 */
public class JobSubmitRequestBuilder {
    private final JobDefinitionBuilder jobDefinitionBuilder = new JobDefinitionBuilder();
    private String name;
    private String tag;
    private String priority;

    public JobSubmitRequestBuilder setJobName(String name) {
        this.name = name;
        return this;
    }

    public JobSubmitRequestBuilder setJobTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * @param priority the name of a {@link JobPriority}, or null for the service's default
     * @return this builder
     */
    public JobSubmitRequestBuilder setJobPriority(String priority) {
        this.priority = priority;
        return this;
    }

    /**
     * @return the builder of the job definition of this request
     */
    public JobDefinitionBuilder jobDefinition() {
        return jobDefinitionBuilder;
    }

    public JobSubmitRequest build() {
        JobSubmitRequest request = new JobSubmitRequest();
        request.setName(name);
        request.setTag(tag);
        request.setPriority(priority);
        request.setJobDefinition(jobDefinitionBuilder.build());
        return request;
    }
}
