package com.daldavel.module.hiveiap.helper;

import android.os.Handler;

/**
 * One queued image request: the URL, its listener and the handler that delivers the result.
 */
class HiveImageRequestData {
	/**
	 * Results go out through this handler, so they arrive on its thread.
	 */
	private final Handler handler;
	private final String url;
	private final HiveImageLoadingListener listener;

	HiveImageRequestData(Handler handler, String url, HiveImageLoadingListener listener) {
		this.handler = handler;
		this.url = url;
		this.listener = listener;
	}

	Handler getHandler() { return handler; }
	String getUrl() { return url; }
	HiveImageLoadingListener getListener() { return listener; }
}
