// Stand-in for Firebase Realtime Database's DataSnapshot: the key and value at a location when a listener was told,
// written for this project.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * String, Boolean, Long, Double, a HashMap of children (a new copy each call), or null when nothing is there.
     */
    public Object getValue() {
        return copy(value);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }
}
