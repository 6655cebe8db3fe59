package com.daldavel.module.hiveiap.google;

/**
 * The outcome of a Play billing call: the service's response code (0 is success) and a message.
 */
public class PlayStoreResult {
	int mResponse;
	String mMessage;

	public PlayStoreResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	/**
	 * Only 0 is success. HiveIAPActivity reads 1 as the user's cancel.
	 */
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "PlayStoreResult(" + mResponse + ", " + mMessage + ")";
	}
}
