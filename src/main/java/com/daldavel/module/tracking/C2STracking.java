/*
 * Gives every attribution tracker its shared state and the calls C2STrackingManager makes on it.
 * The settings constructor reads the log, debug and event-table options. Initialize, the event
 * sends and the lifecycle hooks are left to each subclass. Only LogD depends on isShowLog, while
 * LogE always writes.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Base of the attribution trackers. The settings object may give "showLog", "debugMode" and the
 * event-name table "eventTable"; a tracker is enabled until SetEnable(false).
 */
public abstract class C2STracking {
	/**
	 * Null here, yet C2STrackingManager.SetEnable calls equals on it, so a subclass sets it before
	 * that call.
	 */
	protected String moduleName = null;
	protected boolean isDebugMode = false;
	protected boolean isShowLog = false;
	protected boolean isEnable = true;
	protected JSONObject eventTable = null;
	protected Context context;
	protected Activity activity;

	public C2STracking(Activity _activity) {
		activity = _activity;
		// Reads the application context at once, so _activity must not be null.
		context = _activity.getApplicationContext();
	}

	public C2STracking(Activity _activity, JSONObject _jsonObj) {
		this(_activity);
		// Missing keys give false or null, so absent settings leave logging and debug off and
		// eventTable null.
		isShowLog = _jsonObj.optBoolean("showLog");
		isDebugMode = _jsonObj.optBoolean("debugMode");
		eventTable = _jsonObj.optJSONObject("eventTable");
	}

	protected void LogD(String msg) {
		if (isShowLog) {
			Log.d("C2STracking", msg);
		}
	}

	protected void LogE(String msg) {
		Log.e("C2STracking", msg);
	}

	public abstract void Initialize();
	public abstract void SetShowLog(boolean _isShowLog);
	public abstract void SetDebugMode(boolean _isDebugMode);
	public abstract void SetEnable(boolean _isEnable);
	public abstract void SetKeyMatchTable(JSONObject _jsonArg);
	public abstract void SendEvent(String eventName);
	public abstract void SendRevenueEvent(C2SRevenueInfo eventReceipt);
	public abstract void SendRevenueEvent(String eventType, C2SRevenueInfo eventReceipt);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onStart();
	public abstract void onStop();
}
