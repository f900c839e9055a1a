package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The request to modify a job.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobModificationRequest {

    /**
     * The priorities of a job.
     */
    public enum PriorityEnum {
        LOW, MEDIUM, HIGH, ASAP;

        /**
         * @param value the name of the priority, e.g. "HIGH"
         * @return the priority
         * @throws IllegalArgumentException if there is no such priority
         */
        @JsonCreator
        public static PriorityEnum fromValue(String value) {
            return valueOf(value);
        }

        @JsonValue
        public String getValue() {
            return name();
        }
    }

    private PriorityEnum priority;

    public PriorityEnum getPriority() {
        return priority;
    }

    public void setPriority(PriorityEnum priority) {
        this.priority = priority;
    }
}
