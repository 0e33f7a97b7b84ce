/*
 * Receives the redirect that ends Twitter OAuth sign-in. It reads the oauth_verifier query
 * parameter from the launching intent's URI and passes it to TwitterImpl.connectTwitterCallback,
 * or null when the URI or parameter is absent. Then it closes itself.
 */
package com.dalbelio.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dalbelio.doodleeverything.GameService;

public class CallbackActivity extends Activity {

	private static final String TAG = CallbackActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onResume();
		finish();
	}
	 
	 
	@Override
	protected void onResume() {
		super.onResume();
		Uri uri = getIntent().getData();
		String oauthVerifier = null;
		if (uri != null) {
			oauthVerifier = uri.getQueryParameter("oauth_verifier");
		}
		
		// When no Twitter instance exists on GameService, nothing is reported and the activity
		// just finishes.
		if (GameService.getTwitterInstance() != null) {
			TwitterImpl.connectTwitterCallback(oauthVerifier);
		}
		finish();
	}
	
}
