/*
 * Connects the game to the Facebook SDK's Session: login, a feed post, a check of whether the user
 * likes a page, and app event logging. Results go back through static GameService callbacks,
 * tagged with the opaque value the caller passed in. connect sets mIsConnect and opens the
 * session. The status callback or onActivityResult then calls getUserId, which requests "me" and
 * hands the id to connectCallback. A non-null static mShareMsg marks a pending post, which the
 * status callback sends once the session is OPENED or CLOSED. Graph requests are built on
 * GameActivity's UI thread and run as RequestAsyncTask. The activity's lifecycle calls must be
 * forwarded here.
 */
package com.dalbelio.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl {

    private static final String TAG = FacebookImpl.class.getSimpleName();
    /**
     * Being static, it is shared by all instances. share clears it once read, and connectCallback
     * clears it when connect fails.
     */
    private static String mShareMsg = null;
    private GameService mGameService = null;
    private Activity mParentActivity = null;
    /**
     * Echoed back in the connect and share callbacks. Each connect or share overwrites it, and
     * results report the value current when they arrive.
     */
    private static long mOpaque;
    /**
     * The like check's counterpart, set by checkLike and read by errorLike and successfulLike.
     */
    private static long mOpaqueLike;
    private static int REQUEST_CODE_SHARE = 0xFACE0;
    
    /**
     * Preference keys written by connectCallback and disconnect; isConnect tests the token key.
     */
    public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
    public static final String FACEBOOK_USER_ID = "facebookUserId";
    /**
     * True from connect until connectCallback handles the first user id result. While set, session
     * changes and activity results fetch the user id.
     */
    private boolean mIsConnect = false;

    public FacebookImpl(GameService srv, Activity activity, Bundle savedInstanceState) {

        mGameService = srv;
        mParentActivity = activity;

        // An existing active session is kept as is. Otherwise one is restored from saved state or
        // created new. If a cached token was loaded into it, it is opened for read right away.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(mParentActivity, null, null,
                        savedInstanceState);
            }
            if (session == null) {
                session = new Session(mParentActivity);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(mParentActivity)
                        .setCallback(mStatusCallback));
            }
        }
    }

    public void onStart() {
        // onStart and onStop must be called in pairs, so the callback hears session changes only
        // while the activity is started. Both rely on the constructor having set an active
        // session.
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    public void onStop() {
        Session.getActiveSession().removeCallback(mStatusCallback);
    }

    public void onResume(String APP_ID) {
        // With a null app id, the app activation event is skipped.
        if (APP_ID != null) {
            AppEventsLogger.activateApp(mGameService, APP_ID);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The session must see the login activity's result to finish opening. A pending connect
        // then asks for the user id at once.
        Session.getActiveSession().onActivityResult(mParentActivity,
                requestCode, resultCode, data);
        if(mIsConnect) {
            getUserId(mOpaque);
        }
    }

    public static long getOpaque() {
        return mOpaque;
    }
    public static String getShareMsg() {
        return mShareMsg;
    }

    public static void setShareMsg(String msg) {
        mShareMsg = msg;
    }

    public boolean isSharing() {
        return mShareMsg != null;
    }

    public void onSaveInstanceState(Bundle outState) {
        Session session = Session.getActiveSession();
        // Lets the constructor restore this session through restoreSession after the activity is
        // recreated.
        Session.saveSession(session, outState);
    }

    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

            // Exceptions are only logged; the state check below still runs.
            if (exception != null) {
                Log.e(TAG, "exceptionMsg: " + exception.getMessage());
            }
            // Other states such as OPENING are ignored. A pending share takes priority over a
            // pending connect.
            if (state == SessionState.CLOSED || state == SessionState.OPENED) {

                if (isSharing()) {
                    share(getShareMsg(), mOpaque);
                } else if (mIsConnect) {
                    getUserId(mOpaque);
                }
            }
        }
    };

    private void connectCallback(String userId) {
        
        // Only the first result after connect is handled. Clearing the flag stops later session
        // changes from reporting again.
        if (mIsConnect) {
            mIsConnect = false;
            Session activeSession = Session.getActiveSession();
            String token = activeSession.getAccessToken();
            // An empty user id, which getUserId passes on any request error, reports failure with
            // empty strings. A share still pending from connectAndShare fails with it.
            if (token.equals("") || userId.equals("")) {
                GameService.connectFacebookSendCallback(mOpaque, false, "", ""); 
                if (isSharing()) {
                    setShareMsg(null);
                    errorShare();
                }
            } else {
                // A valid result stores the token and id in preferences, which isConnect then
                // reads, before reporting success.
                mGameService.setSharedPreferences(FACEBOOK_ACCESS_TOKEN, token);
                mGameService.setSharedPreferences(FACEBOOK_USER_ID, userId);
                GameService.connectFacebookSendCallback(mOpaque, true, userId, token);
            }
            
            
        }
    }

    public void connect(long opaque) {
        mOpaque = opaque;
        mIsConnect = true;
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed, e.g. freshly created, is opened for publish
        // with the publish_actions permission. Any other session goes through
        // Session.openActiveSession with login UI allowed. Both report to mStatusCallback.
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest op = 
                new Session.OpenRequest(mParentActivity).setCallback(mStatusCallback); 
            List<String> permissions = new ArrayList<String>();
            permissions.add("publish_actions");
            op.setPermissions(permissions);
            session.openForPublish(op);
        } else {
            Session.openActiveSession(mParentActivity, true, mStatusCallback);
        }
    }

    public void disconnect() {
        // The stored token and id are reset even if the session is already closed. Only a session
        // that is not closed is closed and its cached token cleared.
        mGameService.setSharedPreferences(FACEBOOK_ACCESS_TOKEN, null);
        mGameService.setSharedPreferences(FACEBOOK_USER_ID, null);

        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    public static void errorShare() {
        // Reports with the static mOpaque set by the last share or connect.
        GameService.shareFacebookSendCallback(getOpaque(), false);
    }

    public static void successfulShare() {
        GameService.shareFacebookSendCallback(getOpaque(), true);
    }

    private String  getString(String str) {
        return "";
    }
    
    public static HashMap<String, String> parseInJava(String mes) {
        HashMap<String, String> out = new HashMap<String, String>();
        // The JSON path needs link and message but treats picture as optional. A parse error or a
        // missing key drops to the hand-split fallback, and a picture already stored stays in the
        // map.
        try {
            JSONObject jsonMsg = new JSONObject(mes);
            try {
                out.put("picture", jsonMsg.getString("picture"));
            } catch (JSONException e) {
                Log.e(TAG, "not picture in json mes");
            }

            out.put("link", jsonMsg.getString("link"));
            out.put("message", jsonMsg.getString("message"));
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: split a flat { "key" : "value", ... } string by hand
            try {

                // E.g. { "link" : "L" } parses as JSON but has no message, so it lands here.
                // Stripping the braces leaves link" : "L, which splits into [link, L] and yields
                // link=L.
                mes = mes.replace("{ \"", "");
                mes = mes.replace("\" }", "");
                ArrayList<String> res = new ArrayList<String>();
                ArrayList<String> list1 = new ArrayList<String>();
                list1.addAll(Arrays.asList(mes.split("\", \"")));
                for (int i = 0; i < list1.size(); i++) {
                    res.addAll(Arrays.asList(list1.get(i).split("\" : \"")));
                }
                // Pairs are taken from alternating entries. An odd count throws at the last key,
                // caught below, keeping the pairs added so far.
                for (int i = 0; i < res.size(); i += 2) {
                    out.put(res.get(i), res.get(i + 1));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return out;
    }

    public synchronized void share(final String msg, long opaque) {
        // The message and opaque are set before the post to the UI thread. The runnable reads the
        // message back from the static field.
        setShareMsg(msg);
        mOpaque = opaque;
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = null;
                String picture = null;
                String link = null;
                try {
                    HashMap<String, String> res = parseInJava(getShareMsg());
                    picture = res.get("picture") ;
                    link = res.get("link") ;
                    message = res.get("message") ;
                } catch (Exception e) {
                    Log.e(TAG, "Faild parse json message mes=" + getShareMsg() + 
                            "\n\n message=" + message + "\n picture=" +
                            picture + "\n link=" + link);
                    e.printStackTrace();
                }

                // Cleared before posting, so a later session change does not send the same share
                // again.
                setShareMsg(null);

                // All three of message, picture and link must be present. The fallback parse can
                // return a map without some of them, which reports a failed share.
                if (message != null
                        && picture != null && link != null) {

                    Bundle postParams = new Bundle();
                    postParams.putString("message", message);
                    postParams.putString("picture", picture);
                    postParams.putString("link", link);

                    Request.Callback callback = new Request.Callback() {
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                successfulShare();
                            } else {
                                Log.e(TAG, "share: " + error.getRequestResult());
                                errorShare();
                            }
                        }
                    };

                    // Posts to the user's feed with the active session. Success or any request
                    // error is reported once through the callback.
                    Request request = new Request(Session.getActiveSession(),
                            "/me/feed", postParams, HttpMethod.POST, callback);

                    RequestAsyncTask task = new RequestAsyncTask(request);
                    task.execute();
                } else {
                    Log.e(TAG, "error parse json message 2");
                    errorShare();
                }
            }
        });

    }

    public void connectAndShare(long opaque, String msg) {
        // The message is set before connect, so when the session opens the status callback posts
        // it instead of fetching the user id. If the id fetch fails, connectCallback also reports
        // this share as failed.
        setShareMsg(msg);
        connect(opaque);
    }
    /**
     * Second step of checkLike: GET me/likes/<id>. A non-empty data array means liked. An empty
     * array, a missing data key or a request error reports not liked with an empty message.
     */
    private void checkLikeAuth(final String id) {
        
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("access_token", Session.getActiveSession().getAccessToken());

                Request.Callback callback = new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {

                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                            try {
                                JSONArray jarray = graphResponse.getJSONArray("data");
                                if (jarray.length() != 0) {
                                    successfulLike();
                                } else {
                                    errorLike("");
                                }
                            } catch (Exception e) {
                                errorLike("");
                            }
                        } else {
                            errorLike("");
                        }
                    }
                };
                Request request = new Request(Session.getActiveSession(),  
                        "me/likes/" + id, params, HttpMethod.GET, callback);

                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }

    /**
     * First step: the link is requested as a Graph path to find the object's id. E.g. a path
     * answering {"id":"123"} leads to checkLikeAuth("123"), which asks me/likes/123. No id or a
     * request error reports "invalid link".
     */
    public void checkLike(long opaque, final String link) {
        mOpaqueLike = opaque;
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle postParams = new Bundle();
                Request.Callback callback = new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                            try {
                                String id = graphResponse.getString("id");
                                checkLikeAuth(id);
                            } catch (Exception e) {
                                errorLike("invalid link");
                            }
                        } else {
                            errorLike("invalid link");
                        }
                    }
                };
                Request request = new Request(Session.getActiveSession(),
                        link, postParams, HttpMethod.GET, callback);

                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }

    private void errorLike(String str) {
        // Reports with mOpaqueLike, which only checkLike sets.
        GameService.checkLikeFacebookSendCallback(mOpaqueLike, false, str);
    }

    private void successfulLike() {
        GameService.checkLikeFacebookSendCallback(mOpaqueLike, true, "");
    }


    /**
     * Requests "me". The id, or an empty string on any error or a missing id, goes to
     * connectCallback, which treats the empty string as failure.
     */
    private void getUserId(long opaque) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle postParams = new Bundle();

                Request.Callback callback = new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                            try {
                                String id = graphResponse.getString("id");
                                connectCallback(id);
                            } catch (Exception e) {
                                connectCallback("");
                            }
                        } else {
                            connectCallback("");
                        }
                    }
                };
                Request request = new Request(
                    Session.getActiveSession(), "me", postParams, HttpMethod.GET, callback);

                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        });
    }
    public boolean isConnect() {

        // Reflects the stored token, not the live session state.
        return mGameService.getSharedPreferences(FACEBOOK_ACCESS_TOKEN) != null;
    }

    public void tutorialComplete() {
        // Each event method makes a new logger on the GameService context and logs one event.
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        
        logger.logEvent("fb_mobile_tutorial_completion");
    }
    
    public void inappBuyEvent(String inapp, float price) {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", inapp);
        
        logger.logEvent("fb_mobile_purchase", price,
            parameters);
    }
    
    public void inappClickEvent(String inapp, float price) {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", inapp);
        
        logger.logEvent("fb_mobile_add_to_wishlist", price,
            parameters);
    }

    public void socialNetConnectionSuccessEvent() {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        
        logger.logEvent("fb_mobile_complete_registration");
    }    

    public void shopItemBuyEvent(String commName, float price) {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", commName);
        
        logger.logEvent("fb_mobile_add_to_cart", price,
            parameters);
    }    

    public void fullMarketLinkClickedEvent() {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        
        logger.logEvent("fb_mobile_search");
    }  

    public void elementDiscoveredEvent(int count) {
        // The count goes into the content id, e.g. 7 gives "7 elements", while the event value is
        // always 10.
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", count + " elements");
        
        logger.logEvent("fb_mobile_level_achieved", 10,
            parameters);
    } 
    
    public void launchApplicationEvent() {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        
        logger.logEvent("fb_mobile_activate_app");
    } 
    
    public void sendUDIDEvent(String name, String UDID) {
        // Logs under a caller-chosen event name, with the id under the "user" key.
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        Bundle parameters = new Bundle();
        parameters.putString("user", UDID);
        logger.logEvent(name, parameters);
    }

    public void adManaCostEvent(String adId, String adName, int mana) {
        AppEventsLogger logger = AppEventsLogger.newLogger(mGameService);
        Bundle parameters = new Bundle();
        // The ad's id and name are joined with a colon, e.g. "x" and "y" give "x:y". The mana amount
        // is the event value.
        parameters.putString("fb_content_id",
                adId  + ":"+ adName);
        
        logger.logEvent("fb_mobile_content_view", mana,
            parameters);
    }  
}
