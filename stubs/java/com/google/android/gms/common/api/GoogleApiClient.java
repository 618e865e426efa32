// Stand-in for Play services' GoogleApiClient, written for this project: connect() always succeeds; onConnected is
// called on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api argument is ignored in this stub, while Play services records each added API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks, connectionFailedListeners);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks,
                            List<OnConnectionFailedListener> connectionFailedListeners) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.connectionFailedListeners = new ArrayList<>(connectionFailedListeners);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Here connecting always succeeds and onConnectionFailed is never called, unlike Play
     * services, where a connection can fail and reach the failure listeners.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionCallbacks> callbacks;
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                    callbacks = new ArrayList<>(connectionCallbacks);
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /**
     * Location updates requested through this client stop with it.
     */
    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public synchronized void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        connectionFailedListeners.remove(listener);
    }
}
