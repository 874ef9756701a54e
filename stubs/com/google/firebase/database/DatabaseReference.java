// Stand-in for the Firebase Realtime Database client's DatabaseReference: a location in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes apply at once and return a completed Task, as a write the server has confirmed.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Mapper.split(pathString));
        return new DatabaseReference(db, childPath);
    }

    /**
     * A child with a new unique key that sorts after the keys pushed before it.
     */
    public DatabaseReference push() {
        return child(db.nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, Mapper.toTree(value)));
        return Tasks.forResult(null);
    }

    /**
     * Each key is a path below this location ("a/b/c"); all are written at once.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).path, Mapper.toTree(entry.getValue()));
        }
        db.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Runs the handler once on the current value, writes its result, and reports on the main
     * looper.
     */
    public void runTransaction(Transaction.Handler handler) {
        db.runTransaction(this, handler);
    }
}
