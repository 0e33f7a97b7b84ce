package com.dalbelio.inappimpl.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success), or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private static final String[] RESPONSE_TEXT = { "OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned" };

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = response >= 0 && response < RESPONSE_TEXT.length
				? message + " (" + RESPONSE_TEXT[response] + ")" : message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
