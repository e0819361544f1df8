/* Stand-in for the Backendless SDK's published message. */
package com.backendless.messaging;

import java.util.Map;

public class Message {

    private final String publisherId;
    private final Map<String, String> headers;
    private final Object data;
    private final long timestamp;

    public Message(String publisherId, Map<String, String> headers, Object data, long timestamp) {
        this.publisherId = publisherId;
        this.headers = headers;
        this.data = data;
        this.timestamp = timestamp;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
