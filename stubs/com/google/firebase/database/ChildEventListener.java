// Stand-in for the Firebase Realtime Database client's ChildEventListener.
package com.google.firebase.database;

/**
 * previousChildName is the key of the sibling just before the child in the query's order, or null
 * when the child comes first.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
