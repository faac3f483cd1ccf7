package com.crittercism.internal;

import java.io.IOException;
import java.util.List;

/**
 * Type for creating HTTP requests when data related to data submission exists and should be
 * submitted.
 */
public abstract class RequestBuilder {
    /** Base URL. */
    public String baseUrl;
    /** App ID */
    public String appId;

    public RequestBuilder(String baseUrl, String appId) {
        this.baseUrl = baseUrl;
        this.appId = appId;
    }

    public abstract HttpRequest buildRequest(AgentConfig config,
                                             List<? extends PendingRecord> records)
            throws IOException;

}
