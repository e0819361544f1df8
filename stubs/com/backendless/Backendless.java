/*
 * Stand-in for the Backendless 3.x Android SDK and the Backendless service behind it, which can't
 * be had here. Users, data, messaging and files live in this process (files in a temporary folder)
 * for the life of the process. Every callback is posted to the main thread after the call returns.
 */
package com.backendless;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

public final class Backendless {

    public static final UserService UserService = new UserService();
    public static final PersistenceService Persistence = new PersistenceService();
    /** The same persistence service under its second name. */
    public static final PersistenceService Data = Persistence;
    public static final MessagingService Messaging = new MessagingService();
    public static final FileService Files = new FileService();

    static Context context;
    static String applicationId;
    private static Handler handler;

    private Backendless() {
    }

    public static void initApp(Context context, String applicationId, String secretKey, String version) {
        Backendless.context = context.getApplicationContext();
        Backendless.applicationId = applicationId;
        FileService.installUrlHandler();
    }

    static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    static <T> void answer(final AsyncCallback<T> callback, final T response) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                callback.handleResponse(response);
            }
        });
    }

    static void fault(final AsyncCallback<?> callback, final String message, final String code) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                callback.handleFault(new BackendlessFault(message, code));
            }
        });
    }
}
