// Stand-in for Play services' OnSuccessListener, written for this project.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
