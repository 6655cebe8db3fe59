/*
 * Parses one product's JSON into fields at construction and exposes them through getters, keeping
 * the source text for getOriginalJson and toString. Every key is optional: missing strings become
 * "", a missing price becomes NaN, missing sales times become -1, and a missing product_type
 * becomes "general". Only an empty input or malformed JSON throws JSONException. The image URL
 * getters turn "" into null, and series details exist only when the JSON has a series_product_info
 * object.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * store product information parsed from json
 */
public class Product {
	String mPid;
	String mMarketPid;
    String mCurrency;
    double mPrice;
    String mDisplayPrice;
    String mTitle;
    String mDescription;
    String mProductImgUrl;
    String descPortraitImageUrl;
    String mBadgeImgUrl;
    String mDescLandscapeImgUrl;
    String mDescPortraitImgUrl;
    String mTitleLandscapeImgUrl;
    String mTitlePortraitImgUrl;
    /**
     * Sales window in milliseconds from sales_start_time_ms and sales_expire_time_ms; -1 means the
     * key was absent or not a number.
     */
    long salesStartUTC;
    long salesExpireUTC;
    /**
     * Public, and left null for products without series data, so callers of the field or of
     * getSeriesInfo must check for null.
     */
    public SeriesInfo seriesInfo = null;
    String productType;
    
	String mOriginalJson;
	
	public Product(String jsonProductInfo) throws JSONException {
		if (TextUtils.isEmpty(jsonProductInfo)) {
			throw new JSONException("jsonProductInfo is null");			
		}
		mOriginalJson = jsonProductInfo;
		
		JSONObject jsonObject = new JSONObject(mOriginalJson);
		mPid = jsonObject.optString("pid");
		mMarketPid = jsonObject.optString("market_pid");
		mCurrency = jsonObject.optString("currency");
		// optDouble returns NaN when price is absent or not numeric, so {"pid":"a"} gives
		// getPrice() as NaN, and every comparison with it is false.
		mPrice = jsonObject.optDouble("price");
		mDisplayPrice = jsonObject.optString("display_price");
		mTitle = jsonObject.optString("title");
		mDescription = jsonObject.optString("description");
		mProductImgUrl = jsonObject.optString("product_img_url");
		mBadgeImgUrl = jsonObject.optString("badge_img_url");
		mTitleLandscapeImgUrl = jsonObject.optString("title_landscape_img_url");
		mTitlePortraitImgUrl = jsonObject.optString("title_portrait_img_url");
		mDescLandscapeImgUrl = jsonObject.optString("desc_landscape_img_url");
		mDescPortraitImgUrl = jsonObject.optString("desc_portrait_img_url");
		salesStartUTC = jsonObject.optLong("sales_start_time_ms", -1);
		salesExpireUTC = jsonObject.optLong("sales_expire_time_ms", -1);
		// The default "general" applies only when product_type is absent; an empty string that is
		// present stays empty.
		productType = jsonObject.optString("product_type", "general");
		

		JSONObject infoObj = jsonObject.optJSONObject("series_product_info");
		if ( infoObj != null ) {
			// SeriesInfo is an inner class bound to this Product, hence the qualified new. Its
			// three counters default to 0 when missing from the object.
			seriesInfo = this.new SeriesInfo();
			seriesInfo.seriesSeq = infoObj.optInt("series_seq");
			seriesInfo.seriesTotalCount = infoObj.optInt("series_total_count");
			seriesInfo.seriesPurchaseStatus = infoObj.optInt("series_purchase_status");
		}
	}
	
	public String getPid() {
		return mPid;
	}

	public String getMarketPid() {
		return mMarketPid;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public double getPrice() {
		return mPrice;
	}

	public String getDisplayPrice() {
		return mDisplayPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * Empty and null both come back as null, so callers need only one check; the field may hold ""
	 * but this getter never returns it.
	 */
	public String getProductImgUrl() {
		return TextUtils.isEmpty(mProductImgUrl) ? null : mProductImgUrl;
	}
	
	public String getBadgeImgUrl() {
		return TextUtils.isEmpty(mBadgeImgUrl) ? null : mBadgeImgUrl;
	}
	
	public String getTitleLandscapeImgUrl() {
		return TextUtils.isEmpty(mTitleLandscapeImgUrl) ? null : mTitleLandscapeImgUrl;
	}
	
	public String getTitlePortraitImgUrl() {
		return TextUtils.isEmpty(mTitlePortraitImgUrl) ? null : mTitlePortraitImgUrl;
	}
	
	public String getDescLandscapeImgUrl() {
		return TextUtils.isEmpty(mDescLandscapeImgUrl) ? null : mDescLandscapeImgUrl;
	}
	
	public String getDescPortraitImgUrl() {
		return TextUtils.isEmpty(mDescPortraitImgUrl) ? null : mDescPortraitImgUrl;
	}

	public long getSalesStartUTC() {
		return salesStartUTC;
	}

	public long getSalesExpireUTC() {
		return salesExpireUTC;
	}
	
	public String getProductType() {
		return productType;
	}
	
	public SeriesInfo getSeriesInfo() {
		return seriesInfo;
	}
	
	/**
	 * original json to create this instance of product
	 */
	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String toString() {
		return "Product Info : " + mOriginalJson;
	}
	
	/**
	 * Holder filled only by the Product constructor; it has no setters, and its fields are
	 * package-visible.
	 */
	public class SeriesInfo {
		int seriesSeq;
		int seriesTotalCount;
		int seriesPurchaseStatus;
		
		public int getSeriesSeq() {
			return seriesSeq;
		}
		
		public int getSeriesTotalCount() {
			return seriesTotalCount;
		}
		
		public int getSeriesPurchaseStatus() {
			return seriesPurchaseStatus;
		}
	}
}
