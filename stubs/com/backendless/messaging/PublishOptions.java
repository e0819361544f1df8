/* Stand-in for the Backendless SDK's publish options: the publisher id and the headers. */
package com.backendless.messaging;

import java.util.HashMap;
import java.util.Map;

public class PublishOptions {

    private String publisherId;
    private final Map<String, String> headers = new HashMap<>();

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
