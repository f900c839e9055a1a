package com.valnorex.sky.job.manager.restclient;

import java.util.Locale;

/**
 * The priorities of a job.
 */
public enum JobPriority {
    LOW, MEDIUM, HIGH, ASAP;

    /**
     * @param value the name of the priority in any case, e.g. "high"
     * @return the priority
     * @throws IllegalArgumentException if there is no such priority
     */
    public static JobPriority fromString(String value) {
        return valueOf(value.toUpperCase(Locale.ROOT));
    }
}
