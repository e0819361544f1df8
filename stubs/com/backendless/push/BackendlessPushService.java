/* Stand-in for the Backendless SDK's push service: each start hands its push to onMessage. */
package com.backendless.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class BackendlessPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessage(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onRegistered(Context context, String registrationId) {
    }

    public boolean onMessage(Context context, Intent intent) {
        return false;
    }

    public void onError(Context context, String message) {
    }
}
