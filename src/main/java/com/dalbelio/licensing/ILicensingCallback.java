package com.dalbelio.licensing;

/**
 * Invoked with true when the game is licensed, false otherwise.
 */
public interface ILicensingCallback {
	void callback(boolean success);
}
