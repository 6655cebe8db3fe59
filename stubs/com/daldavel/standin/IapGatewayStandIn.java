package com.daldavel.standin;

import com.daldavel.module.hiveiap.lebi.LebiStoreHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * STAND-IN for the IAP gateway (HiveIAPNetwork's staging server), answering each request's "api"
 * from the request and one game catalog: market (Google Play; in China also Lebi; in Korea ONE
 * store only), shop and shop_badge (a shop shows its badge until the user has opened it),
 * purchase_check (the pid, price and currency of the catalog) and purchase (a receipt for the
 * market pid of the pid; a subscription also gets the popup). The Lebi market's products cost the
 * Lebi wallet's prices, in Lebi. Each product's image is a plain placeholder square. The Play
 * billing stand-in reads the same catalog.
 */
public class IapGatewayStandIn implements StandInServer.Route {

	/** pid, title, price, currency, product type; a market pid is the market's prefix + pid. */
	public static final String[][] CATALOG = {
			{"gem100", "100 gems", "0.99", "USD", "general"},
			{"vip30", "30-day VIP", "4.99", "USD", "subscription"}};
	public static final String[] MARKET_PREFIX = {"", "", "google.", "lebi.", "onestore."};

	private final Set<String> openedShops = new HashSet<String>();
	private int transactions = 0;

	public static void register() {
		StandInServer.route("test-iap.gateway.example/api/call", new IapGatewayStandIn());
		for (final String[] product : CATALOG) {
			StandInServer.route("test-iap.gateway.example/img/" + product[0] + ".svg", new StandInServer.Route() {
				@Override
				public String answer(String method, URI uri, String body) {
					return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\"><rect width=\"64\" height=\"64\" fill=\"#2F5FB3\"/></svg>";
				}
			});
		}
	}

	@Override
	public synchronized String answer(String method, URI uri, String body) throws Exception {
		JSONObject request = new JSONObject(body);
		int marketId = request.optInt("market_id");
		JSONObject reply = new JSONObject().put("result", 0).put("result_msg", "ok");
		String api = request.getString("api");

		if (api.equals("market")) {
			String country = request.optString("country");
			int[] markets = "KR".equals(country) ? new int[] {4} : "CN".equals(country) ? new int[] {3, 2} : new int[] {2};
			JSONArray marketList = new JSONArray();
			for (int id : markets) {
				JSONArray pids = new JSONArray();
				for (String[] product : CATALOG) {
					pids.put(MARKET_PREFIX[id] + product[0]);
				}
				marketList.put(new JSONObject().put("market_id", id).put("market_app_id", request.optString("appid")).put("market_pid_list", pids));
			}
			reply.put("market_list", marketList).put("market_select_url", "");

		} else if (api.equals("shop") || api.equals("shop_badge")) {
			String shopKey = request.optString("vid") + "/" + request.getString("location_code").toUpperCase(Locale.US);
			JSONObject shop = new JSONObject().put("location_code", request.getString("location_code")).put("shop_id", 1).put("type", "normal")
					.put("badge", openedShops.contains(shopKey) ? 0 : 1).put("badge_img_url", "");
			if (api.equals("shop")) {
				openedShops.add(shopKey);
				JSONArray products = new JSONArray();
				for (String[] product : CATALOG) {
					products.put(product(product, marketId));
				}
				shop.put("product_list", products);
			}
			reply.put("shop", shop);

		} else if (api.equals("purchase_check")) {
			String[] product = find(request.optString("pid"));
			String[] price = product == null ? null : price(product, marketId);
			if (price == null || request.optDouble("price") != Double.parseDouble(price[0]) || !price[1].equals(request.optString("currency"))) {
				reply.put("result", 1).put("result_msg", "no such product at this price");
			}

		} else if (api.equals("purchase")) {
			// A market's failure (status 0) is only logged.
			if (request.optInt("market_purchase_status", 1) == 1) {
				String[] product = find(request.optString("pid"));
				JSONObject receipt = request.optJSONObject("receipt");
				if (product == null || receipt == null || !receiptMarketPid(receipt).equals(MARKET_PREFIX[marketId] + product[0])) {
					return reply.put("result", 1).put("result_msg", "receipt refused").toString();
				}
				reply.put("product", product(product, marketId)).put("hiveiap_transaction_id", "T-" + (++transactions));
				if (product[4].equals("subscription")) {
					reply.put("subscription_msg_info", new JSONObject().put("title", product[1]).put("message", "Your subscription has started.")
							.put("email", "help@gateway.example").put("phone_number", "").put("confirm_button_text", "OK"));
				}
			}
		} else {
			reply.put("result", 1).put("result_msg", "unknown api " + api);
		}
		return reply.toString();
	}

	private static String[] find(String pid) {
		for (String[] product : CATALOG) {
			if (product[0].equals(pid)) {
				return product;
			}
		}
		return null;
	}

	/** The price and currency of a product in a market: in the Lebi market the wallet's price in Lebi, elsewhere the catalog's. */
	private static String[] price(String[] product, int marketId) throws Exception {
		int lebi = marketId == 3 ? LebiStoreHelper.price(MARKET_PREFIX[3] + product[0]) : -1;
		return lebi >= 0 ? new String[] {String.valueOf(lebi), "LEBI"} : new String[] {product[2], product[3]};
	}

	private static JSONObject product(String[] product, int marketId) throws Exception {
		String[] price = price(product, marketId);
		return new JSONObject().put("pid", product[0]).put("market_pid", MARKET_PREFIX[marketId] + product[0]).put("currency", price[1])
				.put("price", Double.parseDouble(price[0])).put("display_price", price[0] + " " + price[1])
				.put("title", product[1]).put("description", product[1]).put("product_type", product[4])
				.put("product_img_url", "http://test-iap.gateway.example/img/" + product[0] + ".svg");
	}

	/** The market pid that a Play, Lebi or ONE store receipt was paid for. */
	private static String receiptMarketPid(JSONObject receipt) throws Exception {
		if (receipt.has("purchase_data")) {
			return new JSONObject(receipt.getString("purchase_data")).optString("productId");
		}
		if (receipt.has("billitemid")) {
			return receipt.optString("billitemid");
		}
		return receipt.getJSONObject("result").getJSONObject("product").optString("id");
	}
}
