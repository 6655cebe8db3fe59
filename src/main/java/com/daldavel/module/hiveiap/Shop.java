/*
 * Parses a shop's JSON into its location, id, type and badge data, plus an array of Product
 * objects, one per element of product_list. Products are parsed inside the constructor, so one bad
 * element makes the whole Shop fail with JSONException.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * store shop information parsed from json
 */
public class Shop {
	String mLocationCode;
	String mOriginalJson;
	String mType;
	String mBadgeImgUrl;
	
	int mShopId;
	int mBadgeExist;
	Product[] mProductList;
	
	/**
	 * @param jsonShopInfo
	 * @throws JSONException
	 * json string for creating this Shop instance
	 */
	public Shop(String jsonShopInfo) throws JSONException {
		if (TextUtils.isEmpty(jsonShopInfo)) {
			throw new JSONException("jsonShopInfo is null");
		}
		mOriginalJson = jsonShopInfo;
		
		JSONObject jsonObject = new JSONObject(mOriginalJson);
		mLocationCode = jsonObject.optString("location_code");
		mShopId = jsonObject.optInt("shop_id");
		mType = jsonObject.optString("type");
		mBadgeExist = jsonObject.optInt("badge");
		mBadgeImgUrl = jsonObject.optString("badge_img_url");
		
		// product_list is required: a missing or non-array value makes createProductList throw,
		// while an empty array yields a shop with no products.
		JSONArray productList = jsonObject.optJSONArray("product_list");
		mProductList = createProductList(productList);
	}

	Product[] createProductList(JSONArray jsonArray) throws JSONException {
		if (jsonArray == null) {
			throw new JSONException("Invalid shop product list");
		}
		
		int arraySize = jsonArray.length();		
		Product[] productList = new Product[arraySize];
		for (int i = 0; i < arraySize; i++) {
			// Each element must be a JSON object. It is converted back to text, so a Product's
			// original JSON is that element's serialized text rather than a slice of the shop
			// string.
			productList[i] = new Product(jsonArray.getJSONObject(i).toString());
		}
		return productList;
	}

	public String getLocationCode() {
		return mLocationCode;
	}

	public int getShopId() {
		return mShopId;
	}
	
	public String getType() {
		return mType;
	}
	
	/**
	 * badge is read as an int, so any nonzero value such as 2 gives true, and an absent key, read
	 * as 0, gives false.
	 */
	public boolean getBadgeExist() {
		return mBadgeExist != 0;
	}
	
	public String getBadgeImgUrl() {
		return TextUtils.isEmpty(mBadgeImgUrl) ? null : mBadgeImgUrl;
	}
	public Product[] getProductList() {
		return mProductList;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
	public String toString() {
		return "Shop Info : " + mOriginalJson;
	}
}
