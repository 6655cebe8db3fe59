/*
 * Parses a JSON array string into one LebiStoreProduct per element and keeps the raw string for
 * getOriginalJson and toString. Malformed JSON, or an element that is not an object, makes the
 * constructor throw JSONException.
 */
package com.daldavel.module.hiveiap.lebi;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemList {
	String mOriginalJson = null;
	LebiStoreProduct[] lebiProductList;
	
	public ItemList(String jsonItemListInfo) throws JSONException {

		mOriginalJson = jsonItemListInfo;

		JSONArray jsonArray = new JSONArray(mOriginalJson);
		
		lebiProductList = createLebiProductList(jsonArray);
	}

	/**
	 * Each element is serialized back to a string for the LebiStoreProduct constructor. An empty
	 * array yields a zero-length array, not null.
	 */
	LebiStoreProduct[] createLebiProductList(JSONArray array) throws JSONException {
		if (array == null)
			throw new JSONException("Invalid LebiStore product list");

		int length = array.length(); 
		LebiStoreProduct[] pList = new LebiStoreProduct[length];
		
		for (int i = 0 ; i < length ; i++)
			pList[i] = new LebiStoreProduct(array.getJSONObject(i).toString());
	
		return pList;
	}
	
	public LebiStoreProduct[] getLebiStoreProductList() {
		return lebiProductList;
	}
	
	public String getOriginalJson() {
		return mOriginalJson;
	}
	
	@Override
	public String toString() {
		return "LebiStore ItemList Info: " + mOriginalJson;
	}
}
