/*
 * What a single submitted job runs: workflow URL, output destination and workflow parameters, sent
 * as JSON with null fields left out.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * The workflow a job runs, where its outputs go and its workflow parameters.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobDefinition {
    private String workflowUrl;
    private String destinationUrl;
    /**
     * Parameter name to its list of values, so a name can carry several values; unlike the batch
     * job definition this map starts null and is then not sent at all.
     */
    private Map<String, List<String>> parameters;

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public void setWorkflowUrl(String workflowUrl) {
        this.workflowUrl = workflowUrl;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, List<String>> parameters) {
        this.parameters = parameters;
    }
}
