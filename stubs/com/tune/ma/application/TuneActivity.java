package com.tune.ma.application;

import android.app.Activity;

import com.tune.Tune;

/**
 * STAND-IN for the Tune SDK's activity hooks (see Tune): each call is kept as an event.
 */
public class TuneActivity {
	public static void onStart(Activity activity) {
		Tune.getInstance().measureEvent("onStart");
	}

	public static void onResume(Activity activity) {
		Tune.getInstance().measureEvent("onResume");
	}

	public static void onStop(Activity activity) {
		Tune.getInstance().measureEvent("onStop");
	}
}
