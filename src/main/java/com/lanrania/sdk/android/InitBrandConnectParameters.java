/*
 * Holds an application key and an application user id, which start as empty strings and are
 * replaced by the constructor's arguments; the getters and setters read and replace them with no
 * checks.
 */
package com.lanrania.sdk.android;

public class InitBrandConnectParameters {
	
	private String applicationKey = "";
	private String applicationUserId = "";
	
	/**
	 * Stores both arguments as given, null included.
	 */
	public InitBrandConnectParameters(String _applicationKey, String _applicationUserId) {
		this.applicationKey = _applicationKey;
		this.applicationUserId = _applicationUserId;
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
