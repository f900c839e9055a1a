package com.valnorex.sky.job.manager.restclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMethods;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.util.escape.CharEscapers;
import com.valnorex.sky.job.manager.api.ApiClient;
import com.valnorex.sky.job.manager.api.model.Batch;
import com.valnorex.sky.job.manager.api.model.BatchSubmitRequest;
import com.valnorex.sky.job.manager.api.model.Job;
import com.valnorex.sky.job.manager.api.model.JobModificationRequest;
import com.valnorex.sky.job.manager.api.model.JobSubmitRequest;
import com.valnorex.sky.job.manager.api.model.S3BucketAndKey;
import com.valnorex.sky.job.manager.api.model.ValidationResult;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerClientException;
import com.valnorex.sky.job.manager.restclient.errors.JobManagerUnauthorizedException;

import java.io.IOException;

/**
 * Client of the REST API (v3) of the GCE service.
 */
public class JobManagerClient {
    private static final String API_PATH = "api/v3/";
    private static final String JSON_TYPE = "application/json";

    private final ApiClient apiClient;

    public JobManagerClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * @return the version and region of the service
     * @throws JobManagerClientException if the call fails
     */
    public RemoteVersionInfo getServiceInformation() throws JobManagerClientException {
        return call(HttpMethods.GET, "info", null, RemoteVersionInfo.class);
    }

    /**
     * @return true if the service only accepts signed S3 URLs
     * @throws JobManagerClientException if the call fails
     */
    public boolean getSigningPolicy() throws JobManagerClientException {
        return call(HttpMethods.GET, "signing-policy", null, JsonNode.class).path("signingRequired").asBoolean();
    }

    /**
     * @param bucketAndKey the S3 object
     * @return true if the service can access the S3 object without a signed URL
     * @throws JobManagerClientException if the call fails
     */
    public boolean isS3UriAccessible(S3BucketAndKey bucketAndKey) throws JobManagerClientException {
        return call(HttpMethods.POST, "s3/accessible", bucketAndKey, JsonNode.class).path("accessible").asBoolean();
    }

    /**
     * @param request the job to submit
     * @return the submitted job
     * @throws JobManagerClientException if the call fails
     */
    public JobResource createJob(JobSubmitRequest request) throws JobManagerClientException {
        return new JobResource(call(HttpMethods.POST, "jobs", request, Job.class));
    }

    /**
     * @param jobId the id of the job
     * @return the job
     * @throws JobManagerClientException if the call fails, e.g. the job is unknown
     */
    public JobResource findJob(String jobId) throws JobManagerClientException {
        return new JobResource(call(HttpMethods.GET, "jobs/" + escape(jobId), null, Job.class));
    }

    /**
     * @param jobId the id of the job
     * @return the cancelled job
     * @throws JobManagerClientException if the call fails, e.g. the job has finished
     */
    public JobResource cancelJob(String jobId) throws JobManagerClientException {
        return new JobResource(call(HttpMethods.POST, "jobs/" + escape(jobId) + "/cancel", null, Job.class));
    }

    /**
     * @param jobId the id of the job
     * @param modification the changes to the job
     * @return the modified job
     * @throws JobManagerClientException if the call fails, e.g. the job has finished
     */
    public JobResource modifyJob(String jobId, JobModificationRequest modification) throws JobManagerClientException {
        return new JobResource(call(HttpMethods.PUT, "jobs/" + escape(jobId), modification, Job.class));
    }

    /**
     * @param request the batch to submit
     * @return the submitted batch
     * @throws JobManagerClientException if the call fails, e.g. the batch is invalid
     */
    public Batch createBatch(BatchSubmitRequest request) throws JobManagerClientException {
        return call(HttpMethods.POST, "batches", request, Batch.class);
    }

    /**
     * @param request the batch to validate
     * @return whether the service would accept the batch
     * @throws JobManagerClientException if the call fails
     */
    public ValidationResult validateBatch(BatchSubmitRequest request) throws JobManagerClientException {
        return call(HttpMethods.POST, "batches/validate", request, ValidationResult.class);
    }

    /**
     * @param batchId the id of the batch
     * @return the batch
     * @throws JobManagerClientException if the call fails, e.g. the batch is unknown
     */
    public Batch findBatch(String batchId) throws JobManagerClientException {
        return call(HttpMethods.GET, "batches/" + escape(batchId), null, Batch.class);
    }

    /**
     * Cancels the unfinished jobs of a batch.
     *
     * @param batchId the id of the batch
     * @return the batch
     * @throws JobManagerClientException if the call fails
     */
    public Batch cancelBatch(String batchId) throws JobManagerClientException {
        return call(HttpMethods.POST, "batches/" + escape(batchId) + "/cancel", null, Batch.class);
    }

    private static String escape(String id) {
        return CharEscapers.escapeUriPath(id);
    }

    /**
     * Sends a request to the service and reads its JSON answer.
     *
     * @param method the HTTP method
     * @param path the path below the API path
     * @param body the object to send as JSON, or null
     * @param answerType the type of the answer
     * @return the answer
     * @throws JobManagerClientException if the service cannot be reached or answers with an error
     */
    private <T> T call(String method, String path, Object body, Class<T> answerType)
            throws JobManagerClientException {
        ObjectMapper objectMapper = apiClient.getObjectMapper();
        String basePath = apiClient.getBasePath();
        String url = (basePath.endsWith("/") ? basePath : basePath + "/") + API_PATH + path;
        try {
            HttpContent content = (body == null) ? null : new ByteArrayContent(JSON_TYPE, objectMapper.writeValueAsBytes(body));
            HttpRequest request = apiClient.getHttpRequestFactory().buildRequest(method, new GenericUrl(url), content);
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse response = request.execute();
            try {
                if (response.isSuccessStatusCode()) {
                    return objectMapper.readValue(response.getContent(), answerType);
                }
                String message = getErrorMessage(response, objectMapper);
                int status = response.getStatusCode();
                if (status == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED || status == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
                    throw new JobManagerUnauthorizedException(message);
                }
                throw new JobManagerClientException(message);
            } finally {
                response.disconnect();
            }
        } catch (IOException e) {
            throw new JobManagerClientException("Request " + method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * @return the message of the service's error answer, or its status line if it has none
     */
    private static String getErrorMessage(HttpResponse response, ObjectMapper objectMapper) throws IOException {
        String statusLine = response.getStatusCode() + " " + response.getStatusMessage();
        try {
            String message = objectMapper.readTree(response.parseAsString()).path("message").asText();
            return message.isEmpty() ? statusLine : message;
        } catch (JsonProcessingException e) {
            return statusLine;
        }
    }
}
