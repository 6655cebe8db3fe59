/*
 * Connects the HiveIAP market layer to the Lebi store through one shared instance, whose
 * LebiStoreHelper performs initialization, balance lookup, purchase and order verification. A
 * purchase first reads the balance. When the product price is higher, it shows a charge dialog and
 * the charge activity, then buys through the helper. It passes the outcome to
 * finishPurchaseTransaction, which reports it to the HiveIAP gateway and then to the caller.
 * Restore replays a pending Lebi transaction saved in HiveIAPProperties through that same
 * finishing step. The isPurchasing flag keeps purchase and restore from overlapping, and
 * initialize must run before balance, purchase, restore or showCharge, since they use mHelper.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStore extends BaseMarketAPI {
	/**
	 * The single instance handed out by getInstance.
	 */
	private static LebiStore mLebiStore = null;
	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	LebiStoreHelper mHelper = null;
	/**
	 * Left null until helper initialization succeeds; it is passed to shopInfo and searched by
	 * market pid when a successful purchase is reported.
	 */
	LebiStoreProduct lebiStoreProducts[];
	boolean isPause = false;
	/**
	 * Set when a purchase starts or a restore begins verifying an order, and cleared when the
	 * transaction finishes or is abandoned; a second purchase or restore is rejected with -1000
	 * while it is set.
	 */
	boolean isPurchasing = false;
	/**
	 * Created by showCharge and fired by resume, so the balance is read again when the host comes
	 * back from the charge activity.
	 */
	ShowChargeHandler showChargeHandler = null;

	private LebiStore(Context context, Market market) {
		logger.v("[HiveIAP] create LebiStore");
		// Keeps the application context, so the long-lived instance holds no Activity.
		this.context = context.getApplicationContext();
		this.market = market;
	}
	
	static public LebiStore getInstance(Context context, Market market) {
		logger.v("[HiveIAP] LebiStore getInstance");
		// The first call wins: later calls return the existing instance and ignore their context
		// and market arguments.
		if (mLebiStore == null) {
			mLebiStore = new LebiStore(context, market);
		}
		
		return mLebiStore;
	}
	
	@Override
	public void initialize(final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] LebiStore initialize");
		// Bound to the main looper, so the listener runs on the UI thread whatever thread the
		// helper calls back on.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		this.mHelper = new LebiStoreHelper(this.context);
		this.mHelper.setStaging(ModuleManager.getInstance().getServerState());
		
		// Show Market Product ID
		if (this.market != null) {
			String[] pidList = this.market.getMarketPidList();
			for (String pid : pidList) {
				logger.i("[HiveIAP] LebiStore pid : " + pid);
			}
		} else {
			// A missing market fails at once, on the caller's thread, without starting helper
			// initialization.
			logger.e("[HiveIAP] LebiStore market data is nothing.");
			this.isInitialized = false;
			listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] LebiStore market data is nothing."), HiveIAP.MARKET_ID_DALDAVEL_LEBI);
			return;
		}
		
		this.mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
			
			@Override
			public void onLebiStoreInitializeListener(HiveIAPResult result, ItemList item) {
				logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + item);
				
				if (result.isFailure()) { // set not initialized
					logger.w("[HiveIAP] LebiStore initialize failed");
					LebiStore.this.isInitialized = false;
				} else { // set initialized
					logger.i("[HiveIAP] LebiStore initialize success");
					// Products are stored only on success; after a failure the array keeps its
					// previous value.
					LebiStore.this.lebiStoreProducts = item.getLebiStoreProductList();
					LebiStore.this.isInitialized = true;
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onMarketListener(result, HiveIAP.MARKET_ID_DALDAVEL_LEBI);
					}
				});
			}
		});
	}
	
	@Override
	public void shopInfo(HiveIAPUser user, String locationCode, HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] LebiStore shopInfo");
		internalShopInfo(logger, "LebiStore", this.lebiStoreProducts, user, locationCode, listener);
	}
	
	@Override
	public synchronized void purchase(final HiveIAPUser user, final String pid, final String additionalInfo, final HiveIAPInterface.OnPurchaseListener listener) {
		logger.v("[HiveIAP] LebiStore purchase");
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// The flag is not cleared here, because it belongs to the transaction already in progress.
		if (this.isPurchasing == true) {
			logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
			HiveIAP.getInstance(this.context).onPurchaseFinish(new HiveIAPResult(-1000, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener);
			return;
		} else {
			this.isPurchasing = true;
		}
		
		// The purchase decision runs inside the balance callback, which balance posts to the main
		// thread; a failed balance query yields 0.
		this.balance(user, new HiveIAPInterface.OnBalanceListener() {
			
			@Override
			public void onBalanceListener(HiveIAPResult result, final int balance) {
				String marketPid = null;
				double productPrice = 0.0;
				
				// The product comes from the base class's shop data, so shopInfo must have loaded
				// it; a missing product or empty market pid ends the purchase with -1001 and
				// releases the flag.
				Product product = getProductInfo(pid);
				if (product != null) {
					marketPid = product.getMarketPid();
					productPrice = product.getPrice();
				}

				logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid);
				if (TextUtils.isEmpty(marketPid)) {
					logger.w("[HiveIAP] LebiStore purchase error: need shop info for market pid: " + marketPid);
					HiveIAP.getInstance(LebiStore.this.context).onPurchaseFinish(new HiveIAPResult(-1001, "[HiveIAP] LebiStore purchase error: need shop info for market pid"), null, listener);
					LebiStore.this.isPurchasing = false;
				} else {
					final String finalMarketPid = marketPid;
					logger.i("[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);
					// A double price is compared with an int balance: price 5.0 with balance 4
					// opens the charge dialog, while price 4.0 with balance 4 buys directly.
					if (productPrice > balance) {
						// A dialog needs an activity's window, so it is built on the game's activity.
						LebiChargeDialog lebiChargePopup = new LebiChargeDialog(C2SModule.weakActivity.get(), balance, new LebiChargeDialog.LebiChargeDialogListener() {
							
							@Override
							public void onCharge() {
								// After the charge activity returns, the purchase goes to the
								// helper without comparing the refreshed balance again.
								LebiStore.this.showCharge(user, new HiveIAPInterface.OnBalanceListener() {
									
									@Override
									public void onBalanceListener(HiveIAPResult result, int balance) {
										LebiStore.this.mHelper.purchase(user, pid, finalMarketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
											
											@Override
											public void onLebiStorePurchaseListener(HiveIAPResult result, String pid, final String finalMarketPid, final String purchaseInfo, final PurchaseInfo finalLebiStorePurchaseInfo) {
												// Finish the transaction on the main thread
												handler.post(new Runnable() {
													@Override
													public void run() {
														LebiStore.this.finishPurchaseTransaction(result, user, pid, finalMarketPid, purchaseInfo, finalLebiStorePurchaseInfo, listener, null);
													}
												});
											}
										});
									}
								});
							}

							@Override
							public void onCancel() {
								logger.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
								// Cancelling the dialog reports -1006 and releases the flag, so a
								// new purchase can start.
								HiveIAP.getInstance(LebiStore.this.context).onPurchaseFinish(new HiveIAPResult(-1006, "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null, listener);
								LebiStore.this.isPurchasing = false;
							}
						});
						
						// Showing the dialog is queued on the main looper rather than done inside
						// the balance callback.
						Handler lebichargeHandler = new Handler(Looper.getMainLooper());
						lebichargeHandler.post(new Runnable() {
							
							@Override
							public void run() {
								lebiChargePopup.show();
							}
						});
					} else {
						// With enough balance, the helper buys at once, using the market pid
						// resolved above.
						LebiStore.this.mHelper.purchase(user, pid, marketPid, additionalInfo, new LebiStoreHelper.OnLebiStorePurchaseListener() {
							
							@Override
							public void onLebiStorePurchaseListener(HiveIAPResult result, String pid, final String finalMarketPid, final String finalPurchaseInfo, final PurchaseInfo finalLebiStorePurchaseInfo) {
								// Finish the transaction on the main thread
								handler.post(new Runnable() {
									@Override
									public void run() {
										LebiStore.this.finishPurchaseTransaction(result, user, pid, finalMarketPid, finalPurchaseInfo, finalLebiStorePurchaseInfo, listener, null);
									}
								});
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	public void restore(HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
		logger.v("[HiveIAP] LebiStore restore");
		final Handler handler = new Handler(Looper.getMainLooper());
		
		if (this.isPurchasing == true) {
			logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
			HiveIAP.getInstance(this.context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] LebiStore restore error: now Purchasing!"), null, listener);
			return;
		}
		
		final String pid, lebiTradeNo, additionalInfo;
		
		HiveIAPProperties.getInstance(this.context).loadProperties();
		// The stored marker says which market owns a pending transaction; empty or
		// "purchase_transaction_none" means nothing is pending and ends with code 10.
		String restorePurchaseTransaction = HiveIAPProperties.getInstance(this.context).getProperty("purchase_transaction");
		if (TextUtils.isEmpty(restorePurchaseTransaction) == false && TextUtils.equals(restorePurchaseTransaction, "purchase_transaction_none") == false) {
			// Only a Lebi marker is replayed; another market's marker is reported with -1000 and
			// the stored record is left untouched.
			if (TextUtils.equals(restorePurchaseTransaction, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI)) {
				logger.i("[HiveIAP] LebiStore request verify order");
				// Set before the asynchronous verification, so a purchase cannot start while the
				// order is re-checked; finishPurchaseTransaction clears it.
				this.isPurchasing = true;
				
				pid = HiveIAPProperties.getInstance(this.context).getProperty("purchase_transaction_game_pid");
				lebiTradeNo = HiveIAPProperties.getInstance(this.context).getProperty("purchase_transaction_lebi_tradeno");
				additionalInfo = HiveIAPProperties.getInstance(this.context).getProperty("purchase_transaction_lebi_additional_info");
				
				long lbTradeno = 0;
				try {
					// The stored trade number must parse as a long; an empty or non-numeric value
					// clears all four stored keys and reports -1000.
					lbTradeno = Long.parseLong(lebiTradeNo);
				} catch (NumberFormatException e) {
					logger.w("[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error");
					
					HiveIAPProperties.getInstance(this.context).setProperty("purchase_transaction", "purchase_transaction_none");
					HiveIAPProperties.getInstance(this.context).setProperty("purchase_transaction_game_pid", "");
					HiveIAPProperties.getInstance(this.context).setProperty("purchase_transaction_lebi_tradeno", "");
					HiveIAPProperties.getInstance(this.context).setProperty("purchase_transaction_lebi_additional_info", "");
					HiveIAPProperties.getInstance(this.context).storeProperties();
					
					HiveIAP.getInstance(this.context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error"), null, listener);
					return;
				}
				
				// The helper re-checks the order by trade number, and the result is finished on
				// the main thread as a restore.
				this.mHelper.verifyOrder(user, lbTradeno, new LebiStoreHelper.OnLebiStoreVerifyOrderListener() {
					
					@Override
					public void onLebiStoreVerifyOrderListener(HiveIAPResult result, final PurchaseInfo finalLebiStorePurchaseInfo) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// A null purchase listener sends finishPurchaseTransaction down
								// its restore path, with the order's bill item id as market pid;
								// the stored additional info stands in for purchaseInfo.
								LebiStore.this.finishPurchaseTransaction(result, user, pid, finalLebiStorePurchaseInfo == null ? null : finalLebiStorePurchaseInfo.getBillItemId(), additionalInfo, finalLebiStorePurchaseInfo, null, listener);
							}
						});
					}
				});
			} else {
				logger.w("[HiveIAP] LebiStore restore transaction other market: " + restorePurchaseTransaction);
				HiveIAP.getInstance(this.context).onRestoreFinish(new HiveIAPResult(-1000, "[HiveIAP] restore transaction other market: " + restorePurchaseTransaction), null, listener);
				return;
			} 
		} else {
			logger.i("[HiveIAP] LebiStore restore transaction is nothing");
			HiveIAP.getInstance(this.context).onRestoreFinish(new HiveIAPResult(10, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
		}
	}
	
	@Override
	public void balance(HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] LebiStore balance");
		final Handler handler = new Handler(Looper.getMainLooper());
		
		this.mHelper.balance(user, new LebiStoreHelper.OnLebiStoreBalanceListener() {
			
			@Override
			public void onLebiStoreBalanceListener(final HiveIAPResult result, final LebiBalance lb) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// On failure the listener gets 0 and lb is not read.
						listener.onBalanceListener(result, result.isSuccess() == true ? lb.getTotal() : 0);
					}
				});
			}
		});
	}
	
	@Override
	public void badge(HiveIAPUser user, String locationCode, HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] LebiStore badge");
		// Badge lookup is shared with the base class and does not use the helper.
		internalBadge(logger, "LebiStore", user, locationCode, listener);
	}

	@Override
	public void showPayment(final HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] LebiStore showPayment");
		
		logger.w("[HiveIAP] LebiStore showPayment not supported api");
		// Not offered by this market; it fails synchronously with market id 0.
		listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] LebiStore showPayment not supported api"), 0);
	}
	
	@Override
	public void showCharge(HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] LebiStore showCharge");
		
		// The user must be non-null, since its ids and session keys go into the charge request
		// body.
		String uid = user.getUid();
		String uidSessionkey = user.getUidSessionkey();
		String vid = user.getVid();
		String vidSessionkey = user.getVidSessionkey();
		
		String appid = ModuleManager.getDatas(this.context).getAppID();
		String did = ModuleManager.getDatas(this.context).getDID();
		
		Map<String,String> params = new HashMap<String,String>();
		// Missing user or device values become empty strings, so every key is always present in
		// the body; appid is put in as returned.
		params.put("uid", TextUtils.isEmpty(uid) == true ? "" : uid);
		params.put("sessionKey_hive", TextUtils.isEmpty(uidSessionkey) == true ? "" : uidSessionkey);
		params.put("vid", TextUtils.isEmpty(vid) == true ? "" : vid);
		params.put("sessionKey_lc", TextUtils.isEmpty(vidSessionkey) == true ? "" : vidSessionkey);
		params.put("appid", appid);
		params.put("did", TextUtils.isEmpty(did) == true ? "" : did);
		
		StringBuilder bodyTemp = new StringBuilder();
		Iterator<Map.Entry<String, String>> iteratorTemp = params.entrySet().iterator();
		
		// Joins the entries as key=value pairs separated by '&', for example two entries give
		// k1=v1&k2=v2; the order follows HashMap iteration, not insertion order.
		while (iteratorTemp.hasNext()) {
			Map.Entry<String, String> param = iteratorTemp.next();
			bodyTemp.append(param.getKey()).append('=').append(param.getValue());
			if (iteratorTemp.hasNext()) {
				bodyTemp.append('&');
			}
		}
		final String bodyData = bodyTemp.toString();
		
		// The Handler is bound to the looper of the thread calling showCharge, and each call
		// replaces the previous one. Message 0 reads the balance again for the listener and then
		// detaches the handler, so each charge gets one refresh.
		this.showChargeHandler = new ShowChargeHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					LebiStore.this.balance(user, listener);
					LebiStore.this.showChargeHandler = null;
				}
				// Lets the base Handler carry out its default handling after the refresh.
				super.handleMessage(msg);
			}
		};
		
		Intent lebiStoreActivityIntent = new Intent(this.context, HiveIAPActivity.class);
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an Activity.
		lebiStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lebiStoreActivityIntent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue());
		// The charge URL and body travel as extras; the activity reads them using the LEBISTORE
		// action.
		lebiStoreActivityIntent.putExtra("show_charge_url", this.mHelper.getChargeUrl());
		lebiStoreActivityIntent.putExtra("show_charge_body_data", bodyData);
		this.context.startActivity(lebiStoreActivityIntent);
	}
	
	@Override
	public void resume() {
		logger.v("[HiveIAP] LebiStore resume");
		super.resume();
		this.isPause = true;
		// A resume while a charge is pending triggers the balance refresh that completes
		// showCharge.
		if (this.showChargeHandler != null) {
			this.showChargeHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void pause() {
		logger.v("[HiveIAP] LebiStore pause");
		this.isPause = true;
		super.pause();
	}
	
	@Override
	public void destroy() {
		logger.v("[HiveIAP] LebiStore destroy");
		// Resets both flags so a later initialize and purchase can proceed; mHelper and any
		// pending charge handler are kept.
		this.isInitialized = false;
		this.isPurchasing = false;
		super.destroy();
	}

	/**
	 * Reports a helper or verification result to the gateway and then to the caller. A non-null
	 * purchaseListener selects the purchase path; otherwise restoreListener is used. A failed
	 * result is logged to the gateway and reported at once. A successful one is reported only
	 * after the gateway answers.
	 */
	private void finishPurchaseTransaction(HiveIAPResult result, final HiveIAPUser user, final String pid, final String finalMarketPid, final String purchaseInfo, PurchaseInfo finalLebiStorePurchaseInfo, final HiveIAPInterface.OnPurchaseListener purchaseListener, final HiveIAPInterface.OnRestoreListener restoreListener) {
		logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);
		
		HiveIAPResult txResult = null;
		// The failure record carries no receipt and has market_purchase_status 0; request_type is
		// 1 for a purchase and 2 for a restore.
		if (result.isFailure() == true) {
			txResult = result;
			try {
				JSONObject purchaseJsonData = new JSONObject();
				
				purchaseJsonData.put("receipt", JSONObject.NULL);
				purchaseJsonData.put("pid", pid);
				purchaseJsonData.put("market_pid", finalMarketPid);
				purchaseJsonData.put("market_purchase_status", 0);
				purchaseJsonData.put("market_fail_msg", result.getResultMsg());
				if (purchaseListener != null) {
					purchaseJsonData.put("request_type", 1);
				} else {
					purchaseJsonData.put("request_type", 2);
				}
				purchaseJsonData.put("additionalinfo", (TextUtils.isEmpty(purchaseInfo) ? JSONObject.NULL : purchaseInfo));
				// The failure log is sent without waiting; its response is only logged, and the
				// caller is told through the block at the end.
				HiveIAPNetwork.requestNetworkTask(LebiStore.this.context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, purchaseJsonData, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
					
					@Override
					public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, final HiveIAPNetwork.Response response) {
						logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
					}
				});
			} catch (JSONException e) {
				logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		} else {
			// The success receipt is built from the Lebi order info, which must be non-null here;
			// market_pid comes from the order's bill item id, not from finalMarketPid.
			final JSONObject purchaseJsonData = new JSONObject();
			try {
				final JSONObject receipeJsonData = new JSONObject();
				
				receipeJsonData.put("uid", finalLebiStorePurchaseInfo.getUid());
				receipeJsonData.put("vid", finalLebiStorePurchaseInfo.getVid());
				receipeJsonData.put("tradeno", finalLebiStorePurchaseInfo.getTradeNo());
				receipeJsonData.put("billitemid", TextUtils.isEmpty(finalLebiStorePurchaseInfo.getBillItemId()) ? JSONObject.NULL : finalLebiStorePurchaseInfo.getBillItemId());
				
				purchaseJsonData.put("receipt", receipeJsonData);
				purchaseJsonData.put("pid", pid);
				purchaseJsonData.put("market_pid", TextUtils.isEmpty(finalLebiStorePurchaseInfo.getBillItemId()) ? JSONObject.NULL : finalLebiStorePurchaseInfo.getBillItemId());
				purchaseJsonData.put("market_purchase_status", 1);
				if (purchaseListener != null) {
					purchaseJsonData.put("request_type", 1);
				} else {
					purchaseJsonData.put("request_type", 2);
				}
				purchaseJsonData.put("additionalinfo", (TextUtils.isEmpty(purchaseInfo) ? JSONObject.NULL : purchaseInfo));
				// The success path reports from inside this callback, so the local txResult stays
				// null and the final block is skipped.
				HiveIAPNetwork.requestNetworkTask(LebiStore.this.context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, purchaseJsonData, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
					
					@Override
					public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, final HiveIAPNetwork.Response response) {
						logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
						
						HiveIAPResult txResult = null;
						MarketProduct purchaseInfoData = null;
						HiveIAPNetwork.ResponsePurchase responsePurchase = null;
						// A null response, or a success that is not a ResponsePurchase, ends with
						// -1011; a gateway error passes its own result through.
						if (response == null) {
							logger.w("[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
							txResult = new HiveIAPResult(-1011, "[HiveIAP] LebiStore purchase response error");
						} else {
							if (response.isSuccess() == true) {
								if (response instanceof HiveIAPNetwork.ResponsePurchase) {
									responsePurchase = (HiveIAPNetwork.ResponsePurchase) response;
									logger.d("[HiveIAP] LebiStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);
									
									// The saved pending transaction is cleared only after the
									// gateway accepts the purchase, so an interrupted report can
									// still be replayed by restore.
									HiveIAPProperties.getInstance(LebiStore.this.context).loadProperties();
									HiveIAPProperties.getInstance(LebiStore.this.context).setProperty("purchase_transaction", "purchase_transaction_none");
									HiveIAPProperties.getInstance(LebiStore.this.context).setProperty("purchase_transaction_game_pid", "");
									HiveIAPProperties.getInstance(LebiStore.this.context).setProperty("purchase_transaction_lebi_tradeno", "");
									HiveIAPProperties.getInstance(LebiStore.this.context).setProperty("purchase_transaction_lebi_additional_info", "");
									HiveIAPProperties.getInstance(LebiStore.this.context).storeProperties();
									
									txResult = new HiveIAPResult(0, "[HiveIAP] LebiStore purchase successful");
								} else {
									logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
									txResult = new HiveIAPResult(-1011, "[HiveIAP] LebiStore ResponsePurchase instance error");
								}
							} else {
								logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE error: " + response.mResult);
								txResult = response.mResult;
							}
						}
						
						// Make Market PurchaseInfo Data
						if (txResult.isSuccess() == true) {
							// Finds the stored product with the same market pid and attaches the
							// receipt to that shared object; with no match the caller gets null
							// product data.
							for (LebiStoreProduct lebiItem : LebiStore.this.lebiStoreProducts) {
								if (TextUtils.equals(finalMarketPid, lebiItem.getMarketPid()) == true) {
									purchaseInfoData = lebiItem;
									purchaseInfoData.setReceipt(receipeJsonData.toString());
									break;
								}
							}
						}
						
						// Cleared before the listeners run, so a listener may start another
						// purchase.
						LebiStore.this.isPurchasing = false;
						
						// Purchase or restore
						if (purchaseListener != null) {
							HiveIAP.getInstance(LebiStore.this.context).onPurchaseFinish(txResult, purchaseInfoData, purchaseInfo, responsePurchase, purchaseListener);
						} else {
							// Restore reports single-element arrays for product, gateway product,
							// transaction id and additional info, or null when there is no
							// purchase response.
							HiveIAP.getInstance(LebiStore.this.context).onRestoreFinish(txResult, purchaseInfoData == null ? null : new MarketProduct[] {purchaseInfoData}, responsePurchase == null ? null : new Product[] {responsePurchase.mProduct}, responsePurchase == null ? null : new String[] {responsePurchase.mIapTransactionId}, responsePurchase == null ? null : new String[] {purchaseInfo}, restoreListener);
						}
					}
				});
			} catch (JSONException e) {
				logger.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
				// A JSON failure sets txResult, so the final block reports the transaction as
				// finished.
				txResult = new HiveIAPResult(-1011, "[HiveIAP] LebiStore purchase Error : " + e.toString());
			}
		}
		
		// On failure, clear the purchasing flag and report the result
		if (txResult != null) {
			// Reached for failed input and for a JSON failure on the success path.
			LebiStore.this.isPurchasing = false;
			if (purchaseListener != null) {
				HiveIAP.getInstance(LebiStore.this.context).onPurchaseFinish(result, null, purchaseListener);
			} else {
				HiveIAP.getInstance(LebiStore.this.context).onRestoreFinish(result, null, restoreListener);
			}
		}
	}

	/**
	 * Empty Handler subclass that serves as the type of showChargeHandler; the instance in
	 * showCharge supplies the behavior.
	 */
	static class ShowChargeHandler extends Handler {
	}
}
