package com.dalbelio.gamesocialnetworkeverything;

/**
 * Receives the outcome of a game-service sign-in.
 */
public interface IGSNCallback
{
	void callback(boolean result);
}
