/*
 * Connects the in-app purchase module to the OneStore market by launching HiveIAPActivity with an
 * action and extras, then taking the store's answer through callbacks that the public getters
 * expose. initialize requests product info and fills oneStoreProducts. purchase requests a
 * purchase, and restore replays a transaction saved in HiveIAPProperties; both end in
 * finishPurchaseTransaction, which sends the receipt or a failure log to the server through
 * HiveIAPNetwork and reports through HiveIAP. isPurchasing blocks overlapping purchases and
 * restores. isPause, together with resume, holds back a purchase result that arrives while paused
 * until purchaseHandler is fired.
 */
package com.daldavel.module.hiveiap.onestore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPNetwork;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStore extends BaseMarketAPI {
	/**
	 * Built only by a successful product info callback that carries a product list, so it stays
	 * null until then. A null array is passed as is to internalShopInfo, and it skips product
	 * matching in finishPurchaseTransaction.
	 */
	OneStoreProduct[] oneStoreProducts;
	/**
	 * Set by pause and cleared by resume; the purchase callback reads it to decide whether to
	 * deliver now or defer through purchaseHandler.
	 */
	boolean isPause = false;
	/**
	 * True only when the server state is staging or sandbox; sent to the activity as the
	 * hiveiap_onestore_isdevelop extra.
	 */
	boolean isSdkDevelop = false;
	/**
	 * Set before a purchase activity is launched or a restore is replayed, and cleared when
	 * finishPurchaseTransaction reports, by resume when no deferred handler exists, or by destroy;
	 * while set, purchase and restore fail with -1000.
	 */
	boolean isPurchasing = false;	
	private static OneStore mOneStore = null;

	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	private OneStore(Context context, Market marketData) {
		logger.v("[HiveIAP] create OneStore");
		// The application context is kept so the long-lived singleton holds no reference to a
		// caller's activity.
		this.context = context.getApplicationContext();
		this.market = marketData;
	}

	/**
	 * The first call fixes the context and market data; later calls return the same instance and
	 * ignore their arguments.
	 */
	public static OneStore getInstance(Context context, Market marketData) {
		logger.v("[HiveIAP] OneStore getInstance");
		if (mOneStore == null) {
			mOneStore = new OneStore(context, marketData);
		}
		return mOneStore;
	}

	@Override
	public void initialize(HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] OneStore initialize");
		// check market isDevelop
		switch (ModuleManager.getInstance().getServerState()) {
		case STAGING_SERVER:
		case SANDBOX_SERVER:
			isSdkDevelop = true;
			break;
		default:
			isSdkDevelop = false;
			break;
		}
		// A main-looper handler makes the market listener run on the main thread whatever thread
		// delivers the product info callback.
		Handler handler = new Handler(Looper.getMainLooper());
		if (market != null) {
			for(String pid : market.getMarketPidList())
			{
				logger.i("[HiveIAP] OneStore pid : " + pid);
			}
			// The callback is stored before the activity starts so the getter returns it by the
			// time a result arrives; each initialize replaces the previous one.
			internalOnOneStoreProductInfoFinishiedListener = new OnOneStoreProductInfoFinishiedListener() {
				@Override
				public void onOneStoreProductInfoFinishiedListener(
						final HiveIAPResult result, Response productInfo) {
					// isInitialized becomes true on success even without a product list; in that
					// case oneStoreProducts keeps its previous value. With three products the
					// array gets length 3 and indexes 0 to 2 in list order.
					if (result.isSuccess()) { 
						//info success
						isInitialized = true;
						List<Response.Product> productList = productInfo.result.product;
						if (productList != null) {
							oneStoreProducts = new OneStoreProduct[productList.size()];
							int i = 0;
							for (Response.Product p : productList){
								oneStoreProducts[i++] = new OneStoreProduct(p);
							}
						}
					}

					// Posted on success and failure alike, so the caller always hears back once
					// the callback fires.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMarketListener(result, HiveIAP.MARKET_ID_LOCAL_ONESTORE);
						}
					});
				}
			};

			logger.i("[HiveIAP] OneStore requestProductInfo");
			Intent intent = new Intent(context, HiveIAPActivity.class);
			// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the application
			// context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue());
			intent.putExtra("hiveiap_onestore_marketappid", market.getMarketAppId());
			intent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
			context.startActivity(intent);
		} else {
			// Without market data the listener is called at once on the calling thread, and no
			// activity is started.
			logger.e("[HiveIAP] OneStore market data is nothing.");
			isInitialized = false;
			HiveIAPResult result = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] OneStore market data is nothing.");
			listener.onMarketListener(result, HiveIAP.MARKET_ID_LOCAL_ONESTORE);
		}
	}

	@Override
	public void shopInfo(HiveIAPUser userData, String locationCode, HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] OneStore shopInfo");
		internalShopInfo(logger, "OneStore", oneStoreProducts, userData, locationCode, listener);
	}

	@Override
	public void purchase(HiveIAPUser userData, final String pid, final String extra, final HiveIAPInterface.OnPurchaseListener listener) {
		logger.v("[HiveIAP] OneStore purchase");
		final Handler handler = new Handler(Looper.getMainLooper());
		// check purchase
		if (isPurchasing) {
			logger.e("[HiveIAP] OneStore purchase error: now Purchasing!");
			// A second purchase while one is in progress fails with -1000 and leaves the running
			// purchase untouched.
			HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore purchase error: now Purchasing!"), null, listener);
		} else {
			// check market pid
			String marketPid = null;
			// The market pid comes from the base class product data. If the pid is unknown or its
			// market pid is empty, the purchase fails with -1001 and isPurchasing stays false.
			Product productInfo = super.getProductInfo(pid);
			if (productInfo != null) {
				marketPid = productInfo.getMarketPid();
			}

			logger.i("[HiveIAP] OneStore purchase marketPid: " + marketPid);
			if (TextUtils.isEmpty(marketPid)) {
				logger.w("[HiveIAP] OneStore purchase error: need shop info for market pid: " + marketPid);
				HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1001, "[HiveIAP] OneStore purchase error: need shop info for market pid"), null, listener);
			} else {
				logger.i("[HiveIAP] OneStore purchase");
				// Raised before launching so that a repeated purchase or restore is refused until
				// the result is reported.
				isPurchasing = true;
				internalOnOneStorePurchaseFinishedListener = new OnOneStorePurchaseFinishedListener() {
					@Override
					public void onOneStorePurchaseFinishedListener(
							final HiveIAPResult result, final String pid, final String marketPid, final String extra, final String data) {
						// While paused, the result is captured in a new PurchaseHandler instead of
						// being delivered; resume sends PURCESH_WITH_EXTRA, and only then is
						// finishPurchaseTransaction posted to the main thread.
						if(isPause){
							purchaseHandler = new PurchaseHandler(){
								@Override
								public void handleMessage(Message msg) {
									if(msg.what == PURCESH_WITH_EXTRA){
										handler.post(new Runnable() {
											@Override
											public void run() {
												finishPurchaseTransaction(result, userData, pid, marketPid, extra, data, listener, null);
											}
										});
									}
									// Any other message falls through to default Handler handling,
									// which does nothing for an empty message.
									super.handleMessage(msg);
								}
							}; 
						}else{
							handler.post(new Runnable() {
								@Override
								public void run() {
									finishPurchaseTransaction(result, userData, pid, marketPid, extra, data, listener, null);
								}
							});
						}
					}
				};

				// The game pid, market pid and extra travel as intent extras and come back as
				// arguments of the purchase callback.
				Intent intent = new Intent(context, HiveIAPActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue());
				intent.putExtra("hiveiap_onestore_marketappid", market.getMarketAppId());
				intent.putExtra("hiveiap_onestore_pid", pid);
				intent.putExtra("hiveiap_onestore_market_pid", marketPid);
				intent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
				intent.putExtra("hiveiap_onestore_additionalinfo", extra);
				context.startActivity(intent);
			}
		}
	}

	@Override
	public void restore(HiveIAPUser userData, HiveIAPInterface.OnRestoreListener listener) {
		logger.v("[HiveIAP] OneStore restore");
		// check purchase
		if (isPurchasing) {

			logger.e("[HiveIAP] OneStore restore error: now Purchasing!");
			HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore restore error: now Purchasing!"), null, listener);
		} else {
			// check transaction data
			HiveIAPProperties.getInstance(context).loadProperties();
			// The stored marker names the market that owns a pending transaction; empty or
			// purchase_transaction_none means nothing to restore, reported with code 10.
			String transaction = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
			if (TextUtils.isEmpty(transaction) || TextUtils.equals(transaction, "purchase_transaction_none")) {
				logger.i("[HiveIAP] OneStore restore transaction is nothing");
				HiveIAPResult result = new HiveIAPResult(10, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED");
				HiveIAP.getInstance(context).onRestoreFinish(result, null, listener);
			} else {
				// check transaction data, market
				if (TextUtils.equals(transaction, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE)) {
					logger.i("[HiveIAP] OneStore try restore transaction");
					String pid = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_game_pid");
					String transactionData = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_onestore_response");
					String additionalInfo = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_onestore_additional_info");
					// An empty saved response cannot be replayed, so the marker, response and
					// additional info are reset and saved, and a later restore reports code 10.
					if (TextUtils.isEmpty(transactionData)) {
						logger.w("[HiveIAP] OneStore transaction data error");
						HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
						HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_response", "");
						HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_additional_info", "");
						HiveIAPProperties.getInstance(context).storeProperties();

						HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] OneStore transaction data error"), null, listener);
					} else {
						// The saved response is replayed as a success with a null market pid and a
						// null purchase listener, so finishPurchaseTransaction takes the restore
						// path with request_type 2.
						isPurchasing = true;
						HiveIAPResult result = new HiveIAPResult(0, "[HiveIAP] OneStore purchase success");
						finishPurchaseTransaction(result, userData, pid, null, additionalInfo, transactionData, null, listener);
					}
				} else {
					logger.w("[HiveIAP] OneStore restore transaction other market: " + transaction);
					HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] restore transaction other market: " + transaction), null, listener);
				}
			}
		}
	}

	@Override
	public void balance(HiveIAPUser userData, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] OneStore balance");
		logger.w("[HiveIAP] OneStore balance not supported api");
		// balance, showPayment and showCharge all answer synchronously with HIVEIAP_NOT_SUPPORTED;
		// showPayment passes 0 as the market id.
		listener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] OneStore balance not supported api"), 0);
	}

	@Override
	public void badge(HiveIAPUser userData, String locationCode, HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] OneStore badge");
		internalBadge(logger, "OneStore", userData, locationCode, listener);
	}

	@Override
	public void showPayment(HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] OneStore showPayment");
		logger.w("[HiveIAP] OneStore showPayment not supported api");
		listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] OneStore showPayment not supported api"), 0);
	}

	@Override
	public void showCharge(HiveIAPUser userData, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] OneStore showCharge");
		logger.w("[HiveIAP] OneStore showCharge not supported api");
		listener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] OneStore showCharge not supported api"), 0);
	}

	@Override
	public void resume() {
		super.resume();
		logger.v("[HiveIAP] OneStore resume");
		isPause = false;
		// With a deferred handler, its message posts the held result; without one, isPurchasing is
		// cleared, which also happens when the purchase callback has not arrived yet.
		if(isPurchasing){
			logger.i("[HiveIAP] OneStore isPurchasing, finish market transaction");
			if(purchaseHandler != null){
				purchaseHandler.sendEmptyMessage(PURCESH_WITH_EXTRA);
				// Nulling it means the held result is sent once only.
				purchaseHandler = null;
			}else{
				logger.e("[HiveIAP] OneStore purchaseHandler error");
				isPurchasing = false;
			}
		}	
	}
	
	@Override
	public void pause() {
		logger.v("[HiveIAP] OneStore pause");
		// The flag is set before the base pause runs, so a callback arriving during pause is
		// deferred.
		isPause = true;
		super.pause();		
	}

	@Override
	public void destroy() {
		logger.v("[HiveIAP] OneStore destroy");
		// The flags are reset, but the singleton, product array and stored callbacks remain.
		isInitialized = false;
		isPurchasing = false;
		super.destroy();
	}

	OnOneStoreProductInfoFinishiedListener internalOnOneStoreProductInfoFinishiedListener = null;
	public interface OnOneStoreProductInfoFinishiedListener {
		void onOneStoreProductInfoFinishiedListener(HiveIAPResult result, Response product);
	}
	/**
	 * Returns null until initialize has run with market data.
	 */
	public OnOneStoreProductInfoFinishiedListener getOnProductInfoFinishedListener() { return internalOnOneStoreProductInfoFinishiedListener; }

	OnOneStorePurchaseFinishedListener internalOnOneStorePurchaseFinishedListener = null;
	public interface OnOneStorePurchaseFinishedListener {
		void onOneStorePurchaseFinishedListener(HiveIAPResult result, String pid, final String marketPid, final String extra, final String data);
	}
	/**
	 * Returns null until purchase has passed its pid checks.
	 */
	public OnOneStorePurchaseFinishedListener getOnPurchaseFinishedListener() { return internalOnOneStorePurchaseFinishedListener; }
	
	/**
	 * The only message code purchaseHandler acts on.
	 */
	private static final int PURCESH_WITH_EXTRA = 0;
	/**
	 * Left empty; purchase supplies handleMessage through an anonymous subclass.
	 */
	static class PurchaseHandler extends Handler{	
	}
	PurchaseHandler purchaseHandler = null;
	/**
	 * Exactly one of purchaseListener or restoreListener is expected, and that choice picks
	 * request_type 1 or 2 and whether onPurchaseFinish or onRestoreFinish is used. Errors found
	 * here are reported synchronously at the end, while a parsed receipt is reported later from
	 * the network callback.
	 */
	private void finishPurchaseTransaction(HiveIAPResult result, final HiveIAPUser userData, final String pid, final String marketPid, final String additionalInfo, final String data, final HiveIAPInterface.OnPurchaseListener purchaseListener, final HiveIAPInterface.OnRestoreListener restoreListener) {
		logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);
		final Handler handler = new Handler(Looper.getMainLooper());
		HiveIAPResult finishPurchaseTransactionResult = null;
		// A failed purchase is still sent to the server as a log; its response is only logged, and
		// the original result is reported right away.
		if (result.isFailure()) {
			JSONObject paramData = new JSONObject();
			try {
				paramData.put("receipt", JSONObject.NULL);
				paramData.put("pid", pid);
				paramData.put("market_pid", marketPid);
				paramData.put("market_purchase_status", 0);
				paramData.put("market_fail_msg", result.getResultMsg());
				if (purchaseListener != null) {
					paramData.put("request_type", 1);
				} else {
					paramData.put("request_type", 2);
				}
				// Empty additional info is sent as JSON null, not as an empty string.
				paramData.put("additionalinfo", TextUtils.isEmpty(additionalInfo) ? JSONObject.NULL : additionalInfo);
				HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, userData, paramData, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, HiveIAPNetwork.Response response) {
						logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);		
					}
				});
			} catch (JSONException e) {
				logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}

			finishPurchaseTransactionResult = result;
		}else{
			// The raw store response is parsed back into a Response; a parse that yields null is
			// reported as -1008.
			Response resp = ConverterFactory.getConverter().fromJson(data);
			if (resp != null) {
				JSONObject receipt = new JSONObject();
				try {
					JSONObject receiptData = new JSONObject();
					receiptData.put("api_version", resp.api_version);
					receiptData.put("identifier", resp.identifier);
					receiptData.put("method", resp.method);

					final JSONObject resultReceiptData = new JSONObject();
					resultReceiptData.put("code", resp.result.code);
					resultReceiptData.put("message", resp.result.message);
					resultReceiptData.put("txid", resp.result.txid);
					resultReceiptData.put("receipt", resp.result.receipt);
					resultReceiptData.put("count", resp.result.count);
					// Only the first product in the response goes into the receipt, which needs at
					// least one product there.
					resultReceiptData.put("product", new OneStoreProduct(resp.result.product.get(0)).toJSONObject());

					receiptData.put("result", resultReceiptData);
					receipt.put("receipt", receiptData);
					receipt.put("pid", pid);
					// The market pid is read from the response, not from the argument, so a
					// restore with a null market pid still sends one.
					receipt.put("market_pid", resp.result.product.get(0).id);
					receipt.put("market_purchase_status", 1);

					if (purchaseListener != null) {
						receipt.put("request_type", 1);
					} else {
						receipt.put("request_type", 2);
					}
					receipt.put("additionalinfo", TextUtils.isEmpty(additionalInfo) ? JSONObject.NULL : additionalInfo);

					HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, userData, receipt, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
						@Override
						public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, final HiveIAPNetwork.Response response) {
							logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
							final HiveIAPResult result;
							HiveIAPNetwork.ResponsePurchase tmp_response = null;
							// A null response gives -1011, a successful response of the wrong type
							// also gives -1011, and a server failure passes the server's own
							// result through.
							if (response == null) {
								logger.w("[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");
								result = new HiveIAPResult(-1011, "[HiveIAP] OneStore purchase response error");
							} else {
								if (response.isSuccess()) {
									if (response instanceof HiveIAPNetwork.ResponsePurchase) {
										tmp_response = (HiveIAPNetwork.ResponsePurchase)response;
										logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful. " + tmp_response.mResult);

										// init remain transaction data
										HiveIAPProperties.getInstance(context).loadProperties();
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_response", "");
										HiveIAPProperties.getInstance(context).storeProperties();

										result = new HiveIAPResult(0, "[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful.");
									} else {
										logger.w("[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
										result = new HiveIAPResult(-1011, "[HiveIAP] OneStore ResponsePurchase instance error");
									}
								}else{
									logger.w("[HiveIAP] OneStore REQUEST_PURCHASE error: " + response.mResult);
									result = response.mResult;
								}
							}

							// Final copies let the posted Runnable capture the chosen result and
							// response.
							final HiveIAPResult result_final = result;
							final HiveIAPNetwork.ResponsePurchase response_final = tmp_response;
							// The final report is posted to the main thread, like the other
							// listener calls.
							handler.post(new Runnable(){
								@Override
								public void run() {
									MarketProduct product = null;
									// Without a product list from initialize no product is
									// attached.
									if(result_final.isSuccess() && oneStoreProducts != null){
										// The market pid sent with the receipt is matched, which a
										// restore has too.
										for (OneStoreProduct p : oneStoreProducts)
										{
											if(TextUtils.equals(resp.result.product.get(0).id, p.getMarketPid()))
											{
												product = p;
												product.setReceipt(resultReceiptData.toString());
												break;
											}
										}
									}
									
									// Cleared just before reporting, so the listener may start
									// another purchase.
									isPurchasing = false;
									if (purchaseListener != null) {
										HiveIAP.getInstance(context).onPurchaseFinish(result_final, product, additionalInfo, response_final, purchaseListener);
									} else {
										// Without a matched product, restore reports a null
										// product array even on success, while the server's
										// product, transaction id and additional info are still
										// passed when a server response exists.
										HiveIAP.getInstance(context).onRestoreFinish(result_final, product == null ? null : new MarketProduct[] {product}, response_final == null ? null :  new Product[] {response_final.mProduct}, response_final == null ? null :  new String[] {response_final.mIapTransactionId}, response_final == null ? null :  new String[] {additionalInfo}, restoreListener);
									}
								}
							});
						}
					});
				} catch (JSONException e) {
					logger.e("[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
					// A receipt that cannot be built as JSON gives -1011, reported below with no
					// network request sent.
					finishPurchaseTransactionResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore purchase Error : " + e.toString());
				}
			} else {
				logger.w("[HiveIAP] OneStore invalid response data");
				finishPurchaseTransactionResult = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() invalid response data");
			}
		}
		// Non-null only for a failed purchase or a parse or JSON error; on the network path it
		// stays null, and reporting is left to the network callback.
		if (finishPurchaseTransactionResult != null) {
			isPurchasing = false;
			if (purchaseListener != null) {
				HiveIAP.getInstance(context).onPurchaseFinish(finishPurchaseTransactionResult, null, purchaseListener);
			} else {
				HiveIAP.getInstance(context).onRestoreFinish(finishPurchaseTransactionResult, null, restoreListener);
			}
		}
	}
}
