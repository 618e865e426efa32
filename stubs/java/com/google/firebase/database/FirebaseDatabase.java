// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process store per process, written for this
// project. Values live at paths as nested maps; listeners are told about changes on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    /**
     * The stored tree: null, a leaf (String, Boolean, Long, Double) or a TreeMap of children. Maps are never changed
     * once built (writes copy the maps along the path), so listeners can keep the value they were last given.
     */
    private Object data;
    private final Map<String, Object> connectedInfo = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * Writes queued here are only stored: nothing in this stub reads them or calls
     * setConnected(false), so they never take effect, unlike Firebase, whose server applies them
     * when the client disconnects.
     */
    private final Map<List<String>, Object> onDisconnectWrites = new LinkedHashMap<>();
    private final Random random = new Random();
    private final int[] lastPushRandom = new int[12];
    private long lastPushTime;

    private FirebaseDatabase() {
        // The stub reports .info/connected as true from the start and never changes it, unlike
        // Firebase, where it is false until the client reaches the server and then follows the
        // connection.
        setConnected(true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    private void setConnected(boolean connected) {
        Map<String, Object> info = new TreeMap<>();
        info.put("connected", connected);
        connectedInfo.put(".info", info);
    }

    synchronized void write(List<String> path, Object value) {
        data = put(data, path, 0, toStored(value));
        notifyListeners();
    }

    synchronized void writeOnDisconnect(List<String> path, Object value) {
        onDisconnectWrites.put(path, toStored(value));
    }

    synchronized void addListener(List<String> path, Object listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        registration.deliver(valueAt(path), true);
    }

    synchronized void removeListener(List<String> path, Object listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    /**
     * Firebase-style push key: 8 characters of time then 12 random ones, so keys made later sort later.
     */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63) {
                lastPushRandom[i--] = 0;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        }
        lastPushTime = now;

        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    private void notifyListeners() {
        for (Registration registration : registrations) {
            registration.deliver(valueAt(registration.path), false);
        }
    }

    private Object valueAt(List<String> path) {
        Object node = !path.isEmpty() && path.get(0).equals(".info") ? connectedInfo : data;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        String key = path.get(index);
        // Children sort in plain string order here, unlike Firebase, which puts keys that parse as
        // 32-bit integers first in numeric order; with keys "10" and "2" this changes the child
        // order and the previousChildName that listeners get.
        TreeMap<String, Object> map = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Converts a value as Firebase stores it: whole numbers become Long, other numbers Double, maps nested nodes
     * (empty ones and null children dropped).
     */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9.0e18 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Any other type, including List and plain Java objects, throws here, unlike Firebase,
        // which stores a list as children keyed by index and maps an object through its getters
        // and public fields.
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One listener added at one path; it remembers the value it was last told about and is told what changed since.
     */
    private static class Registration {
        final List<String> path;
        final Object listener;
        Object last;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        void deliver(Object current, boolean initial) {
            if (!initial && Objects.equals(current, last)) {
                return;
            }
            Object previous = last;
            last = current;

            if (listener instanceof ValueEventListener) {
                final ValueEventListener valueListener = (ValueEventListener) listener;
                final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), current);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            valueListener.onDataChange(snapshot);
                        }
                    }
                });
                return;
            }

            final ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> before = children(previous);
            Map<String, Object> after = children(current);
            for (final Map.Entry<String, Object> child : before.entrySet()) {
                if (!after.containsKey(child.getKey())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                childListener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
                            }
                        }
                    });
                }
            }
            String previousKey = null;
            for (final Map.Entry<String, Object> child : after.entrySet()) {
                final Object old = before.get(child.getKey());
                if (!child.getValue().equals(old)) {
                    final String previousChildKey = previousKey;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!active) {
                                return;
                            }
                            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                            if (old == null) {
                                childListener.onChildAdded(snapshot, previousChildKey);
                            } else {
                                childListener.onChildChanged(snapshot, previousChildKey);
                            }
                        }
                    });
                }
                previousKey = child.getKey();
            }
        }
    }
}
