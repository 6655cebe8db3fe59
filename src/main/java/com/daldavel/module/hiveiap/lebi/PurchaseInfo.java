package com.daldavel.module.hiveiap.lebi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Lebi wallet order, parsed from the wallet's order info {uid, vid, tradeNo, billItemId}.
 */
public class PurchaseInfo {
	String mUid;
	String mVid;
	long mTradeNo;
	String mBillItemId;

	public PurchaseInfo(String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mUid = json.optString("uid");
		mVid = json.optString("vid");
		// tradeNo is required and must read as a number. The text fields default to "".
		mTradeNo = json.getLong("tradeNo");
		mBillItemId = json.optString("billItemId");
	}

	public String getUid() { return mUid; }
	public String getVid() { return mVid; }
	public long getTradeNo() { return mTradeNo; }
	public String getBillItemId() { return mBillItemId; }
}
