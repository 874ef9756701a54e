// Stand-in for FirebaseUI's ChangeEventListener: how a FirebaseArray tells its adapter of changes.
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public interface ChangeEventListener {

    enum EventType { ADDED, CHANGED, REMOVED, MOVED }

    /**
     * index is the child's position after the change (before it, for REMOVED); oldIndex is its
     * position before a MOVED, else -1.
     */
    void onChildChanged(EventType type, DataSnapshot snapshot, int index, int oldIndex);

    void onDataChanged();

    void onCancelled(DatabaseError error);
}
