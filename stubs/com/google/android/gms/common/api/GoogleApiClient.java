// Stand-in for Google Play services' GoogleApiClient: a plain client that "connects" at once (there
// is no Play services process here) and tells its callbacks on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Api> apis;
    private volatile boolean connected;

    private GoogleApiClient(Builder b) {
        this.context = b.context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(b.callbacks);
        this.apis = new ArrayList<Api>(b.apis);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // Always connects on a later turn of the main loop and never calls failure listeners. A
        // second call notifies the callbacks again, whereas Play services ignores it when already
        // connected.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Builds even when no API has been added, where Play services' builder throws.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
