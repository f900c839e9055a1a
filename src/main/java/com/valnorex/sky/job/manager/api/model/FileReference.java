/*
 * One output file of a job result, read from JSON with unknown properties ignored;
 * writeResultFiles prints only its url.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An output file of a job and its ETag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileReference {
    private String url;
    /**
     * Kept as received; writeResultFiles does not print it.
     */
    private String etag;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
