/*
 * Holds one campaign parsed from a JSON object string, keeping the raw text next to the extracted
 * fields.
 */
package com.daldavel.module.useracquisition;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign
{
	String mOriginalJson;
	String mTitle;
	String mDesc;
	String mImgUrl;
	JSONObject mItem;
	int mCount;
	int mLimit;

	/**
	 * Throws JSONException only when the text is not a JSON object. A missing key gives "" for the
	 * strings, null for item and 0 for count and limit.
	 */
	public Campaign(String jsonCampaignInfo) throws JSONException
	{
		mOriginalJson = jsonCampaignInfo;
		JSONObject jsonObject = new JSONObject(mOriginalJson);
		mTitle = jsonObject.optString("title");
		mDesc = jsonObject.optString("description");
		mImgUrl	= jsonObject.optString("img");
		mItem = jsonObject.optJSONObject("item");
		mCount = jsonObject.optInt("count");
		mLimit = jsonObject.optInt("limit");
	}
	
	public String getTitle()
	{
		return mTitle;
	}

	public String getDesc()
	{
		return mDesc;
	}
	
	public String getImgUrl()
	{
		return mImgUrl;
	}
	
	public JSONObject getItem()
	{
		return mItem;
	}
	
	public int getCount()
	{
		return mCount;
	}
	
	public int getLimit()
	{
		return mLimit;
	}
	
	public String getOriginalJson()
	{
		return mOriginalJson;
	}
	
	public String toString()
	{
		return "Campaign Info : " + mOriginalJson;
	}
}
