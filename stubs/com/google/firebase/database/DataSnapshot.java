// Stand-in for the Firebase Realtime Database client's DataSnapshot: a node of the in-memory tree as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    /**
     * Tree form (see Mapper); a query's result is a map in the query's order.
     */
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /**
     * A fresh copy: Map, List, String, Boolean, Long or Double; null when there is no data.
     */
    public Object getValue() {
        return Mapper.toJava(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromTree(value, valueType);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /**
     * The children in key order, or in the query's order for a query's result.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
