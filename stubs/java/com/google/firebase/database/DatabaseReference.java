// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-process store of FirebaseDatabase,
// written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The path may hold several segments ("users/web", "/id/read/user"); empty segments are skipped.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * A child under a new unique key, ordered after the keys pushed before it. Nothing is written yet.
     */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, this);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }
}
