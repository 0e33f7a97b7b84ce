/*
 * Connects the NativeX advertiser and monetization managers and keeps a reward balance in the
 * default SharedPreferences under "NATIVEX_SCORE". The constructor initializes both managers,
 * creates a session, redeems currency and asks for balances. m_sessionListener then records
 * whether the offer wall is on and fetches a Level_Completed interstitial, and onEvent marks that
 * interstitial ready when FETCHED arrives. showInterstitial consumes that readiness and fetches
 * the next one. Redeemed currency is summed in m_currencyListener, added to the stored balance and
 * reported to the listener. onResume repeats the session, redeem and balance calls.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalbelio.iad.IAdsManager;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.enums.RichMediaEvent;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;

import java.util.List;

public class NativeXImpl extends AdBase implements ResponseListener, OnRichMediaEvent
{
	private static final String TAG = NativeXImpl.class.getSimpleName();

	// main init
	boolean init = false;
	
	/**
	 * Set from a successful session; hasOffer and showAd read it.
	 */
	boolean m_isOfferWallEnabled = false;
	/**
	 * Set by onEvent on FETCHED and cleared by showInterstitial, so each fetched interstitial is
	 * shown once.
	 */
	boolean m_isInterstitialEnabled = false;
	
	// init sessionListener. see NativeX SDK documents for more details
	SessionListener m_sessionListener = new SessionListener() {
		
		@Override
		public void createSessionCompleted(boolean sessionSuccess, boolean isOfferWallEnabled, String arg2) {
			log("createSessionCompleted");
			
			// A failed session leaves both flags unchanged and fetches no interstitial.
			if (sessionSuccess) {
				log("createSessionCompleted: ok");
				m_isOfferWallEnabled = isOfferWallEnabled;
				MonetizationManager.fetchInterstitial(m_context, NativeXAdPlacement.Level_Completed, NativeXImpl.this);
			}
		}
	};

	// currencyListener
	CurrencyListenerBase m_currencyListener = new CurrencyListenerV1() {

		public void onRedeem(List<Balance> balanceCollection) {
			log("onRedeem");
			int points = 0;
				for (Balance balance : balanceCollection) {
					log(balance.getAmount()+"   "+balance.getDisplayName());
					// Each amount is parsed as a whole number, so balances "10" and "5" give 15,
					// while "2.5" counts as 0.
					points +=  getIntPoints(balance.getAmount());
			}
			// A total of 0 or less leaves the stored score and the listener untouched.
			if(points > 0)
			{
				// addPoints already notifies code 1, so a redeem sends code 1 and then code 3 with
				// JSON.
				addPoints(points);
				String json =  makeJSON("nativex", "rewarded", points);
				log(json);
				m_listener.notify(3, json);
			}
		}
	};

	// create class and start init
	public NativeXImpl(Activity context, IAdsManager listener, String _app_id, String user_id, String app_name, String package_name) {
		super(context, listener, TAG);
		
		log("NativeXImpl app_id: "+_app_id + "   user_id: "+user_id+ "   app_name: "+app_name + "    package name: "+package_name);
		
		// check app_id. 
		int app_id = 0;
		try {
			app_id = Integer.parseInt(_app_id);
		} catch (Exception e) {
			// A non-numeric app id returns before any SDK call and leaves init false. getPoints
			// then returns 0, the has-methods return false and the show methods do nothing, but
			// spendPoints still writes the score.
			return;
		}
		
		// start advertiser manager
		AdvertiserManager.initialize(m_context, true);
		AdvertiserManager.appWasRun(app_id);
		
		// start monetization
		MonetizationManager.initialize(m_context, app_name, app_id, user_id, package_name);
		
		// create session
		MonetizationManager.createSession(m_sessionListener);

		MonetizationManager.enableLogging(false);
		
		MonetizationManager.redeemCurrency(m_context, m_currencyListener, false);
		
		MonetizationManager.getAvailableBalances(m_context, this);
		
		init = true;
		log("NativeXImpl:ok");
	}

	
	
	int getIntPoints(String points)
	{
		
		int ret = 0;
		try
		{
			// A null or non-integer string leaves ret at 0.
			ret = Integer.parseInt(points);
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	
	public void onResume() {
		log("onResume");
		super.onResume();
		// A new session on each resume fetches another interstitial through m_sessionListener, and
		// currency is redeemed again.
		MonetizationManager.createSession(m_sessionListener);
		MonetizationManager.redeemCurrency(m_context, m_currencyListener, false);
		MonetizationManager.getAvailableBalances(m_context, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy");

		// release SDK
		AdvertiserManager.release();
		MonetizationManager.release();
	}

	@Override
	public int getPoints(String _key) {
		int num = 0;
		
		if (init) {
			String key1 = "NATIVEX_SCORE";
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
			// Reads the stored balance without clearing it; only spendPoints resets it to 0.
			num = settings.getInt(key1, 0);
			log("getPoints " + num);
		}
		
		return num;
	}

	@Override
	public void spendPoints(String _key) {
		log("spendPoints");
		
		{
			String key1 = "NATIVEX_SCORE";
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key1, 0);
			editor.commit();
		 }
	}
	
	void addPoints(int points) {
		String key1 = "NATIVEX_SCORE";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
		int num = settings.getInt(key1, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		// Read, add, write: a stored 20 plus 15 writes 35.
		num += points;
		editor.putInt(key1, num);
		editor.commit();
		m_listener.notify(1, "bonus_nativex");
	}

	@Override
	public void showAd(String _key) { // show offer
		log("showAd");
		
		if (init) {
			if( m_isOfferWallEnabled == true)
			{
				log("showAd:ok");
				MonetizationManager.showOfferWall();
			}
		}
	}

	@Override
	public void showInterstitial(String _key) {
		log("showInterstitial"); 
		
		if (init && m_isInterstitialEnabled) {
			MonetizationManager.showInterstitial(m_context, NativeXAdPlacement.Level_Completed);
			
			// Cleared before the refetch, so hasInterstitial stays false until the next FETCHED
			// event.
			m_isInterstitialEnabled = false;
			MonetizationManager.fetchInterstitial(m_context, NativeXAdPlacement.Level_Completed, this);
		}
	}

	@Override
	public boolean hasOffer() {
		return (init && m_isOfferWallEnabled);
	}

	@Override
	public boolean hasInterstitial() {
		return (init && m_isInterstitialEnabled);
	}
	
	public void onComplete(boolean isAvailable) {
		log("onComplete: isAvailable: "+isAvailable);
	}
	

	@Override
	public void onEvent(RichMediaEvent eventData, String feedback) {
		log("onEvent: " +eventData.name() + "   " +feedback);
		if(eventData == RichMediaEvent.FETCHED)
		{
			m_isInterstitialEnabled = true;
		}
	}


}
