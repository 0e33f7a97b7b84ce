/*
 * connect builds the client on first use and stores the callback and opaque value. The client's
 * onConnected or onConnectionFailed then answers that callback once through reportConnect, passing
 * the current person's id on success. A failure with a resolution starts it for result, and
 * onActivityResult then reconnects or reports failure. share keeps its own callback and opaque
 * value and answers when the share dialog returns. onStart and onStop reconnect and disconnect the
 * client only once connect has built it.
 */
package com.dalbelio.socialnetworkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import com.dalbelio.socialnetwork.ISocialNetwork;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Google+ over a GoogleApiClient with the Plus API; a sign-in failure with a resolution is
 * resolved once per connect, and sharing goes through the Google+ share dialog.
 */
public class SocialNetworkImpl implements ISocialNetwork, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * The two request codes let onActivityResult tell a sign-in resolution from a share dialog.
     */
    private static final int RC_SIGN_IN = 9000;
    private static final int RC_SHARE = 9001;

    private Activity mActivity = null;
    private Context mService = null;
    private GoogleApiClient mClient = null;
    private ISocialNetworkCallback mCallback = null;
    private long mOpaque = 0;
    private boolean mResolving = false;
    private ISocialNetworkCallback mShareCallback = null;
    private long mShareOpaque = 0;

    @Override
    public void createImpl(HashMap<String, Object> map) {
        mActivity = (Activity) map.get("mActivity");
        mService = (Context) map.get("mService");
    }

    @Override
    public void onStart() {
        if (mClient != null) {
            mClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                mClient.connect();
            } else {
                reportConnect(false, "");
            }
        } else if (requestCode == RC_SHARE) {
            // A share answer carries a null id; true means the dialog returned RESULT_OK.
            report(mShareCallback, resultCode == Activity.RESULT_OK, mShareOpaque, null);
        }
    }

    @Override
    public void share(String textShare, long opaque, ISocialNetworkCallback callback) {
        mShareCallback = callback;
        mShareOpaque = opaque;
        try {
            JSONObject json = new JSONObject(textShare);
            Intent intent = new PlusShare.Builder(mActivity)
                    .setText(json.getString("message"))
                    .setContentUrl(Uri.parse(json.getString("link")))
                    .getIntent();
            mActivity.startActivityForResult(intent, RC_SHARE);
        } catch (JSONException e) {
            // A textShare lacking valid JSON with "message" and "link" is answered false at once,
            // and no dialog starts.
            report(callback, false, opaque, null);
        }
    }

    @Override
    public void connect(long opaque, ISocialNetworkCallback callback) {
        mCallback = callback;
        mOpaque = opaque;
        // Reset so that each connect allows one resolution attempt.
        mResolving = false;
        if (mClient == null) {
            mClient = new GoogleApiClient.Builder(mService, this, this).addApi(Plus.API).build();
        }
        if (mClient.isConnected()) {
            // The client will not call onConnected again, so an already connected client is
            // answered directly.
            onConnected(null);
        } else {
            mClient.connect();
        }
    }

    @Override
    public void disconnect() {
        if (mClient != null) {
            mClient.disconnect();
            // Dropping the client makes the next connect build a fresh one and stops onStart from
            // reconnecting.
            mClient = null;
        }
    }

    @Override
    public boolean isConnect() {
        return mClient != null && mClient.isConnected();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        reportConnect(true, Plus.PeopleApi.getCurrentPerson(mClient).getId());
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure with no pending connect, such as one started by onStart, is never resolved.
        // After one resolution, a second failure reports false.
        if (mCallback != null && !mResolving && result.hasResolution()) {
            mResolving = true;
            try {
                result.startResolutionForResult(mActivity, RC_SIGN_IN);
                return;
            } catch (IntentSender.SendIntentException e) {
            }
        }
        reportConnect(false, "");
    }

    // Answers the pending connect once; a connection nobody asked for reports nothing.
    private void reportConnect(boolean isConnect, String id) {
        if (mCallback != null) {
            ISocialNetworkCallback callback = mCallback;
            mCallback = null;
            report(callback, isConnect, mOpaque, id);
        }
    }

    private static void report(ISocialNetworkCallback callback, boolean isConnect, long opaque, String id) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // Callers read these keys: mIsConnect, mOpaque and mId, where mId is empty on failure.
        args.put("mIsConnect", isConnect);
        args.put("mOpaque", opaque);
        args.put("mId", id);
        callback.callback(args);
    }
}
