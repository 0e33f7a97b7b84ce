package com.dalbelio.iad;

/**
 * Invoked with the ad event's data: a network or bonus name, or a JSON notice.
 */
public interface IAdsManagerCallback
{
	public void callback(String data);
}
