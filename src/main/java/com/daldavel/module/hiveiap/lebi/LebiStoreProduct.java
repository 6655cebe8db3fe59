package com.daldavel.module.hiveiap.lebi;

import com.daldavel.module.hiveiap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Lebi wallet item, parsed from one entry of the wallet's item list; its bill item id is the
 * market pid.
 */
public class LebiStoreProduct extends MarketProduct {

	public LebiStoreProduct(String jsonLebiStoreProduct) throws JSONException {
		JSONObject json = new JSONObject(jsonLebiStoreProduct);
		// billItemId is required and throws when missing. Name and price fall back to "" and 0.
		mMarketPid = json.getString("billItemId");
		mMarketTitle = json.optString("name");
		// The name doubles as the description.
		mMarketDescription = mMarketTitle;
		mMarketPrice = json.optDouble("price", 0);
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("billItemId", mMarketPid);
		json.put("name", mMarketTitle);
		json.put("price", mMarketPrice);
		return json;
	}
}
