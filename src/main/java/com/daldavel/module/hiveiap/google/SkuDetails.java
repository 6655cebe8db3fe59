/*
 * Copies the fields of one product's JSON into members that the getters return unchanged.
 */
package com.daldavel.module.hiveiap.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play product's details, parsed from the JSON that the billing service returns.
 */
public class SkuDetails {
	String mSku;
	String mType;
	String mPrice;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;
	String mTitle;
	String mDescription;

	/**
	 * Only JSON that does not parse throws; missing keys give empty strings and 0.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		mSku = json.optString("productId");
		mType = json.optString("type");
		mPrice = json.optString("price");
		// The price in millionths of the currency unit, so 1.99 is stored as 1990000, while mPrice
		// holds the formatted price text.
		mPriceAmountMicros = json.optLong("price_amount_micros");
		mPriceCurrencyCode = json.optString("price_currency_code");
		mTitle = json.optString("title");
		mDescription = json.optString("description");
	}

	public String getSku() { return mSku; }
	public String getType() { return mType; }
	public String getPrice() { return mPrice; }
	public long getPrice_amount_micros() { return mPriceAmountMicros; }
	public String getPrice_currency_code() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
