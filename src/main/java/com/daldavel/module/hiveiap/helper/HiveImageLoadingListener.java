package com.daldavel.module.hiveiap.helper;

/**
 * Receives the outcome of HiveImageLoader.loadImage on the main thread.
 */
public interface HiveImageLoadingListener {
	void onLoadingComplete(String url, byte[] data);

	void onLoadingFailed(String url, String reason);
}
