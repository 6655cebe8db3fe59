/*
 * Acts as the single entry point for in-app purchases, placed in front of several store back ends
 * that each extend BaseMarketAPI. initialize() asks the gateway for the market list. It creates
 * and initializes one back end per listed id in markets, then settles the static selectedMarket.
 * shopInfo, purchase, restore, balance, badge and showCharge validate their input with checkParams
 * and forward to the back end stored under selectedMarket. When no market is chosen yet,
 * showPayment opens HiveIAPActivity and persists the choice in HiveIAPProperties under
 * selected_market. Most results are posted to the main looper, and pause/resume hold back a market
 * choice that arrives while paused.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.daldavel.module.C2SModule;
import com.daldavel.module.hiveiap.Constants.Action.ACTIVITY_ACTION_NAME;
import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBadgeListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBalanceListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnMarketListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnPurchaseListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnRestoreListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnShopInfoListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.OnRequestNetworkTaskListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.Response;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseMarket;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponsePurchase;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponsePurchaseCheck;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreBroadcastReceiver;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.ModuleManager.SERVER_STATE;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides iap API.
 * 
 * <pre>
 * The method sequence is:
 *  initialize()
 *  showPayment()
 *  shopInfo()
 *  purchase()
 *  restore()
 *  balance()
 *  showCharge()
 *  badge()
 * 
 * resume() and pause() must be called from onResume() and onPause() of the Activity or Fragment.
 * </pre>
 * 
 */

public class HiveIAP extends BaseMarketAPI {
	
	/**
	 * result codes.
	 */
	public static final int HIVEIAP_RESULT_OK										= 0;
	/**
	 * Result codes carried by HiveIAPResult. 0 means success, and every failure code in this block
	 * is negative.
	 */
	public static final int HIVEIAP_RESULT_FAIL										= -1000;
	public static final int HIVEIAP_INVALID_ARGUMENT								= -1001;
	public static final int HIVEIAP_INVALID_JSON_FORMAT								= -1002;
	public static final int HIVEIAP_NEED_LOGIN										= -1003;
	public static final int HIVEIAP_NEED_RESTORE									= -1004;
	public static final int HIVEIAP_NOT_SUPPORTED									= -1005;
	public static final int HIVEIAP_USER_CANCELED									= -1006;
	public static final int HIVEIAP_NETWORK_NOT_AVAILABLE							= -1007;
	public static final int HIVEIAP_BAD_RESPONSE									= -1008;
	public static final int HIVEIAP_RESPONSE_FAIL									= -1009;
	public static final int HIVEIAP_PURCHASE_STATE_UNAVAILABLE						= -1010;
	public static final int HIVEIAP_PURCHASE_TRANSACTION_ERROR						= -1011;
	public static final int HIVEIAP_NEED_INITIALIZE									= -1012;
	
	public static final int HIVEIAP_UNKNOWN_ERROR									= -2000;
	public static final int HIVEIAP_RESTORE_NOT_OWNED 								= 10;

	/**
	 * mediation server market id.
	 */
	public static final int MARKET_ID_APPLE_APPSTORE								= 1;
	/**
	 * Ids as they appear in the gateway's market list and as keys of markets. 0 is never used for
	 * a market, so selectedMarket uses it to mean that nothing is selected.
	 */
	public static final int MARKET_ID_GOOGLE_PLAYSTORE								= 2;
	public static final int MARKET_ID_DALDAVEL_LEBI									= 3;
	public static final int MARKET_ID_LOCAL_ONESTORE 								= 4;
	
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile HiveIAP mHiveIAP = null;
	
	/**
	 * Static and shared by all callers. initialize, showPayment and shopInfo's fallback write it,
	 * destroy resets it to 0, and checkParams and every forwarding API read it.
	 */
	static int selectedMarket = 0;
	
	/**
	 * Enum mirror of the int market ids. The constructor walks its values to register a
	 * placeholder for every known id.
	 */
	public enum MARKET_ID {
		APPLE_APPSTORE(MARKET_ID_APPLE_APPSTORE),
		GOOGLE_PLAYSTORE(MARKET_ID_GOOGLE_PLAYSTORE),
		DALDAVEL_LEBI(MARKET_ID_DALDAVEL_LEBI),
		LOCAL_ONESTORE(MARKET_ID_LOCAL_ONESTORE),
		;
		
		int number;
		MARKET_ID(int number) {
			setValue(number);
		}
		public int getValue() { return number; }
		public String getStringValue() { return String.valueOf(number); }
		private void setValue(int number) {
			this.number = number;
		}
	}
	
	/**
	 * Back ends keyed by market id. The constructor fills every known id with NotSupportMarket,
	 * and initialize replaces an entry when the server lists that id.
	 */
	SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
	/**
	 * Static holder for a Google Play broadcast listener. It is only stored and returned here, and
	 * is read through getGooglePlayBroadcastListener.
	 */
	static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener googlePlayBroadcastListener = null;
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// base functions
	//
	
	
	/**
	 * Returns an instance of HiveIAP for the given context.
	 * @param context of application.
	 * @return HiveIAP api handler.
	 */
	public static HiveIAP getInstance(Context context) {
		logger.v("[HiveIAP] getInstance");
		// The instance is created once under the class lock. The context matters only on that
		// first call, because later calls return the existing instance whatever context they pass.
		if (mHiveIAP == null) {
			synchronized(HiveIAP.class) {
				if (mHiveIAP == null) {
					mHiveIAP = new HiveIAP(context);
				}
			}
		}
		return mHiveIAP;
	}
	
	
	/**
	 * Sets logged on/off.
	 * 
	 * @param logged value
	 */
	public static void setLogged(boolean logged) {
		logger.setLogged(logged);
	}
	
	
	/**
	 * Returns current version.
	 * @return SDK version.
	 */
	public static String getVersion() {
		return Constants.Version;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// interface functions
	//
	/**
	 * Initialize the connection with the account.
	 * 
	 * @param listener
	 * 			on initialize completed listener.
	 */
	@Override
	public void initialize(final OnMarketListener listener) {
		final SERVER_STATE server_state = ModuleManager.getInstance().getServerState();
		logger.v("[HiveIAP] initialize server state: " + server_state);
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// A null listener ends the call before any network work, because the outcome could not be
		// reported to anyone.
		if (listener == null) {
			logger.e("[HiveIAP] OnMarketListener is null");
			return;
		}
		
		// Both the network layer and the properties are switched to the current server state
		// before the market request is sent, so the request already targets that environment.
		HiveIAPNetwork.setStaging(server_state);
		HiveIAPProperties.setStaging(server_state);
		
		// Only the staging and sandbox states show a toast naming the state. It is posted because
		// a Toast has to be created on a looper thread.
		switch (server_state) {
		case STAGING_SERVER:
		case SANDBOX_SERVER:
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "[HiveIAP] " + String.valueOf(server_state) + " enabled.", Toast.LENGTH_LONG).show();
				}
			});
			break;
		}
		
		// REQUEST_MARKET takes no user and no body. Every outcome reaches the caller through
		// handler on the main looper, and every failure path also clears isInitialized.
		HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_MARKET, null, null, new OnRequestNetworkTaskListener() {
			@SuppressWarnings("unchecked")
			public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
				logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);
				// A null response is reported as BAD_RESPONSE with null market ids.
				if (response == null) {
					isInitialized = false;
					handler.post(new Runnable() {
						public void run() {
							logger.w("[HiveIAP] onMarketListener: initialize response error");
							listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] initialize response error"), null);
						}
					});
					
					return;
				}
				
				if (response.isSuccess()) {
					if (response instanceof ResponseMarket) {
						final ResponseMarket responseMarket = (ResponseMarket) response;
						
						// With several markets, the stored choice is kept only if it is still
						// listed. The loop stops at the first match and resets selectedMarket to 0
						// after each miss. For example, list [2, 4] with stored "4" ends at 4.
						// Stored "3", or a value that is not a number, ends at 0 and leaves the
						// choice to showPayment.
						if (responseMarket.mMarket_list.length != 1) {
							// selected market in properties.
							HiveIAPProperties.getInstance(context).loadProperties();
							String selected_market_property = HiveIAPProperties.getInstance(context).getProperty("selected_market");
							int int_selected_market_property = 0;
							if (!TextUtils.isEmpty(selected_market_property)) {
								try {
									int_selected_market_property = Integer.parseInt(selected_market_property);
								} catch (NumberFormatException e) {
									int_selected_market_property = 0;
								}
							}
								
							for (Market market : responseMarket.mMarket_list) {
								if (market.mMarketId == int_selected_market_property) {
									HiveIAP.selectedMarket = int_selected_market_property;
									logger.d("[HiveIAP] match with selected market property.");
									break;
								}
								HiveIAP.selectedMarket = 0;
							}
							
							if (HiveIAP.selectedMarket == 0) {
								logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
							}
							
						} else {
							// A single listed market is selected outright, without consulting the
							// stored choice.
							logger.i("[HiveIAP] Market list length: 1");
							HiveIAP.selectedMarket = responseMarket.mMarket_list[0].getMarketId();
						}
						
						logger.i("[HiveIAP] selectedMarket: " + HiveIAP.selectedMarket);
						
						// save values
						HiveIAP.this.marketSelectUrl = responseMarket.mMarketSelectUrl;
						// showPayment later loads this address in HiveIAPActivity. While it is
						// empty, showPayment skips the screen whenever a market is already
						// selected.
						logger.i("[HiveIAP] marketSelectUrl: " + HiveIAP.this.marketSelectUrl);
						
						// Counts one report per listed market and answers the caller only once,
						// after the last report. It is synchronized so that concurrent reports
						// cannot lose an increment. Each list entry must therefore produce exactly
						// one call; otherwise the count never reaches the list length and the
						// caller is never told.
						final OnMarketListener innerMarketListener = new OnMarketListener() {
							ArrayList<Integer> marketIds = new ArrayList<Integer>();
							int initializedMarketCount = 0;
							
							@Override
							public synchronized void onMarketListener(HiveIAPResult result, int... marketId) {
								logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + marketId[0]);
								
								// Failures count as well, because the total must match the list
								// length whatever each back end reports.
								initializedMarketCount++;
								
								if (result.isSuccess()) {
									marketIds.add(marketId[0]);
								}
								
								
								// Only the last report gets here. With three listed markets of
								// which two succeed, initializedMarketIds has length 2 and the
								// default case below delivers both ids.
								if (initializedMarketCount == responseMarket.mMarket_list.length) {
									
									handler.post(new Runnable() {
										public void run() {
											int[] initializedMarketIds = new int[marketIds.size()];
											
											switch (marketIds.size()) {
											// No market came up, so HiveIAP stays uninitialized
											// and the caller gets BAD_RESPONSE with null ids.
											case 0: {
												HiveIAP.this.isInitialized = false;
												logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
												listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket market initialize error"), null);
												break;
											}
											// Exactly one success overrides whatever the
											// stored-choice step picked, because that market is
											// the only usable one.
											case 1: {
												int selectedMarket = marketIds.get(0).intValue();
												HiveIAP.selectedMarket = selectedMarket;
												
												initializedMarketIds[0] = selectedMarket;
												
												HiveIAP.this.isInitialized = true;
												logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + HiveIAP.selectedMarket);
												listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), initializedMarketIds);
												break;
											}
											// Two or more successes keep the selectedMarket from
											// the stored-choice step, which may be 0, and pass
											// back every working id.
											default: {
												int i = 0;
												for (int id : marketIds) {
													initializedMarketIds[i++] = id;
												}
												HiveIAP.this.isInitialized = true;
												logger.d("[HiveIAP] onMarketListener: initialize response: success");
												listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), initializedMarketIds);
												break;
											}
											}
										}
									});
								}
							}
						};
						
						// Each recognised id gets its back end stored under that id, replacing the
						// constructor's placeholder. The back end is then initialized with the
						// shared counting listener.
						for (Market market_element : responseMarket.mMarket_list) {
							logger.i("[HiveIAP] Market: " + market_element);
							
							int marketId = market_element.mMarketId;
							switch (marketId) {
							case MARKET_ID_LOCAL_ONESTORE: {
								OneStore oneStore = OneStore.getInstance(HiveIAP.this.context, market_element);
								HiveIAP.this.markets.put(MARKET_ID_LOCAL_ONESTORE, oneStore);
								oneStore.initialize(innerMarketListener);
								break;
							}
							case MARKET_ID_GOOGLE_PLAYSTORE: {
								PlayStore playStore = PlayStore.getInstance(HiveIAP.this.context, market_element);
								HiveIAP.this.markets.put(MARKET_ID_GOOGLE_PLAYSTORE, playStore);
								playStore.initialize(innerMarketListener);
								break;
							}
							case MARKET_ID_DALDAVEL_LEBI: {
								LebiStore lebiStore = LebiStore.getInstance(HiveIAP.this.context, market_element);
								HiveIAP.this.markets.put(MARKET_ID_DALDAVEL_LEBI, lebiStore);
								lebiStore.initialize(innerMarketListener);
								break;
							}
							// An unknown id still reports, with NOT_SUPPORTED, so that the count
							// can reach the list length. Its entry becomes a NotSupportMarket.
							default:
								HiveIAP.this.markets.put(market_element.mMarketId, NotSupportMarket.getInstance());
								innerMarketListener.onMarketListener(new HiveIAPResult(HIVEIAP_NOT_SUPPORTED, "[HiveIAP] initialize not supported market"), market_element.mMarketId);
								break;
							}
						}
					} else {
						// A success that is not a ResponseMarket is treated as a bad response.
						HiveIAP.this.isInitialized = false;
						handler.post(new Runnable() {
							public void run() {
								logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
								listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket instance error"), null);
							}
						});
					}
				} else {
					// A failed response passes the server's own result through to the caller.
					HiveIAP.this.isInitialized = false;
					handler.post(new Runnable() {
						public void run() {
							logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
							listener.onMarketListener(response.mResult, null);
						}
					});
				}
			}
		});
	}
	
	
	/**
	 * Call this method to request a list of in-app items available for sale.
	 * @param user
	 * 			user data.
	 * @param location
	 * 			shop location code.
	 * @param listener
	 * 			on shop listener.
	 */
	public void shopInfo(final HiveIAPUser user, String location, final OnShopInfoListener listener) {
		logger.v("[HiveIAP] shopInfo HiveIAPUser: " + user + ", locationCode: " + location);
		final Handler handler = new Handler(Looper.getMainLooper());
		
		/**
		 * 1. check parameters.
		 */
		final HiveIAPResult checkParamResult = checkParams("shopInfo", user, listener);
		// The failure callback is posted only when a listener exists, because a null listener is
		// itself one of the failures checkParams reports.
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						listener.onShopInfoListener(checkParamResult, null, 0);
					}
				});
			}
			return;
		}
		
		// From here on, listener is used without a null test because checkParams has already
		// rejected a null listener.
		if (TextUtils.isEmpty(location)) {
			logger.e("[HiveIAP] shopInfo locationCode is empty");
			handler.post(new Runnable() {
				public void run() {
					listener.onShopInfoListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] shopInfo need locationCode"), null, 0);
				}
			});
			return;
		}
		
		// Locale.US makes the upper-casing independent of the device locale. Under a Turkish
		// locale, for example, "i" would otherwise become a dotted capital.
		final String fLocationCode = location.toUpperCase(Locale.US);
		
		// With nothing selected, the market screen runs first, and shopInfo is then retried on the
		// main looper. selectedMarket is read inside the Runnable, so it sees the value that
		// showPayment's listener has just stored.
		if (selectedMarket == 0) {
			logger.v("[HiveIAP] no selected market");
			HiveIAP.this.showPayment(new OnMarketListener() {
				public void onMarketListener(HiveIAPResult result, int... marketId) {
					if (result.isSuccess()) {
						handler.post(new Runnable() {
							public void run() {
								HiveIAP.this.markets.get(selectedMarket).shopInfo(user, fLocationCode, listener);
							}
						});
					} else {
						logger.e("[HiveIAP] shopInfo showPayment failed");
						handler.post(new Runnable() {
							public void run() {
								listener.onShopInfoListener(result, null, 0);
							}
						});
					}
				}
			});
		} else {
			// The back end delivers its own result to listener.
			this.markets.get(selectedMarket).shopInfo(user, fLocationCode, listener);
		}
	}
	
	
	/**
	 * Purchase product.
	 * Call this method to initiate an in-app purchase request for a product.
	 * 
	 * @param user
	 * 			user data.
	 * @param pid
	 * 			product id of 3rd party server.
	 * @param additionalInfo
	 * 			additional info passed back with the purchase result.
	 * @param listener
	 * 			on purchase listener.
	 */
	@Override
	public synchronized void purchase(final HiveIAPUser user, final String pid, final String additionalInfo, final OnPurchaseListener listener) {
		// Runs in four gated steps: parameter check, local product lookup, server purchase check,
		// and a stored-transaction check. Only then is the store back end asked to buy. Every
		// early exit reports through onPurchaseFinish on the main looper.
		logger.v("[HiveIAP] purchase HiveIAPUser: " + user + ", pid: " + pid);
		/**
		 * 1. check parameters.
		 */
		final HiveIAPResult checkParamResult = checkParams("purchase", user, listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				onPurchaseFinish(checkParamResult, null, listener);
			}
			return;
		}
		
		if (TextUtils.isEmpty(pid)) {
			logger.e("[HiveIAP] purchase pid is empty");
			onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase need pid"), null, listener);
			return;
		}
		
		
		/**
		 * 2. check product info.
		 */
		if (selectedMarket == 0) {
			// Unlike shopInfo, purchase does not open the market screen. It fails at once when
			// nothing is selected.
			logger.w("[HiveIAP] purchase no selected market");
			onPurchaseFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
			return;
		} else {
			// A null product from the selected back end is reported as missing shop info, so
			// shopInfo must have run for that market before pid can be bought.
			Product gameProduct = this.markets.get(selectedMarket).getProductInfo(pid);
			if (gameProduct == null) {
				logger.e("[HiveIAP] purchase check error: need shop info for pid: " + pid);
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null, listener);
				return;
			}
			
			// The server check receives pid together with the price and currency the back end
			// holds for it.
			JSONObject jsonPurchaseCheckData = new JSONObject();
			try {
				jsonPurchaseCheckData.put("pid", pid);
				jsonPurchaseCheckData.put("price", gameProduct.getPrice());
				jsonPurchaseCheckData.put("currency", gameProduct.getCurrency());
			} catch (JSONException e) {
				logger.e("[HiveIAP] purchase pid error");
				onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase pid error: " + pid), null, listener);
				return;
			}
			
			// The user and product are checked by the server before the store is involved. Only a
			// successful ResponsePurchaseCheck lets the flow continue.
			HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK, user, jsonPurchaseCheckData, new OnRequestNetworkTaskListener() {
				public void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response) {
					
					logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);
					if (response == null) {
						onPurchaseFinish(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] purchase state response error"), null, listener);
						return;
					}
					
					if (response.isSuccess()) {
						if (response instanceof ResponsePurchaseCheck) {
							ResponsePurchaseCheck responsePurchaseCheck = (ResponsePurchaseCheck) response;
							logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);
							
							// check transaction
							HiveIAPProperties.getInstance(context).loadProperties();
							// The property is reloaded so that the value is current. Anything
							// other than empty or "purchase_transaction_none" blocks the purchase
							// with NEED_RESTORE carrying that value, and restore reads the same
							// value as a market id.
							String property_transaction_market_id = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
							
							if (!TextUtils.isEmpty(property_transaction_market_id) && !TextUtils.equals(property_transaction_market_id, "purchase_transaction_none")) {
								logger.i("[HiveIAP] purchase transaction market id: " + property_transaction_market_id);
								
								onPurchaseFinish(new HiveIAPResult(HIVEIAP_NEED_RESTORE, "[HiveIAP] purchase need restore, market id: " + property_transaction_market_id), null, listener);
								
								return;
							}
							
							// do purchase
							HiveIAP.this.markets.get(selectedMarket).purchase(user, pid, additionalInfo, listener);
						} else {
							logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
							onPurchaseFinish(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponsePurchaseCheck instance error"), null, listener);
						}
					} else {
						// A failed check passes the server's result through unchanged.
						logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
						onPurchaseFinish(response.mResult, null, listener);
					}
				}
			});
		}
	}
	
	
	/**
	 * Restore product.
	 * 
	 * @param user
	 * 			user data.
	 * @param listener
	 * 			on restore listener.
	 */
	@Override
	public synchronized void restore(final HiveIAPUser user, final OnRestoreListener listener) {
		// Local failures go through onRestoreFinish, so they reach the listener on the main looper
		// like the back end's own results.
		logger.v("[HiveIAP] restore HiveIAPUser: " + user);
		
		/**
		 * 1. check parameter
		 */
		final HiveIAPResult checkParamResult = checkParams("restore", user, listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				onRestoreFinish(checkParamResult, null, listener);
			}
			return;
		}
		
		
		/**
		 * 2. do restore
		 */
		if (selectedMarket == 0) {
			// As with purchase, no selection means an immediate failure, even when a stored
			// transaction id exists.
			logger.w("[HiveIAP] purchase no selected market");
			onRestoreFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
			return;
		}
		
		
		// check transaction
		HiveIAPProperties.getInstance(context).loadProperties();
		// A stored transaction id routes the restore to that market, which may differ from
		// selectedMarket. For example, stored "2" with selectedMarket 4 restores from id 2.
		String property_transaction_market_id = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
					
		if (!TextUtils.isEmpty(property_transaction_market_id) && !TextUtils.equals(property_transaction_market_id, "purchase_transaction_none")) {
			logger.i("[HiveIAP] restore transaction market id: " + property_transaction_market_id);
			
			int marketId = 0;
			// A value that is not an integer becomes 0 and is reported as unsupported rather than
			// sent to any market.
			try {
				marketId = Integer.parseInt(property_transaction_market_id);
			} catch (NumberFormatException e) {
				marketId = 0;
			}
			
			if (marketId != 0) {
				this.markets.get(marketId).restore(user, listener);
			} else {
				logger.w("[HiveIAP] restore not supported market id: " + property_transaction_market_id);
				
				onRestoreFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore not supported market id: " + property_transaction_market_id), null, listener);
				
				return;
			}
		} else {
			// With no stored transaction, the selected market handles the restore.
			logger.i("[HiveIAP] restore no saved transaction market id. selected market: " + selectedMarket);
			this.markets.get(selectedMarket).restore(user, listener);
		}
	}
	
	
	/**
	 * Gets balance.
	 * Call this method to request a balance for a user.
	 * 
	 * @param user
	 * 			user data.
	 * @param listener
	 * 			on balance listener.
	 */
	@Override
	public void balance(HiveIAPUser user, OnBalanceListener listener) {
		
		// Unlike shopInfo and purchase, local failures here call the listener directly on the
		// calling thread. badge and showCharge behave the same way.
		logger.v("[HiveIAP] balance HiveIAPUser: " + user);
		
		/**
		 * 1. check parameter
		 */
		final HiveIAPResult checkParamResult = checkParams("balance", user, listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onBalanceListener(checkParamResult, 0);
			}
			return;
		}
		
		
		/**
		 * 2. do balance
		 */
		if (selectedMarket == 0) {
			logger.w("[HiveIAP] balance no selected market");
			listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
			return;
		} else {
			// Later results come from the back end itself.
			this.markets.get(selectedMarket).balance(user, listener);
		}
	}
	
	
	/**
	 * Gets badge value.
	 * 
	 * @param user user data.
	 * @param locationCode location code.
	 * @param listener badge listener.
	 */
	@Override
	public void badge(HiveIAPUser user, String locationCode, OnBadgeListener listener) {
		
		logger.v("[HiveIAP] badge HiveIAPUser: " + user + ", locationCode: " + locationCode);
		
		/**
		 * 1. check parameter
		 */
		final HiveIAPResult checkParamResult = checkParams("badge", user, listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onBadgeListener(checkParamResult, null);
			}
			return;
		}
		
		// locationCode is forwarded exactly as given, without the upper-casing that shopInfo
		// applies.
		if (TextUtils.isEmpty(locationCode)) {
			logger.e("[HiveIAP] badge locationCode is empty");
			listener.onBadgeListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] badge need locationCode"), null);
			return;
		}
		
		/**
		 * 2. do badge
		 */
		if (selectedMarket == 0) {
			logger.w("[HiveIAP] badge no selected market");
			listener.onBadgeListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
			return;
		} else {
			this.markets.get(selectedMarket).badge(user, locationCode, listener);
		}
	}
	
	
	/**
	 * Show payment screen.
	 * 
	 * @param listener 
	 * 			OnMarketListener to inform the selected market.
	 */
	String marketSelectUrl = null;
	/**
	 * Set by pause() and cleared by resume(). While it is true, a market choice is parked in
	 * showPaymentHandler instead of being delivered.
	 */
	boolean isPause = false;
	static class ShowPaymentHandler extends Handler {
		
	}
	/**
	 * Non-null only while a parked choice is waiting. resume() sends it message 0, and handling
	 * that message delivers the choice and clears the field.
	 */
	ShowPaymentHandler showPaymentHandler = null;
	/**
	 * Replaced on every showPayment call that opens the screen. It is kept as a field because an
	 * Intent cannot carry a listener object. Its first vararg is read as the chosen market id.
	 */
	protected HiveIAPInterface.OnMarketListener internalOnShowPaymentListener = null;
	@Override
	public void showPayment(OnMarketListener listener) {
		logger.v("[HiveIAP] showPayment");
		if (listener == null) {
			logger.e("[HiveIAP] showPayment listener is null");
			return;
		}
		
		// Without a completed initialize, the caller gets NEED_INITIALIZE with market 0, delivered
		// synchronously.
		if (!isInitialized()) {
			logger.e("[HiveIAP] showPayment need initialize");
			listener.onMarketListener(new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] showPayment need initialize"), 0);
			return;
		}
		
		// A market that is already chosen, with no selection page to show, completes at once with
		// that market and opens no screen.
		if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
			logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
			listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), selectedMarket);
			return;
		}

		// Both languages default to empty strings so that the body always has both keys. A JSON
		// failure is only logged, and the screen still opens with whatever was already put.
		String show_payment_language = ModuleManager.getDatas(this.context).getLanguage();
		String show_payment_game_language = ModuleManager.getDatas(this.context).getGameLanguage();
		
		JSONObject market_select_body_data = new JSONObject();
		try {
			if (TextUtils.isEmpty(show_payment_game_language)) show_payment_game_language = "";
			market_select_body_data.put("game_language", show_payment_game_language);
			if (TextUtils.isEmpty(show_payment_language)) show_payment_language = "";
			market_select_body_data.put("language", show_payment_language);
		} catch (JSONException e) {
			logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
		}
		
		ModuleManager.getDatas(this.context).addNetworkDataFromJson(market_select_body_data);
		
		final String market_select_body_data_string = market_select_body_data.toString();
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		internalOnShowPaymentListener = new HiveIAPInterface.OnMarketListener() {
			@Override
			public void onMarketListener(HiveIAPResult result, int... marketId) {
				logger.i("[HiveIAP] showPayment internal onMarketListener: " + result);
				
				// A success stores the chosen id in selected_market immediately, so the choice
				// persists even if delivery waits for resume.
				if (result.isSuccess()) {
					selectedMarket = marketId[0];
					HiveIAPProperties.getInstance(HiveIAP.this.context).setProperty("selected_market", String.valueOf(selectedMarket));
					HiveIAPProperties.getInstance(HiveIAP.this.context).storeProperties();
					logger.i("[HiveIAP] showPayment selectedMarket: " + selectedMarket);
				}
				
				// While paused, the Handler is created here, so it attaches to the looper of the
				// thread running this callback. It delivers only when resume() sends message 0,
				// and it then posts to the main looper.
				if (isPause) {
					// paused: deliver the result when resume() is called.
					showPaymentHandler = new ShowPaymentHandler() {
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 0:
								handler.post(new Runnable() {
									public void run() {
										listener.onMarketListener(result, marketId);
									}
								});
								showPaymentHandler = null;
								break;
							}
							super.handleMessage(msg);
						};
					};
				} else {
					// not paused
					if (result.isSuccess()) {
						selectedMarket = marketId[0];
						HiveIAPProperties.getInstance(HiveIAP.this.context).setProperty("selected_market", String.valueOf(selectedMarket));
						HiveIAPProperties.getInstance(HiveIAP.this.context).storeProperties();
					}

					// When not paused, the result is posted straight to the main looper.
					handler.post(new Runnable() { 
						public void run() {
							listener.onMarketListener(result, marketId);
						}
					});
				}
			}
		};
		
		// FLAG_ACTIVITY_NEW_TASK is needed because context is the application context rather than
		// an activity. PAYMENT_ACTION tells HiveIAPActivity which screen to show.
		Intent activityIntent = new Intent(context, HiveIAPActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.setAction(ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue());
		activityIntent.putExtra("market_select_url", marketSelectUrl);
		activityIntent.putExtra("market_select_body_data", market_select_body_data_string);
		context.startActivity(activityIntent);
	}
	
	
	/**
	 * Shows the charge screen of the selected market.
	 * 
	 * @param user user data.
	 * @param listener on balance listener.
	 */
	public void showCharge(final HiveIAPUser user, OnBalanceListener listener) {
		
		// Follows the same checks as balance, then hands the charge screen to the selected back
		// end.
		logger.v("[HiveIAP] showCharge HiveIAPUser: " + user);
		
		/**
		 * 1. check parameter
		 */
		final HiveIAPResult checkParamResult = checkParams("showCharge", user, listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				listener.onBalanceListener(checkParamResult, 0);
			}
			return;
		}
		
		
		/**
		 * 2. do showCharge
		 */
		if (selectedMarket == 0) {
			logger.w("[HiveIAP] showCharge no selected market");
			listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
			return;
		} else {
			this.markets.get(selectedMarket).showCharge(user, listener);
		}
	}
	
	
	/**
	 * Short form used for local failures, with no server response and no additional info.
	 */
	public void onPurchaseFinish(final HiveIAPResult result, final MarketProduct marketProduct, final HiveIAPInterface.OnPurchaseListener listener) {
		this.onPurchaseFinish(result, marketProduct, null, null, listener);
	}
	
	
	/**
	 * Every purchase result reaches the listener on the main looper. When the server response asks
	 * for a dialog, the listener fires only after the user dismisses it. Otherwise it fires at
	 * once, with the product and transaction id taken from the response, or nulls when there is no
	 * response.
	 */
	public void onPurchaseFinish(final HiveIAPResult result, final MarketProduct marketProduct, final String additionalInfo, final ResponsePurchase response, final HiveIAPInterface.OnPurchaseListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				
				if (response != null && response.isShowDialog) {
					// A dialog needs an activity's window, so it is built on the game's activity.
					HiveIAPDialog dialog = new HiveIAPDialog(C2SModule.weakActivity.get(), response, new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (listener != null) {
								listener.onPurchaseListener(result, marketProduct, response.mProduct, response.mIapTransactionId, additionalInfo);
							}
						}
					});
					dialog.show();
				} else if (listener != null) {
					Product product = (response != null) ? response.mProduct : null;
					String iapTransactionId = (response != null) ? response.mIapTransactionId : null;
					listener.onPurchaseListener(result, marketProduct, product, iapTransactionId, additionalInfo);
				}
			}
		});
	}
	
	
	/**
	 * Short form used for local failures: only the product list is passed, and the other lists are
	 * null.
	 */
	public void onRestoreFinish(final HiveIAPResult result, final MarketProduct[] marketProductList, final OnRestoreListener listener) {
		this.onRestoreFinish(result, marketProductList, null, null, null, listener);
	}
	
	
	/**
	 * Posts to the main looper and drops the result silently when listener is null.
	 */
	public void onRestoreFinish(final HiveIAPResult result, final MarketProduct[] marketProductList, final Product[] productList, final String[] iapTransactionIdList, final String[] additionalInfoList, final OnRestoreListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onRestoreListener(result, marketProductList, productList, iapTransactionIdList, additionalInfoList);
				}
			}
		});
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Lifecycle
	//
	@Override
	public void resume() {
		// Runs super.resume first and clears isPause before the parked choice is sent. pause()
		// applies the same steps in reverse order.
		super.resume();
		
		logger.v("[HiveIAP] resume");
		this.isPause = false;
		
		// Back ends are resumed only after initialize has succeeded. A parked choice is likewise
		// released only in that state.
		if (this.isInitialized()) {
			for (int i = 0; i < this.markets.size(); ++i) {
				BaseMarketAPI marketAPI = this.markets.valueAt(i);
				if (marketAPI != null) {
					marketAPI.resume();
					continue;
				}
			}
			
			if (showPaymentHandler != null) {
				showPaymentHandler.sendEmptyMessage(0);
			}
		} else {
			logger.w("[HiveIAP] resume, not initialized");
		}
	}
	
	
	@Override
	public void pause() {
		logger.v("[HiveIAP] pause");
		// isPause is set before anything else, so a choice that arrives during the pause is parked
		// rather than delivered.
		this.isPause = true;
		if (this.isInitialized()) {
			for (int i = 0; i < this.markets.size(); ++i) {
				BaseMarketAPI marketAPI = this.markets.valueAt(i);
				if (marketAPI != null) {
					marketAPI.pause();
					continue;
				}
			}
		} else {
			logger.w("[HiveIAP] pause, not initialized");
		}
		super.pause();
	}
	
	@Override
	public void destroy() {
		logger.v("[HiveIAP] destroy");
		// Back ends are destroyed but stay in markets. Resetting selectedMarket and isInitialized
		// makes every API report NEED_INITIALIZE until initialize runs again.
		for (int i = 0; i < this.markets.size(); ++i) {
			BaseMarketAPI marketAPI = this.markets.valueAt(i);
			if (marketAPI != null) {
				marketAPI.destroy();
				continue;
			}
		}
		HiveIAP.selectedMarket = 0;
		this.isInitialized = false;
		super.destroy();
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Private functions
	//
	private HiveIAP(Context context) {
		logger.v("[HiveIAP] create HiveIAP: " + Constants.Version);
		// Only the application context is kept, so the long-lived singleton does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		
		// Placeholders make markets.get return a non-null back end for every known id, even before
		// initialize.
		for (MARKET_ID marketId : MARKET_ID.values()) {
			this.markets.put(marketId.getValue(), NotSupportMarket.getInstance());
		}
	}
	
	
	public static void setGooglePlayBroadcastListener(PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener) {
		googlePlayBroadcastListener = listener;
	}
	
	public static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener getGooglePlayBroadcastListener() {
		return googlePlayBroadcastListener;
	}
	
	/**
	 * Checks run in a fixed order, and the first failure is returned: listener, HiveIAP
	 * initialization, user validity, then the selected back end. The method itself never calls the
	 * listener; each caller decides how to deliver the result.
	 */
	private HiveIAPResult checkParams(String apiName, HiveIAPUser user, Object listener) {
		logger.i("[HiveIAP] checkParams: " + apiName);
		
		/**
		 * 1. check listener.
		 */
		if (listener == null) {
			logger.e("[HiveIAP] " + apiName + " listener is null");
			return new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] " + apiName + " listener is null");
		}
		
		/**
		 * 2. check initialized.
		 */
		if (!this.isInitialized()) {
			logger.e("[HiveIAP] " + apiName + " need initialize");
			return new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + apiName + " need initialize");
		}
		
		/**
		 * 3. check HiveIAPUser
		 */
		if (user == null || !user.isValid()) {
			logger.e("[HiveIAP] " + apiName + " need login");
			return new HiveIAPResult(HIVEIAP_NEED_LOGIN, "[HiveIAP] " + apiName + " need login");
		}
		
		/**
		 * 4. check selected market and it's initialize status.
		 */
		if (selectedMarket != 0) {
			// A zero selection passes, leaving each caller to handle it. A nonzero selection must
			// have a back end that finished its own initialize.
			BaseMarketAPI marketAPI = this.markets.get(selectedMarket);
			if (marketAPI == null || !marketAPI.isInitialized()) {
				logger.e("[HiveIAP] " + apiName + " need market initialize");
				return new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + apiName + " need initialize");
			}
		}
		
		return new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] success");
	}
}
