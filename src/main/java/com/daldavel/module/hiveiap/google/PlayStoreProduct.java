/*
 * Wraps one store product's details and mirrors the id, currency, price, title and description
 * into the inherited mMarket fields so they can be read through MarketProduct. The details are
 * either copied from a SkuDetails or set to empty defaults from a bare product id. toJSONObject
 * and toString expose the raw store values under snake_case keys.
 */
package com.daldavel.module.hiveiap.google;

import com.daldavel.module.hiveiap.MarketProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreProduct extends MarketProduct {
	
	String product_id;// SkuDetails.getSku 값
	
    String type; // SkuDetails.getType 값
    String price; // SkuDetails.getPrice 값
    Long price_amount_micros; // SkuDetails.getPrice_amount_micros 값
    String price_currency_code; // SkuDetails.getPrice_currency_code 값
    String title; // SkuDetails.getTitle 값
    String description; // SkuDetails.getDescription 값
	
	/**
	 * Placeholder built from an id alone: every store field becomes "" or 0, so mMarketPrice is 0
	 * and mMarketCurrency is "".
	 */
	public PlayStoreProduct(String product_id) {
		this.product_id = product_id;
		
		type = "";
		price = "";
		price_amount_micros = 0L;
		price_currency_code = "";
		title = "";
		description = "";
		
		mMarketPid = product_id;
		mMarketCurrency = price_currency_code;
		// No division by 1E6 is needed here because the micros value is always 0 at this point.
		mMarketPrice = price_amount_micros;
		mMarketTitle = title;
		mMarketDescription = description;
	}
	
    public PlayStoreProduct(SkuDetails skuDetails) {
    	product_id = skuDetails.getSku();
    	
    	type = skuDetails.getType();
    	price = skuDetails.getPrice();
    	price_amount_micros = skuDetails.getPrice_amount_micros();
    	price_currency_code = skuDetails.getPrice_currency_code();
    	title = skuDetails.getTitle();
    	description = skuDetails.getDescription();
    	
		mMarketPid = product_id;
		mMarketCurrency = price_currency_code;
		// Micros are converted to whole currency units for the market price, for example 1,990,000
		// micros / 1E6 = 1.99, while the raw micros stay in price_amount_micros.
		mMarketPrice = price_amount_micros / 1E6;
		mMarketTitle = title;
		mMarketDescription = description;
	}
    
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonPlayStoreProduct = new JSONObject();
		jsonPlayStoreProduct.put("product_id", product_id);
		jsonPlayStoreProduct.put("type", type);
		jsonPlayStoreProduct.put("price", price);
		// The raw micros figure is written, not the divided market price.
		jsonPlayStoreProduct.put("price_amount_micros", price_amount_micros);
		jsonPlayStoreProduct.put("price_currency_code", price_currency_code);
		jsonPlayStoreProduct.put("title", title);
		jsonPlayStoreProduct.put("description", description);
		
		return jsonPlayStoreProduct;
	}

	public String getProductId() {
		return product_id;
	}
	
	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public Long getPriceAmountMicros() {
		return price_amount_micros;
	}

	public String getPriceCurrencyCode() {
		return price_currency_code;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public String toString() {
		return "PlayStoreProduct Info\n"
				+ " product_id: " + product_id + "\n"
				+ " type: " + type + "\n"
				+ " price: " + price + "\n"
				+ " price_amount_micros: " + price_amount_micros + "\n"
				+ " price_currency_code: " + price_currency_code + "\n"
				+ " title: " + title + "\n"
				+ " description: " + description;
	}
}
