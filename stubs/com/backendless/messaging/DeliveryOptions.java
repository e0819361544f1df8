/* Stand-in for the Backendless SDK's delivery options: the push policy. */
package com.backendless.messaging;

public class DeliveryOptions {

    private PushPolicyEnum pushPolicy;

    public void setPushPolicy(PushPolicyEnum pushPolicy) {
        this.pushPolicy = pushPolicy;
    }

    public PushPolicyEnum getPushPolicy() {
        return pushPolicy;
    }
}
