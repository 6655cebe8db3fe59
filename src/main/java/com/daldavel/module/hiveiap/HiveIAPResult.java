/*
 * Pairs a numeric result code with a message for the listener callbacks. isSuccess treats any code
 * of zero or above as success, so 0 succeeds and -1 fails; isFailure is its negation.
 */
package com.daldavel.module.hiveiap;

public class HiveIAPResult {
	int mResultCode;
	String mResultMsg;

	public HiveIAPResult(int resultCode, String resultMsg) {
		mResultCode = resultCode;
		mResultMsg = resultMsg;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public String getResultMsg() {
		return mResultMsg;
	}

	public boolean isSuccess() {
		return mResultCode >= 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "HiveIAPResult Info : " + "(ResultCode : " + mResultCode + ", ResultMsg : " + mResultMsg + ")";
	}
}
