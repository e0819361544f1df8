/*
 * Part of the Backendless stand-in: the data service's tables, one per class (BackendlessUser's is
 * Users). A list or array of objects in a field or property is a relation, kept as references by
 * objectId and read back as an array of the related class from the current rows.
 */
package com.backendless;

import com.backendless.persistence.BackendlessDataQuery;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {

    static final String USERS = "Users";

    private static final class Relation {
        final String table;
        final List<String> ids;

        Relation(String table, List<String> ids) {
            this.table = table;
            this.ids = ids;
        }
    }

    private static final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    private static final Map<String, Class<?>> classes = new HashMap<>();
    private static long lastCreated;

    private Store() {
    }

    static void mapTableToClass(String table, Class<?> type) {
        classes.put(table, type);
    }

    static String tableOf(Class<?> type) {
        if (type == BackendlessUser.class) {
            return USERS;
        }
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            if (entry.getValue() == type) {
                return entry.getKey();
            }
        }
        classes.put(type.getSimpleName(), type);
        return type.getSimpleName();
    }

    static Map<String, Map<String, Object>> rows(String table) {
        Map<String, Map<String, Object>> rows = tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            tables.put(table, rows);
        }
        return rows;
    }

    /**
     * Stores the object's fields or properties (merged into its row when it has one), saving new
     * related objects first, then gives the object its objectId and created date and reloads it.
     */
    static Map<String, Object> save(Object object) {
        String table = tableOf(object.getClass());
        Map<String, Object> properties = propertiesOf(object);
        Map<String, Map<String, Object>> rows = rows(table);
        String id = (String) properties.get("objectId");
        Map<String, Object> row = id == null ? null : rows.get(id);
        if (row == null) {
            row = new HashMap<>();
            row.put("objectId", id == null ? UUID.randomUUID().toString().toUpperCase() : id);
            row.put("created", now());
            rows.put((String) row.get("objectId"), row);
        }
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            String key = property.getKey();
            Object value = property.getValue();
            if (key.equals("objectId") || key.equals("created")) {
                continue;
            }
            if (value != null) {
                row.put(key, store(value, row.get(key)));
            } else if (!(row.get(key) instanceof Relation)) {
                row.put(key, null);
            }
        }
        Map<String, Object> loaded = new HashMap<>();
        loaded.put(table + "/" + row.get("objectId"), object);
        fill(object, row, loaded);
        return row;
    }

    /** The server's time; each new object gets a later one, so creation order is never a tie. */
    private static synchronized Date now() {
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        return new Date(lastCreated);
    }

    private static Object store(Object value, Object old) {
        boolean array = value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive();
        if (!(value instanceof Collection) && !array) {
            return value instanceof Date ? new Date(((Date) value).getTime()) : value;
        }
        String target = old instanceof Relation ? ((Relation) old).table : null;
        if (array && value.getClass().getComponentType() != Object.class) {
            target = tableOf(value.getClass().getComponentType());
        }
        List<String> ids = new ArrayList<>();
        for (Object item : array ? Arrays.asList((Object[]) value) : new ArrayList<>((Collection<?>) value)) {
            String id = (String) propertiesOf(item).get("objectId");
            ids.add(id != null ? id : (String) save(item).get("objectId"));
            target = tableOf(item.getClass());
        }
        return new Relation(target, ids);
    }

    static boolean remove(Object object) {
        return rows(tableOf(object.getClass())).remove(propertiesOf(object).get("objectId")) != null;
    }

    static Object read(String table, String id, Map<String, Object> loaded) {
        Map<String, Object> row = rows(table).get(id);
        if (row == null) {
            return null;
        }
        String key = table + "/" + id;
        Object object = loaded.get(key);
        if (object == null) {
            object = newInstance(USERS.equals(table) ? BackendlessUser.class : classes.get(table));
            loaded.put(key, object);
            fill(object, row, loaded);
        }
        return object;
    }

    static Map<String, Object> findRow(String table, String key, Object value) {
        for (Map<String, Object> row : rows(table).values()) {
            if (value != null && value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    /** Filters by the where clause, sorts by the sort options, then takes the first page. */
    @SuppressWarnings("unchecked")
    static <E> List<E> find(Class<E> type, BackendlessDataQuery query) {
        String table = tableOf(type);
        Where where = Where.parse(query.getWhereClause());
        List<Map<String, Object>> matching = new ArrayList<>();
        for (final Map<String, Object> row : rows(table).values()) {
            if (where == null || where.test(new Where.Source() {
                @Override
                public List<?> values(String path) {
                    return Store.values(row, path);
                }
            })) {
                matching.add(row);
            }
        }
        List<String> sortBy = query.getQueryOptions().getSortBy();
        for (int i = sortBy.size() - 1; i >= 0; i--) {
            String[] option = sortBy.get(i).trim().split("\\s+");
            final String field = option[0];
            Comparator<Map<String, Object>> order = new Comparator<Map<String, Object>>() {
                @Override
                @SuppressWarnings({"rawtypes"})
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    Comparable x = (Comparable) a.get(field), y = (Comparable) b.get(field);
                    return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                }
            };
            Collections.sort(matching, option.length > 1 && option[1].equalsIgnoreCase("desc") ? Collections.reverseOrder(order) : order);
        }
        int from = Math.min(query.getQueryOptions().getOffset(), matching.size());
        int to = Math.min(from + query.getQueryOptions().getPageSize(), matching.size());
        List<E> page = new ArrayList<>();
        Map<String, Object> loaded = new HashMap<>();
        for (Map<String, Object> row : matching.subList(from, to)) {
            page.add((E) read(table, (String) row.get("objectId"), loaded));
        }
        return page;
    }

    private static List<Object> values(Map<String, Object> row, String path) {
        int dot = path.indexOf('.');
        Object value = row.get(dot < 0 ? path : path.substring(0, dot));
        if (!(value instanceof Relation)) {
            return dot < 0 ? Collections.singletonList(value) : Collections.emptyList();
        }
        Relation relation = (Relation) value;
        List<Object> values = new ArrayList<>();
        for (String id : relation.ids) {
            Map<String, Object> related = rows(relation.table).get(id);
            if (related != null) {
                values.addAll(dot < 0 ? Collections.singletonList(id) : values(related, path.substring(dot + 1)));
            }
        }
        return values;
    }

    /** Sets the row's values on the object; relations become arrays of the rows that still exist. */
    private static void fill(Object object, Map<String, Object> row, Map<String, Object> loaded) {
        if (object instanceof BackendlessUser) {
            ((BackendlessUser) object).properties.clear();
        }
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().equals("password")) {
                continue;
            }
            Object value = entry.getValue();
            // Every relation is loaded here, including nested ones; Backendless itself returns
            // related objects only for relations named in the query's related options or set to
            // autoload, so this stub answers more than the service would.
            if (value instanceof Relation) {
                Relation relation = (Relation) value;
                Class<?> type = relation.table == null ? Object.class
                        : USERS.equals(relation.table) ? BackendlessUser.class : classes.get(relation.table);
                List<Object> items = new ArrayList<>();
                for (String id : relation.ids) {
                    Object item = read(relation.table, id, loaded);
                    if (item != null) {
                        items.add(item);
                    }
                }
                value = items.toArray((Object[]) Array.newInstance(type, items.size()));
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            set(object, entry.getKey(), value);
        }
    }

    private static void set(Object object, String key, Object value) {
        if (object instanceof BackendlessUser) {
            ((BackendlessUser) object).properties.put(key, value);
            return;
        }
        Field field = fields(object.getClass()).get(key);
        if (field == null) {
            return;
        }
        if (List.class.isAssignableFrom(field.getType()) && value instanceof Object[]) {
            value = new ArrayList<>(Arrays.asList((Object[]) value));
        }
        try {
            field.set(object, value);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // a value of another type than the field's is not set
        }
    }

    private static Map<String, Object> propertiesOf(Object object) {
        if (object instanceof BackendlessUser) {
            return new HashMap<>(((BackendlessUser) object).properties);
        }
        Map<String, Object> properties = new HashMap<>();
        try {
            for (Field field : fields(object.getClass()).values()) {
                properties.put(field.getName(), field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private static final Map<Class<?>, Map<String, Field>> fieldCache = new IdentityHashMap<>();

    private static Map<String, Field> fields(Class<?> type) {
        Map<String, Field> fields = fieldCache.get(type);
        if (fields == null) {
            fields = new HashMap<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !fields.containsKey(field.getName())) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            fieldCache.put(type, fields);
        }
        return fields;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No table class with a no-argument constructor: " + type, e);
        }
    }
}
