/*
 * Gives static sharing entry points that log the call, pass the work to the PlatformHelperImpl
 * singleton, and log the return.
 */
package com.daldavel.module.hivepromotion;

import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.impl.PlatformHelperImpl;

public class PlatformHelper {

	/**
	 * Receives the share outcome as a Boolean success flag from the implementation.
	 */
	public interface PlatformHelperListener {
		public void onShare(Boolean isSuccess);
	}
	
	public static final String TAG = PlatformHelper.class.getSimpleName();
	
	public static void shareText(String text, final PlatformHelperListener listener) {
		// The return log runs right after the call is handed off, so it does not mean the share
		// has finished; the outcome comes through the listener.
		Logger.apiCalledLog(TAG, "");
		PlatformHelperImpl.getInstance().shareText(text, listener);
		Logger.apiReturnLog(TAG, "");
	}

	public static void shareMedia(String[] filePaths, String message, final PlatformHelperListener listener) {
		Logger.apiCalledLog(TAG, "");
		PlatformHelperImpl.getInstance().shareMedia(filePaths, message, listener);
		Logger.apiReturnLog(TAG, "");
	}
}
