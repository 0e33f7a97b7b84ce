/*
 * Contract for a game-services backend: it is created from a map of arguments and receives the
 * host activity's lifecycle and result events. It then signs the player in and reports or shows
 * achievements and leaderboards.
 */
package com.dalbelio.gamesocialnetworkeverything;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public interface GSNEverything
{
	boolean createImpl(HashMap<String, Object> args);

	boolean isConnect();
	
	void onStart(Activity mMainActivity);

	void onResume();

	void onPause();

	void onStop();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void connectToGameCenter(IGSNCallback callback);

	void reportAchievement(String name, float percent);

	void showAchievements(IGSNCallback callback);

	void reportScore(long score, String leaderboard);

	void showLeaderboard(String leaderboard, IGSNCallback callback);
}
