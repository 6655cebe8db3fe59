package com.daldavel.module.hiveiap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is abstract class which
 * has basic structure of product
 */
public abstract class MarketProduct {
	/**
	 * Subclasses fill these fields; this base class sets none of them, so each may be null or 0.0
	 * until a subclass assigns it.
	 */
	protected String mMarketPid;
	protected String mMarketCurrency;
	protected double mMarketPrice;
	protected String mMarketTitle;
	protected String mMarketDescription;
	protected String mReceipt;
	
	
	/**
	 * @return Product Id at market side
	 */
	public String getMarketPid() {
		return mMarketPid;
	}
	
	/**
	 * @return currency of product in market
	 */
	public String getMarketCurrency() {
		return mMarketCurrency;
	}
	
	/**
	 * @return price of product in market
	 */
	public double getMarketPrice() {
		return mMarketPrice;
	}
	
	/**
	 * @return Title of product in market
	 */
	public String getMarketTitle() {
		return mMarketTitle;
	}
	
	/**
	 * @return Description of product in market
	 */
	public String getMarketDescription() {
		return mMarketDescription;
	}
	
	/**
	 * @return Receipt of product
	 */
	public String getReceipt() {
		return mReceipt;
	}
	
	/**
	 * @param receipt Receipt of product
	 */	
	public void setReceipt(String receipt) {
		mReceipt = receipt;
	}
	
	public abstract JSONObject toJSONObject() throws JSONException;
}
