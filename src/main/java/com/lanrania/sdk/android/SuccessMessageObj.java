/*
 * Bundles an Android Context with an application key and an application user id so they travel as
 * one value; the constructor sets all three, and each has a plain getter and setter with no
 * checks.
 */
package com.lanrania.sdk.android;

import android.content.Context;

public class SuccessMessageObj {
	/**
	 * Holds a strong reference to the given Context for as long as this object lives, so an
	 * Activity passed here stays reachable through it.
	 */
	private Context context;
	private String applicationKey;
	private String applicationUserId;
	
	public SuccessMessageObj(Context _context, String _applicationKey, String _applicationUserId) {
		this.context = _context;
		this.applicationKey = _applicationKey;
		this.applicationUserId = _applicationUserId;
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getApplicationUserId() {
		return applicationUserId;
	}

	public void setApplicationUserId(String applicationUserId) {
		this.applicationUserId = applicationUserId;
	}
}
