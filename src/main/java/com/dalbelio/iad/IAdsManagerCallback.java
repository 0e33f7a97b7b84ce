package com.dalbelio.iad;

/**
 * Invoked with the placement name the ad event concerns.
 */
public interface IAdsManagerCallback
{
	public void callback(String placement);
}
