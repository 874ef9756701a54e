// Stand-in for FirebaseUI's FirebaseArray: the children of a query kept in the query's order.
package com.firebase.ui.database;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the query for its children and for its value, which marks the end of each batch of
 * child events.
 */
public class FirebaseArray implements ChildEventListener, ValueEventListener {

    private final Query query;
    private final ChangeEventListener listener;
    private final List<DataSnapshot> snapshots = new ArrayList<>();

    FirebaseArray(Query query, ChangeEventListener listener) {
        this.query = query;
        this.listener = listener;
        query.addChildEventListener(this);
        query.addValueEventListener(this);
    }

    void cleanup() {
        query.removeEventListener((ValueEventListener) this);
        query.removeEventListener((ChildEventListener) this);
    }

    int getCount() {
        return snapshots.size();
    }

    DataSnapshot getItem(int index) {
        return snapshots.get(index);
    }

    private int getIndexForKey(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Key not found: " + key);
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        int index = previousChildName == null ? 0 : getIndexForKey(previousChildName) + 1;
        snapshots.add(index, snapshot);
        listener.onChildChanged(ChangeEventListener.EventType.ADDED, snapshot, index, -1);
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        int index = getIndexForKey(snapshot.getKey());
        snapshots.set(index, snapshot);
        listener.onChildChanged(ChangeEventListener.EventType.CHANGED, snapshot, index, -1);
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
        int index = getIndexForKey(snapshot.getKey());
        snapshots.remove(index);
        listener.onChildChanged(ChangeEventListener.EventType.REMOVED, snapshot, index, -1);
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        int oldIndex = getIndexForKey(snapshot.getKey());
        snapshots.remove(oldIndex);
        int index = previousChildName == null ? 0 : getIndexForKey(previousChildName) + 1;
        snapshots.add(index, snapshot);
        listener.onChildChanged(ChangeEventListener.EventType.MOVED, snapshot, index, oldIndex);
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        listener.onDataChanged();
    }

    @Override
    public void onCancelled(DatabaseError error) {
        listener.onCancelled(error);
    }
}
