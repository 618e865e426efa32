// Stand-in for Play services' ResultCallback, written for this project.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
