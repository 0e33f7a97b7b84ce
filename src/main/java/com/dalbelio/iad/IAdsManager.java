/*
 * Contract for an ad manager that is initialised with an activity, string parameters and named
 * callbacks. It mirrors the activity lifecycle, shows ads and interstitials, and tracks offer
 * points per network name and bonus id.
 */
package com.dalbelio.iad;

import android.app.Activity;

import java.util.Map;

public interface IAdsManager
{
	public void init(Activity activity, Map<String,String> param, Map<String, IAdsManagerCallback> callbacks);
	public void showAd(String networkName, String bonusId);
	public void showInterstitial(String networkName, String bonusId);
	public boolean hasInterstitial(String networkName);
	public void onStart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void notify(int action, String param);
	public void onDestroy();
	public int getPoints(String networkName, String bonusId);
	public void spendPoints(String networkName, String bonusId);
	public boolean hasOffer(String networkName);
}
