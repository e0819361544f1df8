package com.ZalnoRio.Socially.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;

/**
 * Shows a progress dialog with the given message while a call runs; a fault closes it and shows
 * the fault's message.
 */
public class DefaultCallback<T> extends BackendlessCallback<T> {

    private Context context;
    private ProgressDialog progressDialog;

    public DefaultCallback(Context context, String message) {
        this.context = context;
        progressDialog = ProgressDialog.show(context, "", message, true);
    }

    @Override
    public void handleResponse(T response) {
        progressDialog.dismiss();
    }

    @Override
    public void handleFault(BackendlessFault fault) {
        progressDialog.dismiss();
        Toast.makeText(context, fault.getMessage(), Toast.LENGTH_LONG).show();
    }
}
