/*
 * Turns incoming URI strings into engagement events for callers, and relays coupon results. One
 * shared instance keeps a queue of parsed events. processEngagementScheme adds to the queue and
 * then drains it through a callback. getReceivedEvents returns what is still queued as one JSON
 * batch and empties the queue. The activity given to getInstance is kept statically and used for
 * new events, coupon requests and posting coupon results to the UI thread.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;

import com.daldavel.module.manager.NetworkTimeoutProperties;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagement {

	private static Activity activity;
	private static UserEngagement instance;
	
	private UserEngagementEventCB ueecb;
	private UserEngagementCouponCB ueccb;
	private ArrayList<UserEngagementEvent> uees;
	
	static {
		activity = null;
		instance = new UserEngagement();
	}
	
	private UserEngagement() {
		ueecb = null;
		ueccb = null;
		uees = new ArrayList<UserEngagementEvent>();
	}
	
	public static UserEngagement getInstance(Activity val) {
		activity = val;
		
		NetworkTimeoutProperties.setContext(activity);
		
		return instance;
	}
	
	public static Activity getActivity()
	{
		return activity;
	}
	
	public boolean processEngagementScheme(String arg) {
		return processEngagementScheme(arg, null, null);
	}
	
	public void processEngagementScheme(String arg, UserEngagementEventCB cb) {
		processEngagementScheme(arg, cb, null);
	}
	
	/**
	 * The unused third parameter only gives this overload a signature distinct from the public
	 * two-argument one. Parse and callback exceptions are printed or swallowed, and the result is
	 * false in every case.
	 */
	private boolean processEngagementScheme(String arg, UserEngagementEventCB cb, Object dummyToAvoidDupliction) {
		try {
			UserEngagementEvent uee = new UserEngagementEvent(activity, arg);
			uees.add(uee);
			
			sendCallback(cb);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
			
		return false;
	}
	
	public String getReceivedEvents() {
		return makeEvents();
	}
	
	public void setCallback(UserEngagementEventCB cb) {
		ueecb = cb;
		sendCallback();
	}
	
	/**
	 * coupon.consume() runs on a new thread, which later reads the stored callback field; true is
	 * returned at once, before any result exists.
	 */
	public boolean consumeCoupon(final UserEngagementCoupon coupon, UserEngagementCouponCB cb) {
		ueccb = cb;
		
		new Thread() {
			public void run() {
				sendCallbackForCoupon(coupon.consume());
			}
		}.start();
		
		return true;
	}
	
	private void sendCallbackForCoupon(final Object response) {
		try {
			// The response must be a JSON object with code and msg. The code is parsed to an int
			// and mapped, so 304 gives Used and an unknown number such as 42 gives Error; any
			// parse failure reaches the catch, which reports NetworkError.
			JSONObject jsonObj = new JSONObject((String)response);
			final UserEngagementCouponResult result = UserEngagementCouponResult.valueOf(Integer.valueOf(jsonObj.getString("code")));
			final String msg = jsonObj.getString("msg");
			
			if (ueccb != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ueccb.onConsumeCouponCompleted(result, msg);
					}
				});
			}
		} catch (Exception e) {
			if (ueccb != null)
				ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.valueOf(UserEngagementCouponResult.UserEngagementCouponResultNetworkError.toInteger()), "Coupon result error.");
			e.printStackTrace();
		}
	}
	
	private void sendCallback() {
		sendCallback(null);
	}
	
	/**
	 * Uses the given callback, otherwise the stored one; with neither, events stay queued. Each
	 * head event becomes a one-entry events array with index 0, or a failure callback carrying its
	 * result if parsing failed, and is then removed.
	 */
	private void sendCallback(UserEngagementEventCB cb) {
		UserEngagementEventCB callback = null;
		
		if (cb == null) {
			if (ueecb == null)
				return;
			
			callback = ueecb;
		}
		else
			callback = cb;
		
		while(!uees.isEmpty()) {
			UserEngagementEvent uee = uees.get(0);
			String event = makeEvent(uee);
			
			if (event != null)
				callback.onReceiveEvent(event);
			else
				callback.onFailedWithScheme(uee.getUEPR());
			
			uees.remove(0);
		}
	}
	
	private String makeEvent(UserEngagementEvent uee) {
		String ret = null;
		JSONArray jsonArray = new JSONArray();
		
		try {
			if (uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("index", 0);
				jsonObj.put("event", uee.getJSON());
				jsonArray.put(0, jsonObj);
			}
			else {
				return ret;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
			return ret;
		}
		
		JSONObject jsonEvents = new JSONObject();
		
		try {
			jsonEvents.put("events", jsonArray);

			ret = jsonEvents.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
		}
		
		return ret;
	}
	
	/**
	 * Only OK events are included, indexed consecutively: a queue of OK, invalid host, OK gives
	 * indices 0 and 1. The whole queue, failures included, is cleared afterward.
	 */
	private String makeEvents() {
		JSONArray jsonArray = new JSONArray();
		int indexEvent = 0;
		
		Iterator<UserEngagementEvent> itr = uees.iterator();
		
		while (itr.hasNext()) {
			try {
				UserEngagementEvent uee = itr.next();
				
				if (uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("index", indexEvent);
					jsonObj.put("event", uee.getJSON());
					jsonArray.put(indexEvent, jsonObj);
					indexEvent++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String ret = null;
		JSONObject jsonEvents = new JSONObject();
		
		try {
			uees.clear();
			
			jsonEvents.put("events", jsonArray);
			ret = jsonEvents.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
