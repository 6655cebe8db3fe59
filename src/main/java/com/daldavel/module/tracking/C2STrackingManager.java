/*
 * Builds a list of trackers from a settings object and passes each later call on to every tracker
 * in it. Start makes a Tune tracker for a "MAT" object and then a Singular tracker for "Singular",
 * and gives each one its two keys. Only after both are built does it call Initialize on all of
 * them. Sends and lifecycle calls reach the trackers in that same order. The revenue reference id
 * is static, so it is shared by every manager, and reset clears it.
 */
package com.daldavel.module.tracking;

import android.app.Activity;

import com.daldavel.module.C2SModuleLoginUserInfo;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Starts the trackers that its settings name and hands every event on to them:
 * {"MAT": {"advertiserId", "conversionKey", ...}, "Singular": {"apiKey", "secretKey", ...}}, each
 * with the settings C2STracking reads.
 */
public class C2STrackingManager {
	private final ArrayList<C2STracking> trackers = new ArrayList<>();
	private ArrayList<C2SRevenueInfo> itemList = null;
	/**
	 * Static, so GetRefId can read it without a manager; each SendRevenueEvent overwrites it.
	 */
	private static String refId = null;

	public static C2STrackingManager Start(Activity activity, JSONObject jsonObj) {
		C2STrackingManager manager = new C2STrackingManager();
		JSONObject settings = jsonObj.optJSONObject("MAT");
		if (settings != null) {
			C2STrackingTune tune = new C2STrackingTune(activity, settings);
			// Keys are set before Initialize, which runs only after every configured tracker is in
			// the list.
			tune.SetProperty(settings.optString("advertiserId"), settings.optString("conversionKey"));
			manager.trackers.add(tune);
		}
		settings = jsonObj.optJSONObject("Singular");
		if (settings != null) {
			C2STrackingSingular singular = new C2STrackingSingular(activity, settings);
			singular.SetProperty(settings.optString("apiKey"), settings.optString("secretKey"));
			manager.trackers.add(singular);
		}
		for (C2STracking tracker : manager.trackers) {
			tracker.Initialize();
		}
		return manager;
	}

	public static String GetVid() {
		return C2SModuleLoginUserInfo.getInstance().getVid();
	}

	/** The transaction id of the revenue event being sent. */
	public static String GetRefId() {
		return refId;
	}

	public void SendEvent(String eventName) {
		for (C2STracking tracker : trackers) {
			tracker.SendEvent(eventName);
		}
	}

	public void SendRevenueEvent(C2SRevenueInfo info) {
		// Set before the loop, so a tracker that reads GetRefId during SendRevenueEvent sees this
		// purchase's id.
		refId = info.refId;
		for (C2STracking tracker : trackers) {
			tracker.SendRevenueEvent(info);
		}
	}

	public void SetEnable(String moduleName, boolean isEnable) {
		for (C2STracking tracker : trackers) {
			// Every tracker whose name matches is toggled, not just the first one.
			if (tracker.moduleName.equals(moduleName)) {
				tracker.SetEnable(isEnable);
			}
		}
	}

	public void SetItemList(ArrayList<C2SRevenueInfo> list) {
		itemList = list;
	}

	public void reset() {
		itemList = null;
		refId = null;
	}

	public void onResume() {
		for (C2STracking tracker : trackers) tracker.onResume();
	}

	public void onPause() {
		for (C2STracking tracker : trackers) tracker.onPause();
	}

	public void onStart() {
		for (C2STracking tracker : trackers) tracker.onStart();
	}

	public void onStop() {
		for (C2STracking tracker : trackers) tracker.onStop();
	}
}
