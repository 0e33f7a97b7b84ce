/*
 * setup builds the client for the requested bitmask and must run before onStart, sign-in or result
 * handling, because those use mClient and the listener. For example, clients 3 adds both Games and
 * Plus. Each connect ends in onConnected or onConnectionFailed, which calls the listener. Only a
 * connect started by beginUserInitiatedSignIn may open a resolution, and its result comes back
 * through onActivityResult, which reconnects on RESULT_OK.
 */
package com.dalbelio.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Signs in to Google Play services through one GoogleApiClient built for the requested clients;
 * a user-initiated sign-in that fails with a resolution starts it for result.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface GameHelperListener
	{
		void onSignInSucceeded();

		void onSignInFailed();
	}

	private static final int CLIENT_GAMES = 1;
	private static final int CLIENT_PLUS = 2;
	private static final int RC_RESOLVE = 5000;

	private Activity mActivity;
	private final int mRequestedClients;
	/**
	 * When false, onStart leaves connecting to beginUserInitiatedSignIn.
	 */
	private boolean mConnectOnStart = true;
	private boolean mUserInitiated = false;
	private GameHelperListener mListener = null;
	private GoogleApiClient mClient = null;

	public GameHelper(Activity activity, int clients)
	{
		mActivity = activity;
		mRequestedClients = clients;
	}

	public void setConnectOnStart(boolean connectOnStart)
	{
		mConnectOnStart = connectOnStart;
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0)
		{
			builder.addApi(Games.API);
		}
		if ((mRequestedClients & CLIENT_PLUS) != 0)
		{
			builder.addApi(Plus.API);
		}
		mClient = builder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	public boolean isSignedIn()
	{
		return mClient != null && mClient.isConnected();
	}

	public boolean isConnecting()
	{
		return mClient != null && mClient.isConnecting();
	}

	public void onStart(Activity activity)
	{
		// Keeps the latest activity, so a resolution launches from the one that is showing.
		mActivity = activity;
		if (mConnectOnStart && mClient != null)
		{
			mClient.connect();
		}
	}

	public void onStop()
	{
		if (mClient != null)
		{
			mClient.disconnect();
		}
	}

	public void reconnectClient()
	{
		mClient.reconnect();
	}

	public boolean beginUserInitiatedSignIn()
	{
		if (mClient == null)
		{
			// Before setup there is no client, so sign-in cannot begin.
			return false;
		}
		mUserInitiated = true;
		mClient.connect();
		return true;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (requestCode != RC_RESOLVE)
		{
			return;
		}
		if (responseCode == Activity.RESULT_OK)
		{
			mClient.connect();
		}
		else
		{
			mListener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Cleared so a later automatic connect failure does not start a resolution.
		mUserInitiated = false;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		boolean resolve = mUserInitiated && result.hasResolution();
		// Cleared before resolving, so if the reconnect after the resolution fails, it reports
		// failure instead of resolving again.
		mUserInitiated = false;
		if (resolve)
		{
			try
			{
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			}
			catch (IntentSender.SendIntentException e)
			{
			}
		}
		mListener.onSignInFailed();
	}
}
