/* Stand-in for the Backendless SDK's subscription options: a selector over message headers. */
package com.backendless.messaging;

public class SubscriptionOptions {

    private String selector;

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }
}
