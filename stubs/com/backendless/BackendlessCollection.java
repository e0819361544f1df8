/* Stand-in for the Backendless SDK's page of query results. */
package com.backendless;

import java.util.List;

public class BackendlessCollection<T> {

    private final List<T> data;

    BackendlessCollection(List<T> data) {
        this.data = data;
    }

    /** A mutable list: the app adds to and removes from it. */
    public List<T> getData() {
        return data;
    }
}
