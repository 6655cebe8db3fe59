package com.skplanet.dodo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the ONE store IAP SDK's plugin (product info and payment), which is not part of
 * this build. It sells its own two products and answers at once with the SDK's JSON; a payment is
 * paid only when a test has set {@link #paid}, else it answers cancelled.
 */
public class IapPlugin {

	public interface RequestCallback {
		void onResponse(String data);
	}

	private static final String PRODUCTS = "[{\"id\":\"onestore.gem100\",\"name\":\"100 gems\",\"type\":\"inapp\",\"kind\":\"consumable\",\"price\":1100},"
			+ "{\"id\":\"onestore.vip30\",\"name\":\"30-day VIP\",\"type\":\"inapp\",\"kind\":\"consumable\",\"price\":5500}]";

	/** Set only by a test's own call: the next payment is paid. */
	public static boolean paid = false;
	private static int payments = 0;

	public static IapPlugin getPlugin(Context context, boolean develop) {
		return new IapPlugin();
	}

	public void requestProductInfo(String appId, RequestCallback callback) {
		try {
			callback.onResponse(response("product_info", "0000", "success", new JSONArray(PRODUCTS)).toString());
		} catch (JSONException e) {
			callback.onResponse(null);
		}
	}

	public void requestPayment(String appId, String productId, RequestCallback callback) {
		try {
			JSONArray products = new JSONArray(PRODUCTS);
			for (int i = 0; paid && i < products.length(); i++) {
				if (products.getJSONObject(i).getString("id").equals(productId)) {
					paid = false;
					payments++;
					JSONObject response = response("payment", "0000", "success", new JSONArray().put(products.getJSONObject(i)));
					response.getJSONObject("result").put("txid", "TX-STANDIN-" + payments).put("receipt", "receipt-" + payments);
					callback.onResponse(response.toString());
					return;
				}
			}
			callback.onResponse(response("payment", "9100", "payment canceled", new JSONArray()).toString());
		} catch (JSONException e) {
			callback.onResponse(null);
		}
	}

	private static JSONObject response(String method, String code, String message, JSONArray products) throws JSONException {
		return new JSONObject().put("api_version", "4").put("identifier", "standin").put("method", method)
				.put("result", new JSONObject().put("code", code).put("message", message).put("count", products.length()).put("product", products));
	}
}
