/* Stand-in for the Backendless SDK's push policies: ONLY pushes, ALSO pushes and publishes. */
package com.backendless.messaging;

public enum PushPolicyEnum {
    ONLY,
    ALSO
}
