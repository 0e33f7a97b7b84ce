// Stand-in for Google Play services' GoogleApiClient. The device holds no account until a run or
// test puts one on it (setSignedInAccount); a connection then succeeds, else it fails with
// SIGN_IN_REQUIRED and the account picker as resolution. Outcomes come on the main thread.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mClient = new GoogleApiClient(context, callbacks, failedListener);
        }

        public Builder addApi(Api api) {
            mClient.mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private static String sAccount = null;

    /** The signed-in account's person id the device holds, or null for none. */
    public static void setSignedInAccount(String personId) {
        sAccount = personId;
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Set<Api> mApis = new HashSet<Api>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting = false;
    private String mAccount = null;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect() {
        if (mConnecting || mAccount != null) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (sAccount == null) {
                    Intent picker = new Intent("com.google.android.gms.SIGN_IN");
                    mFailedListener.onConnectionFailed(new ConnectionResult(
                            PendingIntent.getActivity(mContext, 0, picker, PendingIntent.FLAG_IMMUTABLE)));
                } else {
                    mAccount = sAccount;
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mAccount = null;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The connected account's person id; fails as a call on an unconnected client or missing API does. */
    public String requireAccount(Api api) {
        if (mAccount == null || !mApis.contains(api)) {
            throw new IllegalStateException("GoogleApiClient is not connected with this API");
        }
        return mAccount;
    }
}
