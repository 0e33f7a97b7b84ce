// Stand-in for the Facebook SDK's Session: logs in through the device's Facebook app (the login
// activity's result brings the stand-in FacebookServer's user, if any), holds the access token
// and posts each state change to its status callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final String TOKEN_KEY = "com.facebook.Session.token";
    private static Session activeSession;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken = "";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        /**
         * The permissions are ignored, unlike the Facebook SDK, which records them on the request.
         */
        public final OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    public Session(Context currentContext) {
    }

    public static final Session getActiveSession() {
        return activeSession;
    }

    public static final void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored, so this always starts a login, whereas the SDK, given false and no
     * cached token, opens nothing and returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /**
     * Only the token is stored, unlike the SDK, which saves the whole serialized session.
     */
    public static final void saveSession(Session session, Bundle bundle) {
        bundle.putString(TOKEN_KEY, session.accessToken);
    }

    /** A session saved with a token comes back CREATED_TOKEN_LOADED: it opens without login. */
    public static final Session restoreSession(Context context, Object cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        String token = bundle.getString(TOKEN_KEY);
        if (token == null) {
            return null;
        }
        Session session = new Session(context);
        if (!token.isEmpty()) {
            session.accessToken = token;
            session.state = SessionState.CREATED_TOKEN_LOADED;
        }
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }

    /**
     * This does the same as openForRead here, while the SDK asks for publish rather than read
     * permissions.
     */
    public final void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }

    private void open(OpenRequest openRequest) {
        addCallback(openRequest.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.OPENING, null);
            openRequest.activity.startActivityForResult(new Intent("com.facebook.LOGIN"),
                    DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        }
    }

    /** The Facebook app's login answered: OPENED with its user's token, or a failed login. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode,
            int resultCode, Intent data) {
        // The result Intent is ignored and the token is FacebookServer's, unlike the SDK, which
        // reads the login's outcome from that result.
        if (state != SessionState.OPENING || requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return false;
        }
        String token = resultCode == Activity.RESULT_OK ? FacebookServer.loggedInToken() : null;
        if (token == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed"));
        } else {
            accessToken = token;
            setState(SessionState.OPENED, null);
        }
        return true;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = "";
        setState(SessionState.CLOSED, null);
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }
}
