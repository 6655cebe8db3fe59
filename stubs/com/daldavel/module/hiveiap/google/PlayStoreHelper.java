package com.daldavel.module.hiveiap.google;

import android.app.Activity;
import android.content.Context;

import com.daldavel.standin.IapGatewayStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN for the Google Play billing service, which is not part of this build. Setup succeeds,
 * the products of the IAP gateway stand-in's catalog have details (their price, currency, type and
 * title there), and the account pays nothing: a purchase flow
 * ends cancelled unless a test has set {@link #paid}. A paid purchase stays owned until consumed.
 */
public class PlayStoreHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(PlayStoreResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(PlayStoreResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, PlayStoreResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<PlayStoreResult> results);
	}

	/** Set only by a test's own call: the next purchase flow is paid. */
	public static boolean paid = false;
	private static int orders = 0;

	private final Context context;
	private final List<Purchase> owned = new ArrayList<Purchase>();

	public PlayStoreHelper(Context context) {
		this.context = context;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new PlayStoreResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		try {
			if (querySkuDetails && moreSkus != null) {
				for (String[] product : IapGatewayStandIn.CATALOG) {
					String sku = IapGatewayStandIn.MARKET_PREFIX[2] + product[0];
					if (moreSkus.contains(sku)) {
						inventory.addSkuDetails(new SkuDetails(new JSONObject().put("productId", sku).put("type", product[4].equals("subscription") ? "subs" : "inapp")
								.put("price", Currency.getInstance(product[3]).getSymbol(Locale.US) + product[2]).put("price_amount_micros", Math.round(Double.parseDouble(product[2]) * 1000000))
								.put("price_currency_code", product[3]).put("title", product[1]).put("description", product[1]).toString()));
					}
				}
			}
		} catch (JSONException e) {
			listener.onQueryInventoryFinished(new PlayStoreResult(6, e.toString()), null);
			return;
		}
		for (Purchase purchase : owned) {
			inventory.addPurchase(purchase);
		}
		listener.onQueryInventoryFinished(new PlayStoreResult(0, "Inventory refresh successful."), inventory);
	}

	/** Answers at once: paid with the payload in the purchase, or cancelled (response 1). */
	public void launchPurchaseFlow(Activity activity, String sku, String developerPayload, OnIabPurchaseFinishedListener listener) {
		if (!paid) {
			listener.onIabPurchaseFinished(new PlayStoreResult(1, "User canceled."), null);
			return;
		}
		paid = false;
		try {
			orders++;
			Purchase purchase = new Purchase("inapp", new JSONObject().put("orderId", "GPA.STANDIN-" + orders).put("packageName", context.getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", "token-" + orders).toString(), "");
			owned.add(purchase);
			listener.onIabPurchaseFinished(new PlayStoreResult(0, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new PlayStoreResult(6, e.toString()), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<PlayStoreResult> results = new ArrayList<PlayStoreResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}

	private PlayStoreResult consume(Purchase purchase) {
		return owned.remove(purchase) ? new PlayStoreResult(0, "Consumed.") : new PlayStoreResult(8, "Item not owned.");
	}

	public void dispose() {
		// Nothing is bound to the service here.
	}
}
