// Stand-in for Google Play services' GoogleApiClient: connecting succeeds only while a Google+
// account is signed in (Plus.PeopleApi), and fails otherwise.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

public class GoogleApiClient {
    private ConnectionCallbacks connectionCallbacks;
    private OnConnectionFailedListener onConnectionFailedListener;
    private boolean connected = false;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            client.connectionCallbacks = connectionCallbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener onConnectionFailedListener) {
            client.onConnectionFailedListener = onConnectionFailedListener;
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    /**
     * In this stub the callback runs at once, inside connect; the real client returns at once and
     * reports the connection later.
     */
    public void connect() {
        if (Plus.PeopleApi.signedIn != null) {
            connected = true;
            connectionCallbacks.onConnected(null);
        } else {
            onConnectionFailedListener.onConnectionFailed(new ConnectionResult());
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false in this stub, since connecting finishes within connect.
     */
    public boolean isConnecting() {
        return false;
    }
}
