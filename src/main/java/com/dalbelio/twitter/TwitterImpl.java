/*
 * Implements Twitter sign-in, posting and follow checks with twitter4j, keeping all state in
 * static fields shared by every instance. connect requests an OAuth token on a worker thread and
 * opens the authorization URL in a browser. The verifier later reaches connectTwitterCallback,
 * which exchanges it for an access token, stores the token pair in GameService preferences and
 * reports the outcome. share and checkFollow rebuild a client from the stored tokens when none
 * exists. All results return through GameService static callbacks with the caller's opaque value.
 */
package com.dalbelio.twitter;

import android.content.Intent;
import android.net.Uri;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;

import java.util.HashMap;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterImpl {

	private static final String TAG = TwitterImpl.class.getSimpleName();
	
	private static Twitter mTwitter = null;
	private static GameService mGameService = null;
	
	public static final String TWITTER_TOKEN 	   = "tokenTwitter";
	public static final String TWITTER_SECRET_TOKEN = "tokenSecretTwitter";
	public static final String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	public static final String TWITTER_USER_ID = "facebookUserId";
	private static String mConsumerKey 	   = null;
	private static String mConsumerSecret = null;

	/**
	 * Set by both connect and share, so whichever ran last decides the opaque reported in connect
	 * and share results.
	 */
	private static Long mOpaque = null;
	private static String mSharedMsg = null;

	private static Long mOpaqueFollow = null;
	
	/**
	 * True from the moment the authorization page opens until a connect result is sent. If
	 * onResume runs while it is still true, the sign-in is reported as failed.
	 */
	private static Boolean mIsSend = false;
	
	/**
	 * Writes static fields, so constructing another instance replaces the service and consumer
	 * keys for all users of this class.
	 */
	public TwitterImpl(GameService gameService, String consumerKey, String consumerSecret) {
		mGameService = gameService;
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}
	
	public static void setInstance(Twitter twitter) {
		mTwitter = twitter;
	}
	
	public static Twitter getInstance() {
		return mTwitter;
	}
	
	public static GameService getGameService() {
		return mGameService;
	}
	
	public static String getConsumerKey() {
		return mConsumerKey;
	}
	
	public static String getConsumerSecret() {
		return mConsumerSecret;
	}
	
	public static Long getOpaqueConnect() {
		return mOpaque;
	}
	
	public static void setSharedMessage(String msg) {
		mSharedMsg = msg;
	}
	
	public static String getSharedMessage() {
		return mSharedMsg;
	}
	
	public boolean isSharing() {
		return (mSharedMsg != null); 
	}
	
	public void onResume() {
        if(mIsSend)
        	connectTwitterCallback(null);
	}

    /**
     * Runs on the worker thread started by connect. It always creates a fresh client and replaces
     * any existing one. The request token is bound to a callback URL made of a fixed host plus a
     * resource-string path. A TwitterException reports connect failure at once through
     * connectTwitterCallback(null).
     */
    private static void taskConnect() {
    	try {
    		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
            Configuration conf = confbuilder.setOAuthConsumerKey(getConsumerKey()).setOAuthConsumerSecret(getConsumerSecret()).build();
            TwitterFactory twitterFactory = new TwitterFactory(conf);
            Twitter twitter = twitterFactory.getInstance();
            // connectTwitterCallback later exchanges the verifier on this same client, so it must
            // stay in place until then; disconnect nulls it.
            setInstance(twitter);
			
		    String callbackURL = "http://www.gamestudio.example" + getGameService().getResourceString("twitter_callback_oauth");
		    
		    RequestToken requestToken = getInstance().getOAuthRequestToken(callbackURL);
		    String authUrl = requestToken.getAuthorizationURL();
		    
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
		    GameActivity.getInstance().startActivity(intent);
		    mIsSend = true;
		} catch (TwitterException te) {
			te.printStackTrace();
            mIsSend = false;
			connectTwitterCallback(null);
        }
    }
	
    /**
     * Runs on the worker thread started by share. With no client, it builds one from the token
     * pair stored in preferences. Any exception, including a failed post, leaves isSharing false.
     * The pending message is cleared on every path before the result with isSharing and opaque is
     * sent.
     */
    private static void taskShare() {
		Boolean isSharing = false;
    	try {
    		if (getInstance()==null) {
    			Twitter twitter = new TwitterFactory().getInstance();
			    twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
			        	    	
			    String token = mGameService.getSharedPreferences(TWITTER_TOKEN);
			    String secretToken = mGameService.getSharedPreferences(TWITTER_SECRET_TOKEN);
			        	    	
			    AccessToken accessToken = new AccessToken(token, secretToken);
				twitter.setOAuthAccessToken(accessToken);
				setInstance(twitter);
    		}
		    
		    getInstance().updateStatus(getSharedMessage());
		    isSharing = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        setSharedMessage(null);

	    HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("isSharing", isSharing);
        map.put("opaque", getOpaqueConnect());
        GameService.shareTwitterSendCallback(map);
    }

    public void connect(final long opaque) {
    	mOpaque = opaque;
		new Thread() {
			public void run() {
				taskConnect();
			}
		}.start();			
	}
	
    /**
     * null arrives from taskConnect failure, from onResume, or from CallbackActivity without a
     * verifier; it sends isConnect false with no id. With a verifier, the exchange runs on a new
     * thread. If either token is missing, isConnect is false and id stays null. On success, both
     * tokens are saved and id is the numeric user id, or "" if that lookup throws.
     */
    public static void connectTwitterCallback(final String oauthVerifier) {
    	mIsSend = false;
    	if (oauthVerifier == null) {
		    HashMap<String, Object> map = new HashMap<String, Object>();
	        map.put("isConnect", false);
	        map.put("opaque", getOpaqueConnect());
	        GameService.connectTwitterSendCallback(map);
    	} else {
    		new Thread() {
				public void run() {
					String token = null;
					String secretToken = null;
					try {
						// If getInstance() is null here, the exception is caught and reported as a
						// failed connect.
						AccessToken at = getInstance().getOAuthAccessToken(oauthVerifier);
						token = at.getToken();
						secretToken = at.getTokenSecret();
					} catch (Exception ex) {
						token = null;
						secretToken = null;
						ex.printStackTrace();
					}
			
					boolean isConnect = false;
					if( token != null && secretToken != null)
					{
						isConnect = true;
					}
			
					String id = null;
					if (isConnect) {
						mGameService.setSharedPreferences(TWITTER_TOKEN, token);
						mGameService.setSharedPreferences(TWITTER_SECRET_TOKEN, secretToken);
						id = "";
						
						try {
							id = String.valueOf(getInstance().getId());
						} catch (Exception ex) {}
					}
					
				    HashMap<String, Object> map = new HashMap<String, Object>();
			        map.put("opaque", getOpaqueConnect());
			        map.put("isConnect", isConnect);
			        map.put("id", id);
			        GameService.connectTwitterSendCallback(map);
				}
			}.start();    		
    	}
    }
	
	/**
	 * Stores null under both preference keys and drops the client, so the next share or
	 * checkFollow builds a client from whatever the cleared keys now return.
	 */
	public void disconnect() {
		mGameService.setSharedPreferences(TWITTER_TOKEN, null);
		mGameService.setSharedPreferences(TWITTER_SECRET_TOKEN, null);
		mTwitter = null;
	}

	public void share(String textShare, final long opaque) {
		mSharedMsg = textShare;
		mOpaque = opaque;
		new Thread() {
			public void run() {
				taskShare();
			}
		}.start();
    }
	
	/**
	 * Only stores the message and starts connect; no post is made here. mSharedMsg stays set, as
	 * isSharing() reports, until a share run clears it.
	 */
	public void connectAndShare(final long opaque, String textShare) {
		mSharedMsg = textShare;						
		 
        connect(opaque);
    }	
	
	/**
	 * The client is built on the calling thread, and the friendship lookup runs on a new thread.
	 * It checks whether the signed-in user's screen name follows targetUserName. Not following and
	 * any exception both report false, with different messages. mOpaqueFollow is shared, so
	 * overlapping checks report the latest opaque.
	 */
	public void checkFollow(long opaque, final String targetUserName) {
		mOpaqueFollow = opaque;
		
		if (getInstance()==null) {
			Twitter twitter = new TwitterFactory().getInstance();
		    twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
		        	    	
		    String token = mGameService.getSharedPreferences(TWITTER_TOKEN);
		    String secretToken = mGameService.getSharedPreferences(TWITTER_SECRET_TOKEN);
		        	    	
		    AccessToken accessToken = new AccessToken(token, secretToken);
			twitter.setOAuthAccessToken(accessToken);
			setInstance(twitter);
		}
		
		new Thread() {
			@Override
            public void run() {
				Relationship relationship;
                try {
                    relationship = getInstance().showFriendship(getInstance().getScreenName(), targetUserName);
                    if (relationship.isSourceFollowingTarget()) {
                        successfulFollow();
                    } else {
                        errorFollow("user not follow");
                    }
                } catch (Exception e) {
                    errorFollow("invalid request");
                }
            }
        }.start();
	}
	
	private void errorFollow(String message) {
        GameService.checkFollowTwitterSendCallback(mOpaqueFollow, false, message);
    }

    private void successfulFollow() {
        GameService.checkFollowTwitterSendCallback(mOpaqueFollow, true, "");
    }			
}
