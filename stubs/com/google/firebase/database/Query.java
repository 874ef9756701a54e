// Stand-in for the Firebase Realtime Database client's Query: the ordered, filtered children of a node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    /**
     * The child path the children are ordered by; null orders them by key.
     */
    private List<String> orderBy;
    private boolean hasStart;
    private boolean hasEnd;
    private Object start;
    private Object end;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = Collections.unmodifiableList(path);
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.orderBy = orderBy;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.start = start;
        query.end = end;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = Mapper.split(path);
        return query;
    }

    public Query startAt(double value) {
        return bounded(value, true, false);
    }

    public Query equalTo(String value) {
        return bounded(value, true, true);
    }

    private Query bounded(Object value, boolean isStart, boolean isEnd) {
        Query query = copy();
        if (isStart) {
            query.hasStart = true;
            query.start = Mapper.toTree(value);
        }
        if (isEnd) {
            query.hasEnd = true;
            query.end = Mapper.toTree(value);
        }
        return query;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, null, false);
        return listener;
    }

    /**
     * The current value is delivered once, on the main looper.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(this, null, listener, false);
        return listener;
    }

    /**
     * Removes the listener from every query at this location.
     */
    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener, null);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, null, listener);
    }

    private boolean isDefault() {
        return orderBy == null && !hasStart && !hasEnd;
    }

    /**
     * What ranks the child: its key, or its value at the orderBy path.
     */
    Object sortValue(String key, Object child) {
        return orderBy == null ? key : Mapper.valueAt(child, orderBy);
    }

    int compare(Object a, Object b) {
        return orderBy == null ? Mapper.KEYS.compare((String) a, (String) b) : Mapper.compareValues(a, b);
    }

    /**
     * The children of node that the query selects, in its order.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> children(Object node) {
        if (!(node instanceof Map)) {
            return Collections.emptyMap();
        } else if (isDefault()) {
            return (Map<String, Object>) node; // already in key order
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            Object value = sortValue(entry.getKey(), entry.getValue());
            if ((!hasStart || compare(value, start) >= 0) && (!hasEnd || compare(value, end) <= 0)) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int result = Query.this.compare(sortValue(a.getKey(), a.getValue()), sortValue(b.getKey(), b.getValue()));
                return result != 0 ? result : Mapper.KEYS.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    /**
     * What a value listener sees: the node itself, or for a real query its selected children.
     */
    Object value(Object node) {
        if (isDefault()) {
            return node;
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }
}
