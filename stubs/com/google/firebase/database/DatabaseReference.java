/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database is not served
 * here): a path into the FirebaseDatabase tree kept on this machine.
 */
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Unlike the library, which throws a DatabaseException for a path with '.', '#', '$', '[' or
     * ']', this checks no characters; empty segments and extra slashes are only dropped.
     */
    public DatabaseReference child(String childPath) {
        String joined = path.length() == 0 ? childPath : path + "/" + childPath;
        return new DatabaseReference(database, FirebaseDatabase.normalize(joined));
    }

    public void setValue(Object value) {
        database.write(this, new String[]{path}, new Object[]{value}, null);
    }

    /** Sets each key of the map (a child name or a relative path) below this node. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        String[] paths = new String[update.size()];
        Object[] values = new Object[update.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths[i] = child(e.getKey()).path;
            values[i++] = e.getValue();
        }
        database.write(this, paths, values, listener);
    }

    public void removeValue(CompletionListener listener) {
        database.write(this, new String[]{path}, new Object[]{null}, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }
}
