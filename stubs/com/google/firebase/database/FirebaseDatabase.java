/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served
 * here). One tree of values kept on this machine: writes, single reads and child listeners
 * (added / changed / removed) work as with the real database; callbacks run on the main thread.
 * Nothing is sent anywhere. The tree lives in memory, and when the system property
 * firebase.database.dir names a folder it is also kept there (firebase-database.json), read at the
 * first use and written after each change, so it outlasts a start and other instances see it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new HashMap<>();
    private final List<Object[]> childListeners = new ArrayList<>(); // {path, listener}
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File file = System.getProperty("firebase.database.dir") == null ? null
            : new File(System.getProperty("firebase.database.dir"), "firebase-database.json");

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.load();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (file != null && file.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Object tree = wholeNumbers(new Gson().fromJson(in, Map.class));
                if (tree instanceof Map) {
                    root.putAll((Map<String, Object>) tree);
                }
            } catch (IOException e) {
                throw new IllegalStateException("unreadable " + file, e);
            }
        }
    }

    private void save() {
        if (file != null) {
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), new Gson().toJson(root).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("unwritable " + file, e);
            }
        }
    }

    /** Gson reads every number as a Double; the database gives whole numbers back as Long. */
    @SuppressWarnings("unchecked")
    private static Object wholeNumbers(Object value) {
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                e.setValue(wholeNumbers(e.getValue()));
            }
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).longValue();
        }
        return value;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                if (out.length() > 0) {
                    out.append('/');
                }
                out.append(part);
            }
        }
        return out.toString();
    }

    /** Deep copy; ints become Long and floats Double, as the database stores numbers. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = copy(e.getValue());
                if (v != null) {
                    m.put(String.valueOf(e.getKey()), v);
                }
            }
            return m.isEmpty() ? null : m;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        // Lists and other objects such as beans are stored as the same object, as a leaf; the
        // library would turn a List into children keyed by index and a bean into children per
        // property.
        return value;
    }

    private Object get(String path) {
        Object node = root;
        if (path.length() == 0) {
            return root.isEmpty() ? null : root;
        }
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        // A leaf value written at the root empties the tree and is not kept, while the library
        // stores a leaf at the root.
        if (path.length() == 0) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        String[] parts = path.split("/");
        List<Map<String, Object>> trail = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            trail.add(node);
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
        // a node without children does not exist
        for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
            trail.get(i).remove(parts[i]);
            node = trail.get(i);
        }
    }

    void write(final DatabaseReference ref, String[] paths, Object[] values, final DatabaseReference.CompletionListener listener) {
        final List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            List<Object[]> watchers = new ArrayList<>(childListeners);
            List<Object> before = new ArrayList<>();
            for (Object[] w : watchers) {
                before.add(copy(get((String) w[0])));
            }
            for (int i = 0; i < paths.length; i++) {
                put(paths[i], copy(values[i]));
            }
            save();
            for (int i = 0; i < watchers.size(); i++) {
                childEvents((ChildEventListener) watchers.get(i)[1], before.get(i), copy(get((String) watchers.get(i)[0])), events);
            }
        }
        for (Runnable r : events) {
            mainHandler.post(r);
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }
    }

    private static void childEvents(final ChildEventListener l, Object before, Object after, List<Runnable> events) {
        final Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
        final Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : new HashMap<>();
        // Children are reported in HashMap order with previousChildName always null, and
        // onChildMoved and onCancelled are never called; the library reports children in key order
        // and names the previous sibling.
        for (final Map.Entry<?, ?> e : now.entrySet()) {
            final Object previous = old.get(e.getKey());
            if (previous == null || !previous.equals(e.getValue())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        DataSnapshot s = new DataSnapshot(e.getValue());
                        if (previous == null) {
                            l.onChildAdded(s, null);
                        } else {
                            l.onChildChanged(s, null);
                        }
                    }
                });
            }
        }
        for (final Map.Entry<?, ?> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        l.onChildRemoved(new DataSnapshot(e.getValue()));
                    }
                });
            }
        }
    }

    void readOnce(final String path, final ValueEventListener listener) {
        final Object value;
        synchronized (this) {
            value = copy(get(path));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    void addChildListener(String path, ChildEventListener listener) {
        final List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            childListeners.add(new Object[]{path, listener});
            childEvents(listener, null, copy(get(path)), events);
        }
        for (Runnable r : events) {
            mainHandler.post(r);
        }
    }

    synchronized void removeChildListener(String path, ChildEventListener listener) {
        for (int i = childListeners.size() - 1; i >= 0; i--) {
            if (childListeners.get(i)[1] == listener && childListeners.get(i)[0].equals(path)) {
                childListeners.remove(i);
            }
        }
    }
}
