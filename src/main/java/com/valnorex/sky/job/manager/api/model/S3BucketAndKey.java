package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An S3 object, e.g. to ask the service whether it can access it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3BucketAndKey {
    private String bucket;
    private String key;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
