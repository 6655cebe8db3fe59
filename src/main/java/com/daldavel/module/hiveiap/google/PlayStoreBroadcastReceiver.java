/*
 * Forwards each broadcast to the listener given at construction, with the context and intent
 * unchanged, and does no filtering of its own.
 */
package com.daldavel.module.hiveiap.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Play Store's PURCHASES_UPDATED broadcasts to its listener.
 */
public class PlayStoreBroadcastReceiver extends BroadcastReceiver {

	public interface GooglePlayBroadcastListener {
		void receivedBroadcast(Context context, Intent intent);
	}

	private final GooglePlayBroadcastListener mListener;

	public PlayStoreBroadcastReceiver(GooglePlayBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With a null listener, broadcasts are dropped.
		if (mListener != null) {
			mListener.receivedBroadcast(context, intent);
		}
	}
}
