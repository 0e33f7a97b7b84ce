package com.dalbelio.ratememaybe;

/**
 * The rate-me prompt that GameService runs once when it holds one; this build creates none.
 */
public class RateMeMaybe {

	public void run() {
	}
}
