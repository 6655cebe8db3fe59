/*
 * Parses one market description from a JSON string into an id, an app id and a list of market
 * product ids, and keeps the original text for getOriginalJson and toString. Construction throws
 * JSONException on an empty string, malformed JSON, a missing or non-integer market_id, or a
 * missing market_pid_list array.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * store market information parsed from json
 */
public class Market {
	int mMarketId;
	String mMarketAppId;
	String[] mMarketPidList;
	String mOriginalJson;
	
	/**
	 * @param jsonMarketInfo
	 * @throws JSONException
	 * json string for creating this Market instance
	 */
	public Market(String jsonMarketInfo) throws JSONException {
		if (TextUtils.isEmpty(jsonMarketInfo)) {
			throw new JSONException("jsonMarketInfo is null");
		}		
		mOriginalJson = jsonMarketInfo;
		
		JSONObject jsonObject = new JSONObject(mOriginalJson);
		mMarketId = jsonObject.getInt("market_id");
		// optString yields the empty string when market_app_id is absent, so this field is not
		// null after construction.
		mMarketAppId = jsonObject.optString("market_app_id");
		
		JSONArray marketPidList = jsonObject.optJSONArray("market_pid_list");
		mMarketPidList = createMarketPidList(marketPidList);
	}

	String[] createMarketPidList(JSONArray jsonArray) throws JSONException {
		if (jsonArray == null) {
			throw new JSONException("Invalid market pid list");
		}
		
		int arraySize = jsonArray.length();
		String[] marketPidList = new String[arraySize];		
		// An empty array gives a zero-length list; getString throws for an element it cannot
		// return as a string.
		for (int i = 0; i < arraySize; i++) {
			marketPidList[i] = new String(jsonArray.getString(i));
		}
		return marketPidList;
	}

	public int getMarketId() {
		return mMarketId;
	}

	public String getMarketAppId() {
		return mMarketAppId;
	}

	public String[] getMarketPidList() {
		return mMarketPidList;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
	
	public String toString() {
		return "Market Info : " + mOriginalJson;
	}
}
