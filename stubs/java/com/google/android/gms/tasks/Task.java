// Stand-in for Play services' Task, written for this project: the result of an asynchronous call, completed through
// TaskCompletionSource; its listeners are called on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    Task() {
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            postSuccess(listener);
        }
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            postFailure(listener);
        }
        return this;
    }

    /**
     * A second completion silently overwrites the result here, whereas Play services throws
     * IllegalStateException when a completed task is completed again.
     */
    synchronized void complete(T result, Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
        if (exception == null) {
            for (OnSuccessListener<? super T> listener : successListeners) {
                postSuccess(listener);
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                postFailure(listener);
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private void postSuccess(final OnSuccessListener<? super T> listener) {
        final T value = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private void postFailure(final OnFailureListener listener) {
        final Exception error = exception;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(error);
            }
        });
    }
}
