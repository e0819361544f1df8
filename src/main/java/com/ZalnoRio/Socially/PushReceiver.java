/*
 * Tells the Backendless push broadcast receiver to pass incoming push messages to PushService.
 */
package com.ZalnoRio.Socially;

import com.backendless.push.BackendlessBroadcastReceiver;

public class PushReceiver extends BackendlessBroadcastReceiver {

    @SuppressWarnings({"rawtypes"})
    @Override
    public Class getServiceClass() {
        return PushService.class;
    }
}
