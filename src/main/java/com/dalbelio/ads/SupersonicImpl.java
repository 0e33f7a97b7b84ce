/*
 * Wraps a LanraNia publisher agent for an offer wall and a brand-connect video. The agent is
 * created only when appKey is non-empty, and the lifecycle calls are forwarded only when it
 * exists. Credits from onAdFinished are added to a balance in the default SharedPreferences under
 * key1. getPoints reads that balance and resets it to 0, so each credit is returned once.
 * showInterstitial shows the video only after onInitSuccess, though hasInterstitial always reports
 * false.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalbelio.iad.IAdsManager;
import com.lanrania.sdk.android.BrandConnectParameters;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

public class SupersonicImpl extends AdBase implements OnBrandConnectStateChangedListener
{

	private static final String TAG = SupersonicImpl.class.getSimpleName();

	
	/**
	 * This starts as true, so hasOffer returns true even before initialization succeeds, but not
	 * when no key was given, as then there is no agent to show the offer wall.
	 */
	boolean m_init = true;
	
	// Supersonic Support Vars
	int m_hasVideo = 0;
	/**
	 * Holds the last balance read by getPoints or written by addPoints; getPoints returns it.
	 */
	int m_point = 0;
	
	String key1 = "SUPERSONIC_SCORE";
	LanraNiaPublisherAgent mLanraNiaAgent;
	String m_appKey = "";
	String m_appUserId = "";
	
	public SupersonicImpl(Activity context , IAdsManager listener, String appKey, String appUserId ) {
		super(context, listener, TAG);
		
		log("SupersonicImpl " + appKey + "   " + appUserId);
		m_appKey = appKey;
		m_appUserId = appUserId;
		
		// A null or empty key leaves mLanraNiaAgent null, and hasOffer then returns false.
		if(m_appKey != null && m_appKey.length() > 0)
		{
			mLanraNiaAgent = LanraNiaPublisherAgent.getInstance(m_context);
			
			mLanraNiaAgent.initializeBrandConnect(m_context,appKey,appUserId,this,null);
		}
	}
	
	@Override
	public void onPause() {
		if(mLanraNiaAgent != null)
			mLanraNiaAgent.applictionPaused();
	}
	
	@Override
	public void onStop() {
		if(mLanraNiaAgent != null)
			mLanraNiaAgent.applictionStopped(m_context);
	}
	
	@Override
	public void onResume() {
		if(mLanraNiaAgent != null)
			mLanraNiaAgent.applictionResumed();
	}

	@Override
	public void onDestroy() {
		if(mLanraNiaAgent != null)
			mLanraNiaAgent.release();
	}
	
	public boolean hasOffer(){
		return m_init && mLanraNiaAgent != null;
	}
	
	public boolean hasInterstitial(){
		return false;
	}

	public void showAd(String bonusAd){
		log("showOffers");
		mLanraNiaAgent.showOfferWall(m_context, m_appKey, m_appUserId,null );
	}
	
	public void showInterstitial(String bonusId){
		log("showInterstitial1");
		
		// m_hasVideo becomes 1 only in onInitSuccess, so before that nothing is shown and no code
		// 4 is sent.
		if(m_hasVideo > 0) {
			
			log("showInterstitial1");
			m_listener.notify(4, "supersonic");
			
			mLanraNiaAgent.showBrandConnect(m_context);
		}
	}
	
	public int getPoints(String bonusId) {
		log("getPoints");
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(m_context);
		// Read and reset: with 30 stored this returns 30 and writes 0, and the next call returns 0
		// unless new credits arrive.
		m_point = settings.getInt(key1, 0);
		
		{
			// if get score ..set 0
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key1, 0);
			editor.commit();
		}
		return m_point;
	}
	
	void addPoints(int p)
	{
		
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(m_context);
		int num = settings.getInt(key1, 0);
		SharedPreferences.Editor editor = settings.edit();

		// A stored 10 plus p of 5 writes 15.
		num += p;
		m_point = num;
		
		editor.putInt(key1, num);
		editor.commit();
		log("addPoints");
	}

	@Override
	public void spendPoints(String bonusId) {
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key1, 0);
		editor.commit();
	}
	
	public void onInitSuccess(BrandConnectParameters campaigns)
	{
		m_init = true;
		m_hasVideo = 1;
	}
	
	public void onInitFail(String description)
	{
		
	}
	
	public void onAdFinished(final String campaignName, int receivedCredits)
	{
		
		log("onAdFinished");
		
		// Credits are stored before the listener gets code 3, so a getPoints call made during the
		// notification sees them.
		addPoints(receivedCredits);
		
		String json =  makeJSON("supersonic", "onAdFinished", receivedCredits);
		log(json);
		m_listener.notify(3, "supersonic");
	}
	
	public void noMoreOffers()
	{
		
		log("noMoreOffers");
	}
	
	
}
