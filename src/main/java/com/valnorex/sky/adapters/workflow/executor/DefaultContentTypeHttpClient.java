package com.valnorex.sky.adapters.workflow.executor;

import java.util.Collections;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Creates the Apache {@link HttpClient} used under Google's ApacheHttpTransport.
 * That transport configures the client through its (legacy) parameters, so the client is a
 * {@link SystemDefaultHttpClient}.
 */
public final class DefaultContentTypeHttpClient {

    private DefaultContentTypeHttpClient() {
    }

    /**
     * @return a client that sends the JSON content type by default and honours the JVM's system properties,
     *         e.g. its trust store (javax.net.ssl.trustStore) and proxy
     */
    @SuppressWarnings("deprecation")
    public static HttpClient newHttpClient() {
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        client.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, Collections.singletonList(
                new BasicHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType())));
        return client;
    }
}
