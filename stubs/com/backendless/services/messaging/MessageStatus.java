/* Stand-in for the Backendless SDK's answer to a publish. */
package com.backendless.services.messaging;

public class MessageStatus {

    private final String messageId;

    public MessageStatus(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
