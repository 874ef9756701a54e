// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree for the life of the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * One tree shared by every reference. Listeners hear of each change on the main looper, in the
 * order the changes were made: child events first, then values.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /**
     * Push ids are 8 characters of time and 12 random ones from this alphabet, in ASCII order.
     */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /**
     * The .info tree: this client is the server, so its time offset is 0.
     */
    private final Object info = Mapper.toTree(Collections.singletonMap("serverTimeOffset", 0L));
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandomChars = new int[12];
    private long lastPushTime;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * The tree is kept in memory only, so there is nothing to persist.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return Mapper.valueAt(info, path.subList(1, path.size()));
        }
        return Mapper.valueAt(root, path);
    }

    /**
     * Writes each value (tree form, null removes) at its path, then tells the listeners.
     */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            root = Mapper.put(root, entry.getKey(), 0, entry.getValue());
        }
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Registration registration : registrations) {
            Object node = read(registration.query.path);
            if (node != registration.node) { // an untouched node keeps its identity
                registration.update(node, false, registration.valueListener != null ? valueEvents : childEvents);
            }
        }
        childEvents.addAll(valueEvents);
        post(childEvents);
    }

    synchronized void runTransaction(DatabaseReference ref, final Transaction.Handler handler) {
        MutableData data = new MutableData(read(ref.path));
        Transaction.Result result = null;
        DatabaseError error = null;
        try {
            result = handler.doTransaction(data);
        } catch (RuntimeException e) {
            error = DatabaseError.fromException(e);
        }
        final boolean committed = result != null && result.isSuccess();
        if (committed) {
            write(Collections.singletonMap(ref.path, result.data.value));
        }
        final DatabaseError databaseError = error;
        final DataSnapshot snapshot = error == null ? new DataSnapshot(ref, read(ref.path)) : null;
        post(Collections.<Runnable>singletonList(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(databaseError, committed, snapshot);
            }
        }));
    }

    /**
     * Posts the current state (the value, or every child as added), then each change unless
     * single.
     */
    synchronized void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
        Registration registration = new Registration(query, valueListener, childListener);
        List<Runnable> events = new ArrayList<>();
        registration.update(read(query.path), true, events);
        if (!single) {
            registrations.add(registration);
        }
        post(events);
    }

    /**
     * Removes the value listener, or the child listener (the other is null), from every query at
     * the path.
     */
    synchronized void removeListener(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.query.path.equals(path)
                    && registration.valueListener == valueListener && registration.childListener == childListener) {
                registration.isActive = false;
                iterator.remove();
            }
        }
    }

    synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            for (int i = 0; i < lastRandomChars.length; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        } else { // same millisecond: count up so the new id still sorts after the last one
            int i = lastRandomChars.length - 1;
            while (lastRandomChars[i] == 63) {
                lastRandomChars[i--] = 0;
            }
            lastRandomChars[i]++;
        }
        lastPushTime = now;
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
            now /= 64;
        }
        for (int randomChar : lastRandomChars) {
            id.append(PUSH_CHARS.charAt(randomChar));
        }
        return id.toString();
    }

    private static void post(final List<Runnable> events) {
        if (!events.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable event : events) {
                        event.run();
                    }
                }
            });
        }
    }

    /**
     * A listener on a query with what it was last told.
     */
    private static final class Registration {

        private static final int ADDED = 0;
        private static final int CHANGED = 1;
        private static final int REMOVED = 2;
        private static final int MOVED = 3;

        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object node;
        Object value;
        Map<String, Object> children = Collections.emptyMap();
        boolean isActive = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        /**
         * Takes the new node at the query's path and adds the events that tell the change (or,
         * the first time, the whole state).
         */
        void update(Object newNode, boolean isFirst, List<Runnable> events) {
            node = newNode;
            if (valueListener != null) {
                Object oldValue = value;
                value = query.value(newNode);
                if (isFirst || !Objects.equals(oldValue, value)) {
                    final DataSnapshot snapshot = new DataSnapshot(query.getRef(), value);
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (isActive) {
                                valueListener.onDataChange(snapshot);
                            }
                        }
                    });
                }
                return;
            }
            Map<String, Object> old = children;
            children = query.children(newNode);
            // Removed children first, then the others in the new order, each placed after the
            // child before it, so applying the events in turn gives the new order. A child whose
            // sort value changed is MOVED after CHANGED, even when its place stays the same.
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!children.containsKey(entry.getKey())) {
                    events.add(childEvent(REMOVED, entry.getKey(), entry.getValue(), null));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                String key = entry.getKey();
                Object oldValue = old.get(key);
                if (oldValue == null) {
                    events.add(childEvent(ADDED, key, entry.getValue(), previous));
                } else if (!oldValue.equals(entry.getValue())) {
                    events.add(childEvent(CHANGED, key, entry.getValue(), previous));
                    if (query.compare(query.sortValue(key, oldValue), query.sortValue(key, entry.getValue())) != 0) {
                        events.add(childEvent(MOVED, key, entry.getValue(), previous));
                    }
                }
                previous = key;
            }
        }

        private Runnable childEvent(final int type, String key, Object value, final String previous) {
            final DataSnapshot snapshot = new DataSnapshot(query.getRef().child(key), value);
            return new Runnable() {
                @Override
                public void run() {
                    if (!isActive) {
                        return;
                    }
                    switch (type) {
                        case ADDED:
                            childListener.onChildAdded(snapshot, previous);
                            break;
                        case CHANGED:
                            childListener.onChildChanged(snapshot, previous);
                            break;
                        case REMOVED:
                            childListener.onChildRemoved(snapshot);
                            break;
                        default:
                            childListener.onChildMoved(snapshot, previous);
                    }
                }
            };
        }
    }
}
