package com.tune;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Tune attribution SDK, which no registry here serves: it keeps and logs what it
 * is given and sends nothing.
 */
public class Tune {
	private static Tune instance = null;

	public final String advertiserId;
	public final List<String> events = new ArrayList<>();
	public String userId = null;

	private Tune(String advertiserId) {
		this.advertiserId = advertiserId;
	}

	public static Tune init(Context context, String advertiserId, String conversionKey) {
		instance = new Tune(advertiserId);
		return instance;
	}

	public static Tune getInstance() {
		return instance;
	}

	/**
	 * Only logs here; the real SDK turns on forwarding events to Facebook, and context and
	 * limitUsage go unused.
	 */
	public void setFacebookEventLogging(boolean logging, Context context, boolean limitUsage) {
		Log.i("Tune", "facebook event logging " + logging);
	}

	public void setDebugMode(boolean debug) {
		Log.i("Tune", "debug mode " + debug);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void measureEvent(String eventName) {
		events.add(eventName);
		Log.i("Tune", "event " + eventName);
	}

	public void measureEvent(TuneEvent event) {
		measureEvent(event.toString());
	}
}
