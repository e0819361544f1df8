/* Part of the Backendless stand-in: the data service, a table per class (see Store). */
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

import java.util.HashMap;

public class PersistenceService {

    PersistenceService() {
    }

    public void mapTableToClass(String tableName, Class<?> type) {
        Store.mapTableToClass(tableName, type);
    }

    /** Gives the object its objectId (and created, the first time) and answers with it. */
    public <E> void save(E entity, AsyncCallback<E> callback) {
        Store.save(entity);
        Backendless.answer(callback, entity);
    }

    public <E> DataStore<E> of(Class<E> type) {
        return new DataStore<>(type);
    }

    public static class DataStore<E> {

        private final Class<E> type;

        DataStore(Class<E> type) {
            this.type = type;
        }

        public void find(BackendlessDataQuery query, AsyncCallback<BackendlessCollection<E>> callback) {
            try {
                Backendless.answer(callback, new BackendlessCollection<>(Store.find(type, query)));
            } catch (IllegalArgumentException e) {
                Backendless.fault(callback, e.getMessage(), "1017");
            }
        }

        public void findById(String id, AsyncCallback<E> callback) {
            Object found = Store.read(Store.tableOf(type), id, new HashMap<String, Object>());
            if (found == null) {
                Backendless.fault(callback, "Object not found", "1000");
            } else {
                Backendless.answer(callback, type.cast(found));
            }
        }

        /** Deletes by objectId and answers the time of deletion. */
        public void remove(E entity, AsyncCallback<Long> callback) {
            if (Store.remove(entity)) {
                Backendless.answer(callback, System.currentTimeMillis());
            } else {
                Backendless.fault(callback, "Object not found", "1000");
            }
        }
    }
}
