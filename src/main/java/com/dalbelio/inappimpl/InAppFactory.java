package com.dalbelio.inappimpl;

import android.app.Activity;

import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.IInAppFactory;

import java.util.HashMap;

/**
 * Makes the Google store's in-app system from the arguments GameService gathers.
 */
public class InAppFactory implements IInAppFactory {
	@Override
	public IInApp createImpl(HashMap<String, Object> args) {
		return new InAppImpl((Activity) args.get("mMainActivity"), (String) args.get("mPublicKey"),
				(Integer) args.get("mActivityCode"));
	}
}
