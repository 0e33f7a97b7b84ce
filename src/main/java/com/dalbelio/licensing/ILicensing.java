package com.dalbelio.licensing;

import android.content.Context;

import java.util.HashMap;

/**
 * Licence check; checkLicense reads the store's public key from args ("mPublicKey") and reports
 * the answer to the callback set before.
 */
public interface ILicensing {
	void setCallback(ILicensingCallback callback);
	void checkLicense(Context context, HashMap<String,Object> args);
}
