/*
 * Drives the shared Chartboost instance for interstitials only. The constructor starts a session
 * and caches an interstitial, and the lifecycle calls are forwarded with the stored activity.
 * showInterstitial shows a cached ad and notifies code 3, or else requests caching. The offer
 * methods report nothing: showAd is empty, hasOffer returns false and getPoints returns 0.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.dalbelio.iad.IAdsManager;

public class ChartboostImpl extends AdBase
{
	private static final String TAG = ChartboostImpl.class.getSimpleName();
	
	IAdsManager mListener;
	
	Activity m_activity;
	public Chartboost m_cb;
	MyChartboostDelegate m_chartBoostDelegate;
	
	
	public ChartboostImpl( Activity context, IAdsManager _listener, String appId, String apSig)
	{
		super(context,_listener, TAG);
		
		log("ChartboostImpl : "+appId +"  "+apSig);

		m_activity = context;
		m_cb = Chartboost.sharedChartboost();
		mListener = _listener;
		
	
		if(null != m_cb)
		{
			m_chartBoostDelegate = new MyChartboostDelegate(this);
			
			// With a null context onCreate is skipped, but the session is still started and an
			// interstitial cached.
			if(context!=null)m_cb.onCreate(context, appId, apSig, m_chartBoostDelegate);
			
			m_cb.startSession();
			
			m_cb.cacheInterstitial();
		}
		
	}
	
	

	@Override
	public void onStart() {
		m_cb.onStart(m_activity);
	}
	
	@Override
	public void onStop() {
		m_cb.onStop(m_activity);
	}

	@Override
	public void onDestroy() {
		m_cb.onDestroy(m_activity);
	}
	
	@Override
	public void showAd(String bonusID)
	{
	}
	
	@Override
	public void showInterstitial(String bonusID)
	{
		log("showInterstitial");
		// Without a cached ad nothing is shown and no notification is sent; the cache request lets
		// a later call succeed.
		if(!m_cb.hasCachedInterstitial())
		{
			log("no Interstitial");
			m_cb.cacheInterstitial();
		}
		else
		{
			m_cb.showInterstitial();
			
			String json =  makeJSON("chartboost", "fullscreen", 0);
			mListener.notify(3,   json);
		}
	}

	public void cacheInterstitial()
	{

		log("cacheInterstitial");
		m_cb.cacheInterstitial();
	}
	
	@Override
	public int getPoints(String bonusId)
	{
		return 0;
	}


	@Override
	public boolean hasOffer() {
		return false;
	}

	@Override
	public boolean hasInterstitial() {
		// Each query also requests caching, so polling hasInterstitial keeps an ad loading.
		cacheInterstitial();
		boolean hi = m_cb.hasCachedInterstitial();
		log("cacheInterstitial : " +hi);
		return hi;
		
	}


}
