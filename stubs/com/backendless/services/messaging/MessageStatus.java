/* Stand-in for the Backendless SDK's answer to a publish. */
package com.backendless.services.messaging;

public class MessageStatus {
}
