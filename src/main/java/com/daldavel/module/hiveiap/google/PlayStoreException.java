package com.daldavel.module.hiveiap.google;

/**
 * Checked exception that carries a PlayStoreResult, so callers can read the response code as well
 * as the message.
 */
public class PlayStoreException extends Exception {

	PlayStoreResult mResult;
	
	public PlayStoreException(PlayStoreResult result) {
		this(result, null);
	}

	public PlayStoreException(int response, String message) {
		this(new PlayStoreResult(response, message));
	}

	public PlayStoreException(PlayStoreResult result, Exception cause) {
		// The message passed to Exception is taken from the result, so it must not be null;
		// getResult() then returns that same result.
		super(result.getMessage(), cause);
		mResult = result;
	}

	public PlayStoreException(int response, String message, Exception cause) {
		this(new PlayStoreResult(response, message), cause);
	}

	public PlayStoreResult getResult() {
		return mResult;
	}
}
