/*
 * Each check builds a new LicenseChecker with StrictPolicy and the key from args. The verdict goes
 * to the callback from setCallback, which must be set first because every outcome calls it.
 * dontAllow and applicationError both report false, so an error reads the same as a refusal.
 */
package com.dalbelio.licensing;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.HashMap;

/**
 * Asks Google Play's licence service through the License Verification Library; only allow
 * counts as licensed.
 */
public class Licensing implements ILicensing {

	private ILicensingCallback mCallback;

	@Override
	public void setCallback(ILicensingCallback callback) {
		mCallback = callback;
	}

	@Override
	public void checkLicense(Context context, HashMap<String,Object> args) {
		LicenseChecker checker = new LicenseChecker(context, new StrictPolicy(), (String) args.get("mPublicKey"));
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				mCallback.callback(true);
			}

			@Override
			public void dontAllow(int reason) {
				mCallback.callback(false);
			}

			@Override
			public void applicationError(int errorCode) {
				mCallback.callback(false);
			}
		});
	}
}
