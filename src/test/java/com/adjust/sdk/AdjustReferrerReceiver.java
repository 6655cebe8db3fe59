package com.adjust.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Test helper: one of the outside receivers MultiReferrerReceiver hands the broadcast on to. */
public class AdjustReferrerReceiver {
	/**
	 * Static, so it keeps entries across tests; getStringExtra adds null when the extra is absent.
	 */
	public static final List<String> referrers = new ArrayList<>();

	public void onReceive(Context context, Intent intent) {
		referrers.add(intent.getStringExtra("referrer"));
	}
}
