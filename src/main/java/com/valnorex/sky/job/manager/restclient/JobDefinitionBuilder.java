package com.valnorex.sky.job.manager.restclient;

import com.valnorex.sky.job.manager.api.model.JobDefinition;
import com.valnorex.sky.utilities.url.CloudDataPointer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link JobDefinition}.
 */
public class JobDefinitionBuilder {
    /**
     * Stays null until setWorkflowUrl is called, and build passes it on as null.
     */
    private String workflowUrl;
    private String destinationUrl;
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();

    /**
     * Stores the pointer's string form; a null pointer throws NullPointerException here, not in
     * build.
     */
    public JobDefinitionBuilder setWorkflowUrl(CloudDataPointer workflowUrl) {
        this.workflowUrl = workflowUrl.toString();
        return this;
    }

    public JobDefinitionBuilder setDestinationUrl(CloudDataPointer destinationUrl) {
        this.destinationUrl = destinationUrl.toString();
        return this;
    }

    /**
     * Adds a value to a workflow parameter; the values of a parameter are kept in the order they are added.
     *
     * @param name the name of the parameter
     * @param value the value
     * @return this builder
     */
    public JobDefinitionBuilder addParameter(String name, String value) {
        // A repeated value is kept twice; names stay in order of their first use.
        parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    public JobDefinition build() {
        JobDefinition definition = new JobDefinition();
        definition.setWorkflowUrl(workflowUrl);
        definition.setDestinationUrl(destinationUrl);
        // The lists are copied, so later addParameter calls on this builder never change a
        // definition already built.
        Map<String, List<String>> copy = new LinkedHashMap<>();
        parameters.forEach((name, values) -> copy.put(name, new ArrayList<>(values)));
        definition.setParameters(copy);
        return definition;
    }
}
