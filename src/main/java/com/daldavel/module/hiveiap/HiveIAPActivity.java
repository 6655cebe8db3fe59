/*
 * Dispatches on the launching intent's action to one of five flows, and an unknown action closes
 * the screen at once. Web pages are shown in a WebView that watches for a c2s result link. The two
 * store flows hand control to the Play helper or the ONE store plugin and end in a callback that
 * notifies that market's listener and then finishes. The marketSelected flag ties selectMarket to
 * onDestroy, so closing the store-choice screen reports a cancel only when the page has not
 * answered. A successful charge is written to HiveIAPProperties before the listener runs.
 */
package com.daldavel.module.hiveiap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldavel.module.hiveiap.Constants.Action.ACTIVITY_ACTION_NAME;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreHelper;
import com.daldavel.module.hiveiap.google.PlayStoreResult;
import com.daldavel.module.hiveiap.google.Purchase;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

/**
 * The screens that the markets open by intent (Constants.Action): the store-choice page, the Play
 * purchase flow, the Lebi top-up page, and the ONE store product info and payment. Each result goes
 * back, on the main thread, to the listener of the market that opened it. A market charged but not
 * yet confirmed by the gateway is saved as the open transaction that restore finishes.
 */
public class HiveIAPActivity extends Activity {

	/** The store-choice page has answered, so closing it is no cancel. */
	private boolean marketSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();

		// The store-choice page comes from the server URL when the intent carries one, else from
		// local HTML that HiveIAPWardCatalog builds.
		if (ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue().equals(action)) {
			String url = intent.getStringExtra("market_select_url");
			if (TextUtils.isEmpty(url)) {
				// showPage with a null URL posts nothing, so the WebView it returns is filled here
				// with the local source.
				showPage(null, null).loadDataWithBaseURL(null, HiveIAPWardCatalog.getShowPaymentLocalHTMLSource(this), "text/html", "UTF-8", null);
			} else {
				showPage(url, intent.getStringExtra("market_select_body_data"));
			}
		} else if (ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue().equals(action)) {
			// No result: the balance is read again when the game resumes.
			showPage(intent.getStringExtra("show_charge_url"), intent.getStringExtra("show_charge_body_data"));
		} else if (ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue().equals(action)) {
			// The local pid travels on to the listener and the saved transaction, while only the
			// market pid and the payload go to Play.
			purchasePlayStore(intent.getStringExtra("hiveiap_pid"), intent.getStringExtra("hiveiap_marketPid"), intent.getStringExtra("hiveiap_developer_payload"));
		} else if (ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue().equals(action)) {
			// Product info is reported but never saved, since nothing is charged.
			oneStorePlugin(intent).requestProductInfo(intent.getStringExtra("hiveiap_onestore_marketappid"), new IapPlugin.RequestCallback() {
				@Override
				public void onResponse(String data) {
					// A body that does not parse is mapped to HIVEIAP_BAD_RESPONSE by
					// oneStoreResult and is still passed on as the response.
					Response response = ConverterFactory.getConverter().fromJson(data);
					OneStore.getInstance(HiveIAPActivity.this, null).getOnProductInfoFinishedListener().onOneStoreProductInfoFinishiedListener(oneStoreResult(response), response);
					finish();
				}
			});
		} else if (ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue().equals(action)) {
			purchaseOneStore(intent);
		} else {
			// An action that no branch knows closes the activity without calling any listener.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// A store-choice screen destroyed before the page answered reports a cancel, while the
		// other actions report from their own callbacks.
		if (!marketSelected && ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue().equals(getIntent().getAction())) {
			selectMarket(0);
		}
		super.onDestroy();
	}

	/** Shows the page at url, posting body to it; the page picks a market with c2s://marketSelectResult?result=google|lebi. */
	private WebView showPage(String url, String body) {
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other URL, including the posted page and its links, loads in the WebView
				// as usual.
				if (!url.startsWith("c2s://marketSelectResult")) {
					return false;
				}
				String result = Uri.parse(url).getQueryParameter("result");
				selectMarket("google".equals(result) ? HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE : "lebi".equals(result) ? HiveIAP.MARKET_ID_DALDAVEL_LEBI : 0);
				// finish runs after selectMarket has set marketSelected, so onDestroy sends no
				// second report.
				finish();
				return true;
			}
		});
		setContentView(webView);
		if (url != null) {
			// The body is sent as POST data in the platform's default charset, and a null body
			// posts an empty one.
			webView.postUrl(url, body == null ? new byte[0] : body.getBytes());
		}
		return webView;
	}

	/** Reports the chosen market; 0 is a cancel, which keeps the market already selected. */
	private void selectMarket(int marketId) {
		// Set before the listener runs so that onDestroy, which follows finish, does not add a
		// cancel on top of this result.
		marketSelected = true;
		if (marketId != 0) {
			HiveIAP.getInstance(this).internalOnShowPaymentListener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "success"), marketId);
		} else {
			// The listener gets USER_CANCELED together with the current HiveIAP.selectedMarket
			// rather than 0.
			HiveIAP.getInstance(this).internalOnShowPaymentListener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_USER_CANCELED, "[HiveIAP] showPayment canceled"), HiveIAP.selectedMarket);
		}
	}

	private void purchasePlayStore(final String pid, final String marketPid, String developerPayload) {
		final PlayStore playStore = PlayStore.getInstance(this, null);
		// The Play helper runs the purchase flow with this activity as host, and its result
		// arrives in the callback below.
		playStore.getGooglePlayHelper().launchPurchaseFlow(this, marketPid, developerPayload, new PlayStoreHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(PlayStoreResult result, Purchase purchase) {
				HiveIAPResult iapResult;
				// A non-zero response other than 1 becomes RESULT_FAIL with the PlayStoreResult
				// text, e.g. "[HiveIAP] PlayStore PlayStoreResult(7, msg)".
				if (result.isSuccess()) {
					// Saved before the listener runs, so the charge is on record before anything
					// else happens; a Play transaction stores no response or extra info.
					saveTransaction(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE, pid, null, null);
					iapResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] PlayStore purchased");
				} else {
					// Response 1 is the user's cancel.
					iapResult = new HiveIAPResult(result.getResponse() == 1 ? HiveIAP.HIVEIAP_USER_CANCELED : HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] PlayStore " + result);
				}
				// The listener is told in every case, with the Purchase that Play returned, and
				// the screen then closes.
				playStore.getOnPurchaseFinishedListener().onPurchaseFinishedListener(iapResult, pid, marketPid, purchase);
				finish();
			}
		});
	}

	private void purchaseOneStore(Intent intent) {
		// The three extras are read before the asynchronous payment starts, so the callback can
		// save and report them.
		final String pid = intent.getStringExtra("hiveiap_onestore_pid");
		final String marketPid = intent.getStringExtra("hiveiap_onestore_market_pid");
		final String additionalInfo = intent.getStringExtra("hiveiap_onestore_additionalinfo");
		// The payment request names the app by its ONE store id and the product by its market pid,
		// while the local pid stays here.
		oneStorePlugin(intent).requestPayment(intent.getStringExtra("hiveiap_onestore_marketappid"), marketPid, new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(String data) {
				HiveIAPResult result = oneStoreResult(ConverterFactory.getConverter().fromJson(data));
				if (result.isSuccess()) {
					// Only a success is saved, keeping the raw response JSON and the additional
					// info for restore to read.
					saveTransaction(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE, pid, data, additionalInfo);
				}
				// The raw response is passed on too, whatever the result.
				OneStore.getInstance(HiveIAPActivity.this, null).getOnPurchaseFinishedListener().onOneStorePurchaseFinishedListener(result, pid, marketPid, additionalInfo, data);
				finish();
			}
		});
	}

	private IapPlugin oneStorePlugin(Intent intent) {
		// The isdevelop extra selects the plugin's development mode and is false when absent.
		return IapPlugin.getPlugin(this, intent.getBooleanExtra("hiveiap_onestore_isdevelop", false));
	}

	/** Result code "0000" is the ONE store's success, "9100" the user's cancel. */
	private static HiveIAPResult oneStoreResult(Response response) {
		// A body that does not parse, or one without a result part, counts as a bad response
		// rather than a failure.
		if (response == null || response.result == null) {
			return new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] OneStore invalid response");
		}
		// Any other code is RESULT_FAIL, and the message carries both code and text, e.g. code
		// 1234 with message "error" gives "[HiveIAP] OneStore 1234 error".
		return new HiveIAPResult("0000".equals(response.result.code) ? HiveIAP.HIVEIAP_RESULT_OK : "9100".equals(response.result.code) ? HiveIAP.HIVEIAP_USER_CANCELED : HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] OneStore " + response.result.code + " " + response.result.message);
	}

	/** Records the market's charge until the gateway confirms it (restore reads it). */
	private void saveTransaction(String marketId, String pid, String oneStoreResponse, String oneStoreAdditionalInfo) {
		HiveIAPProperties properties = HiveIAPProperties.getInstance(this);
		// Loading before setting lets the store that follows write these values together with
		// those already kept.
		properties.loadProperties();
		properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PROPERTY, marketId);
		properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PID_PROPERTY, pid);
		// Only the ONE store flow passes a response, so for Play these two properties are not
		// written.
		if (oneStoreResponse != null) {
			properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_ONESTORE_RESPONSE_PROPERTY, oneStoreResponse);
			properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_ONESTORE_ADDITIONAL_INFO_PROPERTY, oneStoreAdditionalInfo);
		}
		properties.storeProperties();
	}
}
