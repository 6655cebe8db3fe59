package com.daldavel.module.hiveiap.lebi;

import android.content.Context;

import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the Lebi wallet service, which is not part of this build. It sells its own two
 * items; the wallet holds {@link #balance} Lebi, 0 unless a test tops it up. A purchase is paid
 * only when the balance covers the item, and only a paid order verifies. The top-up page is a
 * plain http URL (which the stand-in server receives) and tops up nothing.
 */
public class LebiStoreHelper {

	public interface OnLebiStoreInitializeListener {
		void onLebiStoreInitializeListener(HiveIAPResult result, ItemList itemList);
	}

	public interface OnLebiStorePurchaseListener {
		void onLebiStorePurchaseListener(HiveIAPResult result, String pid, String marketPid, String additionalInfo, PurchaseInfo purchaseInfo);
	}

	public interface OnLebiStoreVerifyOrderListener {
		void onLebiStoreVerifyOrderListener(HiveIAPResult result, PurchaseInfo purchaseInfo);
	}

	public interface OnLebiStoreBalanceListener {
		void onLebiStoreBalanceListener(HiveIAPResult result, LebiBalance balance);
	}

	private static final String ITEMS = "[{\"billItemId\":\"lebi.gem100\",\"name\":\"100 gems\",\"price\":10},"
			+ "{\"billItemId\":\"lebi.vip30\",\"name\":\"30-day VIP\",\"price\":50}]";

	/** The wallet's Lebi; only a test's own call tops it up. */
	public static int balance = 0;
	/** The paid orders, by trade number. */
	private static final Map<Long, String> orders = new HashMap<Long, String>();
	private static long lastTradeNo = 0;

	private final Context context;

	public LebiStoreHelper(Context context) {
		this.context = context;
	}

	public void setStaging(ModuleManager.SERVER_STATE state) {
		// One wallet serves every server state here.
	}

	public String getChargeUrl() {
		return "http://test-lebi.gateway.example/charge";
	}

	public void initialize(OnLebiStoreInitializeListener listener) {
		try {
			listener.onLebiStoreInitializeListener(new HiveIAPResult(0, "success"), new ItemList(ITEMS));
		} catch (JSONException e) {
			listener.onLebiStoreInitializeListener(new HiveIAPResult(-1008, e.toString()), null);
		}
	}

	public void balance(HiveIAPUser user, OnLebiStoreBalanceListener listener) {
		try {
			listener.onLebiStoreBalanceListener(new HiveIAPResult(0, "success"), new LebiBalance("{\"total\":" + balance + ",\"real\":" + balance + ",\"bonus\":0}"));
		} catch (JSONException e) {
			listener.onLebiStoreBalanceListener(new HiveIAPResult(-1008, e.toString()), null);
		}
	}

	/** Pays the item from the balance and records the order as the open transaction. */
	public void purchase(HiveIAPUser user, String pid, String marketPid, String additionalInfo, OnLebiStorePurchaseListener listener) {
		try {
			int price = price(marketPid);
			if (price >= 0 && price <= balance) {
				balance -= price;
				long tradeNo = ++lastTradeNo;
				String order = new JSONObject().put("uid", user.getUid()).put("vid", user.getVid()).put("tradeNo", tradeNo).put("billItemId", marketPid).toString();
				orders.put(tradeNo, order);

				HiveIAPProperties properties = HiveIAPProperties.getInstance(context);
				properties.loadProperties();
				properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PROPERTY, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI);
				properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PID_PROPERTY, pid);
				properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_LEBI_TRADENO_PROPERTY, String.valueOf(tradeNo));
				properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_LEBI_ADDITIONAL_INFO_PROPERTY, additionalInfo);
				properties.storeProperties();

				listener.onLebiStorePurchaseListener(new HiveIAPResult(0, "success"), pid, marketPid, additionalInfo, new PurchaseInfo(order));
				return;
			}
			listener.onLebiStorePurchaseListener(new HiveIAPResult(-1000, "[Lebi] not paid: balance " + balance), pid, marketPid, additionalInfo, null);
		} catch (JSONException e) {
			listener.onLebiStorePurchaseListener(new HiveIAPResult(-1008, e.toString()), pid, marketPid, additionalInfo, null);
		}
	}

	/** The wallet's price in Lebi of an item, or -1 when it has none; the IAP gateway stand-in prices its Lebi market by it. */
	public static int price(String marketPid) throws JSONException {
		JSONArray items = new JSONArray(ITEMS);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("billItemId").equals(marketPid)) {
				return items.getJSONObject(i).getInt("price");
			}
		}
		return -1;
	}

	public void verifyOrder(HiveIAPUser user, long tradeNo, OnLebiStoreVerifyOrderListener listener) {
		try {
			String order = orders.get(tradeNo);
			listener.onLebiStoreVerifyOrderListener(order != null ? new HiveIAPResult(0, "success") : new HiveIAPResult(-1009, "[Lebi] no paid order " + tradeNo),
					order != null ? new PurchaseInfo(order) : null);
		} catch (JSONException e) {
			listener.onLebiStoreVerifyOrderListener(new HiveIAPResult(-1008, e.toString()), null);
		}
	}
}
