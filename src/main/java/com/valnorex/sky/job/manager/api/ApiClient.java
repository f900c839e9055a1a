package com.valnorex.sky.job.manager.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds what is needed to call the GCE service: its base path, the factory of
 * authenticated HTTP requests and the JSON mapper.
 */
public class ApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiClient.class);

    private final String basePath;
    private final HttpRequestFactory httpRequestFactory;
    private final ObjectMapper objectMapper;

    /**
     * @param basePath the URL of the service
     * @param transport the HTTP transport
     * @param initializer initializes every request (e.g. authentication, time outs)
     * @param objectMapper the JSON mapper, null for a default one
     * @param verbose if true, every request and the status of its answer are logged at debug level
     */
    public ApiClient(String basePath, HttpTransport transport, HttpRequestInitializer initializer,
            ObjectMapper objectMapper, boolean verbose) {
        this.basePath = basePath;
        this.objectMapper = (objectMapper == null) ? new ObjectMapper() : objectMapper;
        HttpRequestInitializer requestInitializer = initializer;
        if (verbose) {
            requestInitializer = request -> {
                initializer.initialize(request);
                request.setResponseInterceptor(response -> LOGGER.debug("{} {} -> {} {}",
                        request.getRequestMethod(), request.getUrl(), response.getStatusCode(),
                        response.getStatusMessage()));
            };
        }
        this.httpRequestFactory = transport.createRequestFactory(requestInitializer);
    }

    public String getBasePath() {
        return basePath;
    }

    public HttpRequestFactory getHttpRequestFactory() {
        return httpRequestFactory;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
