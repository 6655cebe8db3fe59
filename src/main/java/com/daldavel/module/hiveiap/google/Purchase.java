/*
 * Parses one purchase JSON string, together with its signature, into fields. It then reads a
 * second JSON object, stored as a string in developerPayload, to fill the game-side fields such as
 * pid, uid, prices, server id and additional info. Missing keys become "" or 0 rather than null. A
 * payload that is absent or not valid JSON leaves every payload field empty instead of failing the
 * constructor.
 */
package com.daldavel.module.hiveiap.google;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase {
    
	/**
	 * The fields down to mSignature come from the purchase JSON, and those from mPid onward come
	 * from developerPayload.
	 */
	String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    JSONObject mOriginalJsonObject;
    String mSignature;
    
    String mPid;
    String mVid;
    String mUid;
    String mMarketCurrency;
    long mMarketPrice;
    String mGameCurrency;
	double mGamePrice;
	String mServerId;
	String mAdditionalInfo;
	
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // A null or empty string is rejected up front with a JSONException, so every constructed
        // Purchase has a parsed mOriginalJsonObject; malformed JSON also throws, from the next
        // line.
        if (TextUtils.isEmpty(mOriginalJson)) {
        	throw new JSONException("jsonPurchaseInfo is null");
        }
        mOriginalJsonObject = new JSONObject(mOriginalJson);
        // optString returns "" for a missing key, so these string fields are never null after
        // construction.
        mOrderId = mOriginalJsonObject.optString("orderId");
        mPackageName = mOriginalJsonObject.optString("packageName");
        mSku = mOriginalJsonObject.optString("productId");
        mPurchaseTime = mOriginalJsonObject.optLong("purchaseTime");
        mPurchaseState = mOriginalJsonObject.optInt("purchaseState");
        mDeveloperPayload = mOriginalJsonObject.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken" when "token" is absent; if neither
        // key exists the result is "".
        mToken = mOriginalJsonObject.optString("token", mOriginalJsonObject.optString("purchaseToken"));
        mSignature = signature;
        
        try
        {
            if (!TextUtils.isEmpty(mDeveloperPayload)) 
            {
            	// developerPayload is itself a JSON string: for example
            	// {"pid":"p1","market_price":1200} gives mPid "p1" and mMarketPrice 1200, with ""
            	// or 0 for every other payload field.
            	JSONObject jsonDeveloperPayload = new JSONObject(mDeveloperPayload);
            	mPid = jsonDeveloperPayload.optString("pid");
            	mVid = jsonDeveloperPayload.optString("vid");
            	mUid = jsonDeveloperPayload.optString("uid");
                mMarketCurrency = jsonDeveloperPayload.optString("market_currency");
                mMarketPrice = jsonDeveloperPayload.optLong("market_price", 0);
                mGameCurrency = jsonDeveloperPayload.optString("game_currency");
                mGamePrice = jsonDeveloperPayload.optDouble("game_price", 0);
                mServerId = jsonDeveloperPayload.optString("server_id");
                mAdditionalInfo = jsonDeveloperPayload.optString("additionalinfo");
            } 
            else 
            {
            	mPid = "";
            	mVid = "";
            	mUid = "";
                mMarketCurrency = "";
                mMarketPrice = 0;
                mGameCurrency = "";
                mGamePrice = 0;
                mServerId = "";
                mAdditionalInfo = "";
            }
        } 
        catch (Exception e) 
        {
            // A payload that is not valid JSON lands here, and the constructor still succeeds with
            // all payload fields empty or zero.
            e.printStackTrace();
            mPid = "";
            mVid = "";
            mUid = "";
            mMarketCurrency = "";
            mMarketPrice = 0;
        	mGameCurrency = "";
        	mGamePrice = 0;
            mServerId = "";
        	mAdditionalInfo = "";
        }
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public JSONObject getOriginalJsonObject() { return mOriginalJsonObject; }
    public String getSignature() { return mSignature; }
    
    public String getPid() {return mPid;}
    public String getVid() {return mVid;}
    public String getUid() {return mUid;}
    public String getMarketCurrency() {return mMarketCurrency;}
    public long getMarketPrice() {return mMarketPrice;}
    public String getGameCurrency() {return mGameCurrency;}
    public double getGamePrice() {return mGamePrice;}
    public String getServerId() {return mServerId;}
    public String getAdditionalInfo() {return mAdditionalInfo;}

	@Override
	public String toString() {
		// Prints the whole original JSON, including the purchase token it contains.
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
