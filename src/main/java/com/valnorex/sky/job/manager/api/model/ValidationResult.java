/*
 * The service's answer to a batch validation, read from JSON with unknown properties ignored.
 */
package com.valnorex.sky.job.manager.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The service's answer to the validation of a batch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationResult {

    /**
     * Why a batch is invalid.
     */
    public enum ErrorCodeEnum {
        NONE, INVALID_SPECIFICATION
    }

    /**
     * A primitive boolean, so an answer without a valid property reads as false.
     */
    private boolean valid;
    private ErrorCodeEnum errorCode;
    /**
     * The service's explanation for the result; null when the answer has none.
     */
    private String message;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public ErrorCodeEnum getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCodeEnum errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
