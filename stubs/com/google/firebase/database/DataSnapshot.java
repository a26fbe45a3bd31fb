/*
 * Stand-in for com.google.firebase.database.DataSnapshot (firebase-database is not served here):
 * an unchanging copy of one node of the tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A Map for a node with children, a String / Long / Double / Boolean for a leaf, or null. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(e.getValue()));
            }
        }
        return children;
    }
}
