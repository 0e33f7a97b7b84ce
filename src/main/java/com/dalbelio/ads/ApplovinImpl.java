/*
 * Wraps an AppLovin incentivized interstitial and counts the ads it has preloaded. The constructor
 * initializes the SDK, creates the ad and preloads it with this object as the load listener.
 * adReceived raises m_offerCount, and showAd or showInterstitial lowers it, notifies the listener
 * with code 4, shows the ad with this object as reward and playback listener, then preloads again.
 * Which show method was called sets showInterstitial, and videoPlaybackEnded uses that flag to
 * choose what to report. Verified rewards are parsed and passed to the base class through
 * addPoints_.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dalbelio.iad.IAdsManager;

import java.util.Map;

public class ApplovinImpl extends AdBase implements AppLovinAdLoadListener, AppLovinAdRewardListener,AppLovinAdVideoPlaybackListener{
	private static final String TAG = "ApplovinImpl";
	
	AppLovinIncentivizedInterstitial myIncentInter;
	
	/**
	 * Counts ads reported by adReceived that showAd or showInterstitial has not yet used. It is kept
	 * at zero or above.
	 */
	int m_offerCount=0;
	/**
	 * Set by showInterstitial and cleared by showAd; videoPlaybackEnded reads it and clears it
	 * after a fully watched interstitial.
	 */
	boolean showInterstitial = false;
	
	public ApplovinImpl(Activity context, IAdsManager listener) {
		super(context, listener, TAG);
		
		log("ApplovinImpl ");
		
	    AppLovinSdk.initializeSdk(context);
	    myIncentInter = AppLovinIncentivizedInterstitial.create(context);
	    myIncentInter.preload(this);
	}

	@Override
	public int getPoints(String _key) {
		// The key is ignored, so every key gets the same result from getPoints_.
		return getPoints_();
	}

	@Override
	public void spendPoints(String _key) {
		log("spendPoints");
		spendPoints_();
	}
	


	@Override
	public boolean hasOffer() {
		log("hasOffer: " + (m_offerCount > 0));
		return m_offerCount > 0 ? true : false;
	}

	@Override
	public boolean hasInterstitial() {
		log("hasInterstitial : true");
		// Returns true without checking m_offerCount, so showInterstitial may run when no ad has
		// been counted as loaded.
		return true;
	}

	@Override
	public void showAd(String _key) {

		log("showOffer");
		
		// Clamped so that a show with no counted ad leaves the count at 0, not -1, and hasOffer
		// stays false.
		m_offerCount--;
		if(m_offerCount < 0)
			m_offerCount = 0;
		
		log("showOffer1");
		
		showInterstitial = false;
		m_listener.notify(4, "applovin");
		myIncentInter.show(m_context, this, this);
		
		// The preload is requested right after the show call, and its adReceived raises the count
		// again for the next show.
		myIncentInter.preload(this);
	}
	 
	@Override
	public void showInterstitial(String _key) {
		log("showInterstitial");
		m_offerCount--;
		if(m_offerCount < 0)
			m_offerCount = 0;
		showInterstitial = true;
		m_listener.notify(4, "applovin");
		myIncentInter.show(m_context, this, this);
		myIncentInter.preload(this);
	}
	 
	
	////AppLovinAdLoadListener	
	@Override
	public void adReceived(AppLovinAd ad) {
		log("Pre-load complete, you're now free to show.");
		m_offerCount++;
	}
	@Override
	public void failedToReceiveAd(int errorCode) {
		log("Ad load failed."+errorCode);
	}
	////End AppLovinAdLoadListener

	////AppLovinAdRewardListener
	@Override
	public void userDeclinedToViewAd(AppLovinAd ad) {
		log("userDeclinedToViewAd");
	}
	
	@Override
	public void userOverQuota(AppLovinAd ad, Map rewardsMap ) {
		log("userOverQuota");
	}
	
	
	@Override
	public void userRewardRejected(AppLovinAd ad, Map rewardsMap){
		log("userRewardRejected");
	}

	@Override
	public void userRewardVerified(AppLovinAd ad, Map rewardsMap) {
		log("userRewardVerified :");
		
		
	    String currencyName = (String)rewardsMap.get("currency");
	    String amountGiven = (String) rewardsMap.get("amount");

		log("userRewardVerified :" + amountGiven +"cur: "+currencyName);
		int points = 0;
		try {
			// The amount arrives as a string and may hold a fraction, so "2.7" becomes 2. A
			// missing or non-numeric amount leaves points at 0, which is still passed to
			// addPoints_.
			points = (int)Float.parseFloat(amountGiven);
		} catch (Exception e) {
		}
		log("userRewardVerified :"+points+"cur: "+currencyName);
		addPoints_(points);
	}
	
	@Override
	public void validationRequestFailed(AppLovinAd ad, int errorCode) {
		log("validationRequestFailed");
	}
	////End AppLovinAdRewardListener
	
	////AppLovinAdVideoPlaybackListener
	@Override
	public void videoPlaybackBegan(AppLovinAd ad) {
		log("videoPlaybackBegan");
	}
	
	@Override
	public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
		log("videoPlaybackEnded fullyWatched="+fullyWatched);
		
		// Only a fully watched ad started by showInterstitial sends code 3 with JSON. A partial
		// watch, or any ad started by showAd, sends code 1 with "bonus_applovin".
		if(fullyWatched && showInterstitial)
		{
			showInterstitial = false;
			String json = makeJSON("applovin", "video", 0);
			log(json);
			m_listener.notify(3, json);
		}else
			m_listener.notify(1, "bonus_applovin");
		
	
	}
}
