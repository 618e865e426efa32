// Stand-in for Firebase Realtime Database's OnDisconnect: queues a write that FirebaseDatabase applies when it goes
// offline, written for this project.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class OnDisconnect {

    private final FirebaseDatabase database;
    private final DatabaseReference ref;

    OnDisconnect(FirebaseDatabase database, DatabaseReference ref) {
        this.database = database;
        this.ref = ref;
    }

    /**
     * The listener is told (on the main looper, with no error) once the write is queued.
     */
    public void setValue(Object value, final DatabaseReference.CompletionListener listener) {
        database.writeOnDisconnect(ref.path, value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        });
    }
}
