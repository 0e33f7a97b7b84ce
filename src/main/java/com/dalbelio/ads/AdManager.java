/*
 * init fills m_networks and keeps the callback map. Every other call either routes by network name
 * or fans out to all networks. Before init the map is empty, so routed calls do nothing and report
 * false or 0. Each network receives this manager as its listener, so its events come back through
 * notify.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the ad networks and hands each call to the network named by its first argument. notify
 * passes the networks' events on to the callbacks: 1 checkBonus, 2 updateMusic, 3 endShowAd,
 * 4 turnMusicOff.
 */
public class AdManager implements IAdsManager
{
	/**
	 * The order matters: action n picks entry n-1.
	 */
	private static final String[] CALLBACKS = { "checkBonus", "updateMusic", "endShowAd", "turnMusicOff" };

	/**
	 * A LinkedHashMap keeps insertion order, so lifecycle calls reach the networks in the order
	 * init adds them.
	 */
	Map<String, AdBase> m_networks = new LinkedHashMap<String, AdBase>();
	Map<String, IAdsManagerCallback> m_callbacks;

	@Override
	public void init(Activity activity, Map<String, String> param, Map<String, IAdsManagerCallback> callbacks) {
		// Stored before any network is built, so a notify made while a network is constructed
		// already finds the callbacks.
		m_callbacks = callbacks;
		// A key missing from param passes null to the network's constructor.
		m_networks.put("tapjoy", new TapjoyImpl(activity, this, param.get("tapjoy_app_id"), param.get("tapjoy_secret_key")));
		m_networks.put("nativex", new NativeXImpl(activity, this, param.get("nativex_app_id"), param.get("nativex_user_id"),
				param.get("nativex_app_name"), param.get("nativex_package_name")));
		m_networks.put("supersonic", new SupersonicImpl(activity, this, param.get("supersonic_app_id"), param.get("supersonic_app_user_id")));
		m_networks.put("applovin", new ApplovinImpl(activity, this));
		m_networks.put("chartboost", new ChartboostImpl(activity, this, param.get("chartboost_app_id"), param.get("chartboost_sig")));
	}

	@Override
	public void showAd(String networkName, String bonusId) {
		AdBase network = m_networks.get(networkName);
		if (network != null) {
			network.showAd(bonusId);
		}
	}

	@Override
	public void showInterstitial(String networkName, String bonusId) {
		AdBase network = m_networks.get(networkName);
		if (network != null) {
			network.showInterstitial(bonusId);
		}
	}

	@Override
	public boolean hasInterstitial(String networkName) {
		AdBase network = m_networks.get(networkName);
		return network != null && network.hasInterstitial();
	}

	@Override
	public boolean hasOffer(String networkName) {
		AdBase network = m_networks.get(networkName);
		return network != null && network.hasOffer();
	}

	@Override
	public int getPoints(String networkName, String bonusId) {
		AdBase network = m_networks.get(networkName);
		// An unknown network name yields 0 points instead of failing.
		return network != null ? network.getPoints(bonusId) : 0;
	}

	@Override
	public void spendPoints(String networkName, String bonusId) {
		AdBase network = m_networks.get(networkName);
		if (network != null) {
			network.spendPoints(bonusId);
		}
	}

	@Override
	public void onStart() {
		for (AdBase network : m_networks.values()) {
			network.onStart();
		}
	}

	@Override
	public void onResume() {
		for (AdBase network : m_networks.values()) {
			network.onResume();
		}
	}

	@Override
	public void onPause() {
		for (AdBase network : m_networks.values()) {
			network.onPause();
		}
	}

	@Override
	public void onStop() {
		for (AdBase network : m_networks.values()) {
			network.onStop();
		}
	}

	@Override
	public void onDestroy() {
		for (AdBase network : m_networks.values()) {
			network.onDestroy();
		}
	}

	@Override
	public void notify(int action, String param) {
		// Out-of-range actions are ignored. For example, action 3 reads CALLBACKS[2], "endShowAd",
		// and a name absent from the callback map is skipped too.
		if (action >= 1 && action <= CALLBACKS.length) {
			IAdsManagerCallback callback = m_callbacks.get(CALLBACKS[action - 1]);
			if (callback != null) {
				callback.callback(param);
			}
		}
	}
}
