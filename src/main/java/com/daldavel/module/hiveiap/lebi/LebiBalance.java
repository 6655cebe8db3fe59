package com.daldavel.module.hiveiap.lebi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Wrapper class for LebiStore balance information, parsed from a JSON string.
 */
public class LebiBalance {

	/**
	 * Empty or null input throws; total, real and bonus keys that are missing or not numbers
	 * become 0 through optInt.
	 */
	public LebiBalance(String jsonLebiBalanceInfo) throws JSONException {

		if(TextUtils.isEmpty(jsonLebiBalanceInfo))
			throw new JSONException("jsonLebiBalanceInfo is null");
		
		mOriginalJson = jsonLebiBalanceInfo;

		JSONObject jsonObject = new JSONObject(mOriginalJson);

		// init mTotal, mReal, mBonus
		mTotal = jsonObject.optInt("total");
		mReal = jsonObject.optInt("real");
		mBonus = jsonObject.optInt("bonus");
	}

	public int getTotal() { return mTotal; }
	public int getReal() { return mReal; }
	public int getBonus() { return mBonus; } 
	public String getOriginalJson() { return mOriginalJson; }
	@Override
	public String toString()
	{
		return "LebiBalance Info: " + mOriginalJson;
	}


	int mTotal; // total balance 
	int mReal;	// balance as real currency value
	int mBonus; // balance as bonus value
	String mOriginalJson = null;
}
