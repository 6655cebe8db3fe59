/*
 * Wraps one product returned by the OneStore billing response in the shared MarketProduct form.
 * The constructor copies the response fields, replaces missing numeric or boolean values with
 * defaults, and fills the inherited market fields that generic code reads. toJSONObject and
 * toString then expose only a subset of these fields.
 */
package com.daldavel.module.hiveiap.onestore;

import com.daldavel.module.hiveiap.MarketProduct;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreProduct extends MarketProduct {

	String appid;
	String id;
	String name;
	String type;
	String kind;
	int validity;
	double price;
	String startDate;
	String endDate;
	boolean purchasability;
	Response.Status status;

	public OneStoreProduct(Response.Product product) {
		super();
		this.appid = product.appid;
		this.id = product.id;
		this.name = product.name;
		this.type = product.type;
		this.kind = product.kind;
		// validity and price arrive as nullable wrapper values, so a missing value becomes 0
		// rather than throwing on unboxing.
		this.validity = product.validity == null ? 0 : product.validity;
		this.price = product.price == null ? 0 : product.price;
		this.startDate = product.startDate;
		this.endDate = product.endDate;
		// A missing purchasability flag counts as not purchasable.
		this.purchasability = product.purchasability != null ? product.purchasability : false;
		this.status = product.status;
		
		// The inherited market fields are set from the copied values, so the base class sees the
		// same id, price and name. The currency is always "KRW", and the description reuses the
		// name because no separate description is copied.
		this.mMarketPid = this.id;
		this.mMarketCurrency = "KRW";
		this.mMarketPrice = this.price;
		this.mMarketTitle = this.name;
		this.mMarketDescription = this.name;
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {

		// Only id, name, type, kind and price are serialized; appid, validity, dates,
		// purchasability and status stay out of the JSON.
		JSONObject jsonOneStoreProduct = new JSONObject();
		jsonOneStoreProduct.put("id", this.id);
		jsonOneStoreProduct.put("name", this.name);
		jsonOneStoreProduct.put("type", this.type);
		jsonOneStoreProduct.put("kind", this.kind);
		jsonOneStoreProduct.put("price", this.price);

		return jsonOneStoreProduct;
	}

	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	public String getKind() {
		return this.kind;
	}
	
	public double getPrice() {
		return this.price;
	}
	
	@Override
	public String toString() {

		return "OneStoreProduct Info"
				+ "\n id: " + this.id
				+"\n name: " + this.name
				+"\n type: " + this.type
				+"\n kind: " + this.kind
				+"\n price: " + this.price;
	}
}
