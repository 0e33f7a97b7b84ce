/*
 * Implements the game-services contract on top of GameHelper and the Play Games API. createImpl
 * stores the activity and two name-to-id maps, then builds a GameHelper on the UI thread.
 * connectToGameCenter starts or repeats sign-in, and the helper listener hands the outcome to the
 * single pending callback and then clears it. Achievement and leaderboard calls act only while
 * signed in; when not signed in, the show methods start a sign-in with the caller's callback
 * instead. The host must forward onStart, onStop and onActivityResult so the helper sees lifecycle
 * events and sign-in results.
 */
package com.dalbelio.gamesocialnetworkimpl;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.utils.GameHelper;

import java.util.HashMap;

public class GSNImpl implements GSNEverything
{
	private static final String TAG = GSNImpl.class.getSimpleName();


	/**
	 * Request code that onActivityResult compares against; a result carrying this code never
	 * triggers the helper rebuild there.
	 */
	final int RC_RESOLVE = 5000;
    /**
     * Request code for the achievements and leaderboard screens; their results are only forwarded
     * to the helper.
     */
    final int RC_UNUSED = 5001;

	
	private Activity mMainActivity = null;
	/**
	 * Only one callback waits for the next sign-in outcome, so a second connect request made
	 * before the outcome replaces the first callback.
	 */
	private IGSNCallback mCallback = null;
	private GameHelper mGameHelper = null;
	/**
	 * Given to every GameHelper built by Init. Both paths call the pending callback at most once
	 * and then clear it, so a later sign-in event with no new request notifies nobody.
	 */
	private GameHelper.GameHelperListener mGameHelperListener = new GameHelper.GameHelperListener()
	{
		@Override
		public void onSignInSucceeded()
		{
			Log("onSignInSucceeded");
            Log("mGameHelper.isConnecting() = " + mGameHelper.isConnecting());
            Log("mGameHelper.isSignedIn() = " + mGameHelper.isSignedIn());
			if (mCallback != null)
			{
				mCallback.callback(true);
			}

			mCallback = null;
		}

		@Override
		public void onSignInFailed()
		{
			Log("onSignInFailed");
            Log("mGameHelper.isConnecting() = " + mGameHelper.isConnecting());
            Log("mGameHelper.isSignedIn() = " + mGameHelper.isSignedIn());
			if (mCallback != null)
			{
				mCallback.callback(false);
			}

			mCallback = null;
		}
	};
	/**
	 * Map the caller's achievement and leaderboard names to the ids sent to Play Games; they are
	 * filled from the createImpl arguments.
	 */
	private HashMap<String, String> mAchievements = null;
	private HashMap<String, String> mLeaderboard = null;
	// true when no connect request is running on the UI thread
	boolean isEnd = true;
	
	/**
	 * Discards its argument, so every diagnostic call in this class produces no output.
	 */
	private void Log(String msg) {
	}

	/**
	 * Posts one sign-in attempt to the UI thread. With reconnect true it asks the helper to
	 * reconnect its client; otherwise it begins a user-initiated sign-in and rebuilds the helper
	 * when that call returns false. A null activity also drops the helper, so isConnect then
	 * reports false.
	 */
	private void connectToNet(boolean reconnect)
	{
		if (mMainActivity == null)
		{
			mGameHelper = null;
			return;
		}

		// A request arriving while a posted attempt is still pending is dropped, not queued; any
		// callback that connectToGameCenter stored stays pending for the listener.
		if (isEnd == false)
		{
			return;
		}

		isEnd = false;
		mMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log("run");
					if (mGameHelper != null)
					{
						if (reconnect)
						{
							Log("reconnect");
							mGameHelper.reconnectClient();
						}
						else
						{
							Log("beginUserInitiatedSignIn");
							if (!mGameHelper.beginUserInitiatedSignIn())
							{
								Init(true);
							}
						}
						Log("run-end");
					}
				}
				catch (Exception e)
				{
					Log(e.getMessage());
				}

				// Reset after both the normal path and an exception, so a later request can run.
				isEnd = true;
			}
		});
	}



	/**
	 * Replaces the GameHelper on the UI thread with a fresh one that reports through
	 * mGameHelperListener. When connectOnStart is true it then starts a user sign-in through
	 * connectToNet(false).
	 */
	private void Init(boolean connectOnStart)
	{
		Log("mMainActivity=" + mMainActivity);
		if (mMainActivity == null)
			return;

		mMainActivity.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				Log("Init-start");
				if (mGameHelper != null)
				{
					mGameHelper = null;
				}

				mGameHelper = new GameHelper(mMainActivity, 3);
				// Sign-in begins only through connectToNet, not when onStart reaches the helper.
				mGameHelper.setConnectOnStart(false);
				mGameHelper.setup(mGameHelperListener);


                if (connectOnStart) {
                        connectToNet(false);
                }

				Log("Init-end");
			}
		});
	}

	/**
	 * Expects the keys mMainActivity, mAchievements and mLeaderboard. A missing key leaves its
	 * field null, and a null activity makes Init return without building a helper. Always returns
	 * true.
	 */
	@Override
	public boolean createImpl(HashMap<String, Object> args)
	{
		mMainActivity = (Activity) args.get("mMainActivity");
		mAchievements = (HashMap<String, String>) args.get("mAchievements");
		mLeaderboard = (HashMap<String, String>) args.get("mLeaderboard");

		Log("Create");
		Init(false);
		return true;
	}

	@Override
	public boolean isConnect()
	{
		// Reports false when there is no helper or the check throws.
		boolean res = false;
		try
		{
			if (mGameHelper != null)
			{
				res = mGameHelper.isSignedIn();
			}
		}
		catch (Exception e)
		{
			Log(e.getMessage());
		}

		return res;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void connectToGameCenter(IGSNCallback callback)
	{
		// With no helper yet, one is built and signed in. If already signed in, the client is
		// reconnected without storing this callback, so this caller is not notified.
		if (mGameHelper == null)
		{
			mCallback = callback;
			Init(true);
		}
		else
		{
			if (isConnect())
			{
				connectToNet(true);
			}
			else
			{
				mCallback = callback;
				connectToNet(false);
			}
		}
	}

	@Override
	public void onStart(Activity activity)
	{
		try
		{
			 // The activity is replaced on every start, so later UI-thread posts and screens use
			 // the current activity.
			 mMainActivity = activity;
			if (mGameHelper != null)
			{
				mGameHelper.onStart(mMainActivity);
			}
		}
		catch (Exception e)
		{
			Log(e.getMessage());
		}
	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onStop()
	{
		try
		{
			if (mGameHelper != null)
			{
				mGameHelper.onStop();
			}
		}
		catch (Exception e)
		{
			Log(e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent)
	{
		try
		{

			if (mGameHelper != null)
			{
				// Forwarded before the rebuild check so the helper can finish handling the result
				// first.
				mGameHelper.onActivityResult(requestCode, responseCode, intent);
	            Log("requestCode="+requestCode+"   responseCode="+responseCode+"  mGameHelper="+mGameHelper);
	            
	            if( (requestCode != RC_RESOLVE) && (responseCode == 10001))// reconnect required
	            {
	            	// Drops the current helper and builds an unsigned one; a new
	            	// connectToGameCenter call is needed to sign in again.
	            	Init(false);
	            }
			}
		}
		catch (Exception e)
		{
			Log(e.getMessage());
		}
	}


    /**
     * Dereferences mGameHelper directly; every caller reaches it only after isConnect returned
     * true, which requires a helper.
     */
    private GoogleApiClient getApiClient()
	{
        return mGameHelper.getApiClient();

    }

	/**
	 * The percent value is not read, so any report unlocks the achievement mapped from name;
	 * nothing happens when not signed in.
	 */
	@Override
	public void reportAchievement(String name, float percent)
	{
        if (isConnect())
		{
            Games.Achievements.unlock(getApiClient(), mAchievements.get(name));
        }
	}



	@Override
	public void showAchievements(IGSNCallback callback) {
        Log("showAchievements");
        if (isConnect()) {
            Log("showAchievements: connected");
            mMainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
        } else {
            Log("showAchievements: NOT connected");
            // The callback becomes the sign-in callback; this call does not open the achievements
            // screen after sign-in.
            connectToGameCenter(callback);
        }
        Log("showAchievements-END");
	}

	@Override
	public void reportScore(long score, String leaderboard)
	{
        // Skipped silently when not signed in or when no leaderboard map was supplied.
        if(isConnect() && (mLeaderboard != null)){
                Games.Leaderboards.submitScore(getApiClient(), mLeaderboard.get(leaderboard), score);
            }
	}

	@Override
	public void showLeaderboard(String leaderboard, IGSNCallback callback)
	{
        if (isConnect())
		{
            // The leaderboard argument is not read here; the screen listing all leaderboards
            // opens.
            mMainActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
        }
		else
		{
			connectToGameCenter(callback);
        }
		}


}
