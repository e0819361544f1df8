/* Stand-in for the Backendless SDK's callback whose fault, unless handled, is thrown. */
package com.backendless.async.callback;

import com.backendless.exceptions.BackendlessFault;

public abstract class BackendlessCallback<T> implements AsyncCallback<T> {

    @Override
    public void handleFault(BackendlessFault fault) {
        throw new IllegalStateException(fault.getMessage());
    }
}
