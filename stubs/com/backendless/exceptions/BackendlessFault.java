/* Stand-in for the Backendless SDK's fault: a message and a code. */
package com.backendless.exceptions;

public class BackendlessFault {

    private final String message;
    private final String code;

    public BackendlessFault(String message, String code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
