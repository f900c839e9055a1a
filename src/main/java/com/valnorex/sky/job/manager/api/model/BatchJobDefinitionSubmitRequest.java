package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The workflow and the workflow parameters of a job of a {@link BatchSubmitRequest};
 * the outputs go to the destination of the batch.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BatchJobDefinitionSubmitRequest {
    private String workflowUrl;
    private Map<String, List<String>> parameters = new LinkedHashMap<>();

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public void setWorkflowUrl(String workflowUrl) {
        this.workflowUrl = workflowUrl;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, List<String>> parameters) {
        this.parameters = parameters;
    }
}
