/*
 * Subclasses take their context, listener and tag from the constructor and override only the
 * lifecycle hooks they need, because the default hooks do nothing. The point helpers read and
 * write one integer per tag in the app's default preferences. Points therefore persist across
 * runs, and two networks with different tags never share a total.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the ad network wrappers: the activity, the manager to notify, logging under the
 * network's tag, lifecycle hooks and a local point total kept in default shared preferences.
 */
public abstract class AdBase
{
	/**
	 * The activity handed to every network, also used here to reach its default shared
	 * preferences.
	 */
	protected Activity m_context;
	protected IAdsManager m_listener;
	String m_tag;

	public AdBase(Activity context, IAdsManager listener, String tag) {
		m_context = context;
		m_listener = listener;
		m_tag = tag;
	}

	void log(String message) {
		Log.i(m_tag, message);
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public abstract int getPoints(String key);

	public void spendPoints(String key) {
	}

	public abstract boolean hasOffer();

	public abstract boolean hasInterstitial();

	public abstract void showAd(String key);

	public abstract void showInterstitial(String key);

	int getPoints_() {
		// The key is the tag plus "_SCORE", so a tag of "net" reads "net_SCORE". A total never
		// written reads as 0.
		return PreferenceManager.getDefaultSharedPreferences(m_context).getInt(m_tag + "_SCORE", 0);
	}

	void addPoints_(int points) {
		// A read-then-write sum: with 5 stored, adding 3 commits 8.
		setPoints(getPoints_() + points);
	}

	void spendPoints_() {
		// Spending resets the whole total to zero rather than subtracting an amount.
		setPoints(0);
	}

	private void setPoints(int points) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_context).edit();
		editor.putInt(m_tag + "_SCORE", points);
		// commit writes synchronously, so a getPoints_ right after sees the new value.
		editor.commit();
	}

	/**
	 * Builds a one-level JSON text, for example {"network":"n","type":"t","amount":10}.
	 */
	String makeJSON(String network, String type, int amount) {
		JSONObject json = new JSONObject();
		try {
			json.put("network", network);
			json.put("type", type);
			json.put("amount", amount);
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
