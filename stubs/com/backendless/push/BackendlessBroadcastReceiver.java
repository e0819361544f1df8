/* Stand-in for the Backendless SDK's push receiver: it starts the push service with the push. */
package com.backendless.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackendlessBroadcastReceiver extends BroadcastReceiver {

    @SuppressWarnings({"rawtypes"})
    public Class getServiceClass() {
        return BackendlessPushService.class;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, getServiceClass());
        service.putExtras(intent);
        context.startService(service);
    }
}
