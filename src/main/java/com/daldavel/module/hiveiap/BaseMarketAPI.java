/*
 * Abstract base for the market-specific IAP implementations, which fill in the abstract operations
 * and may delegate shop and badge lookups to internalShopInfo and internalBadge. Those two helpers
 * build a JSON request body, send it through HiveIAPNetwork.requestNetworkTask, and hand the
 * outcome to the caller's listener on the main thread through a Handler. A successful shop lookup
 * is cached in shopHashMap, which getShop and getProductInfo then read. Within this class only
 * destroy writes isInitialized, setting it back to false.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAPInterface.OnBadgeListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBalanceListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnMarketListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnPurchaseListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnRestoreListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnShopInfoListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.OnRequestNetworkTaskListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.Response;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseShop;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseShopBadge;
import com.daldavel.module.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMarketAPI {

	protected Context context;
	protected Market market;
	
	/**
	 * Cache of shops filled by internalShopInfo; a later response for the same key replaces the
	 * earlier shop.
	 */
	protected HashMap<String, Shop> shopHashMap = new HashMap<String, Shop>();
	protected boolean isInitialized = false;

	public abstract void initialize(final OnMarketListener listener);
	
	public abstract void showPayment(final OnMarketListener listener);
	
	public abstract void showCharge(HiveIAPUser user, final OnBalanceListener listener);
	
	public abstract void balance(HiveIAPUser user, final OnBalanceListener listener);
	
	public abstract void shopInfo(HiveIAPUser user, final String locationCode, final OnShopInfoListener listener);
	
	public abstract void purchase(HiveIAPUser user, final String productId, final String gamePid, final OnPurchaseListener listener);
	
	public abstract void restore(HiveIAPUser user, final OnRestoreListener listener);
	
	public abstract void badge(HiveIAPUser user, final String locationCode, final OnBadgeListener listener);
	
	/**
	 * Empty by default so subclasses override only the lifecycle hooks they need.
	 */
	public void resume() {
		
	}
	
	public void pause() {
		
	}
	
	public void destroy() {
		isInitialized = false;
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Returns the field itself, so changes made through the returned map change the cache.
	 */
	public HashMap<String, Shop> getShop() {
		return shopHashMap;
	}
	
	public Shop getShop(String locationCode) {
		
		// Null or empty codes return null without looking in the map.
		if (TextUtils.isEmpty(locationCode)) {
			return null;
		}
		
		// Keys are stored upper-cased, so the code is upper-cased the same way for the lookup.
		return shopHashMap.get(locationCode.toUpperCase(Locale.US));
	}
	
	/**
	 * Searches every cached shop's product array and returns the first product whose pid equals
	 * gamePid, or null if none does. HashMap iteration order is unspecified, so if two shops hold
	 * the same pid, which shop's product comes back is not fixed.
	 */
	public Product getProductInfo(String gamePid) {
		
		Iterator<Shop> it = shopHashMap.values().iterator();
		Shop shop = null;
		Product productInfo = null;

		while(it.hasNext()) {
			shop = it.next();
			
			// Shops that are null or have no product list are skipped rather than failing the
			// search.
			if (shop == null || shop.getProductList() == null) {
				continue;
			}
			
			for (int i = 0, length = shop.getProductList().length; i < length; ++i) {
				
				productInfo = shop.getProductList()[i];
				
				if (productInfo == null) {
					continue;
				}

				// TextUtils.equals treats two nulls as equal, so a null gamePid matches a product
				// whose pid is null.
				if (TextUtils.equals(productInfo.getPid(), gamePid)) {
					return productInfo;
				}
			}
        }
		
		return null;
	}
	
	/**
	 * Sends {location_code, market_product_list} as a REQUEST_SHOP call; on success the shop is
	 * cached and a balance query runs before the listener fires with the shop and that balance.
	 * Every failure path reports a null shop and a balance of 0.
	 */
	protected void internalShopInfo(final Logger logger, final String subLogTag, final MarketProduct baseStoreProducts[],
			final HiveIAPUser user, final String locationCode, final OnShopInfoListener listener) {
		
		logger.v("[HiveIAP] internal "+ subLogTag +" shopInfo");
		
		// Bound to the main looper so every listener call below runs on the main thread, whatever
		// thread the network callback uses.
		final Handler handler = new Handler(Looper.getMainLooper());
        JSONObject jsonShopInfoData = new JSONObject();
        JSONArray jsonMarketProductList = new JSONArray();
        
		try {
			// If any product fails to convert, the whole request is abandoned and nothing is sent.
			for (MarketProduct storeProduct : baseStoreProducts) {
		        jsonMarketProductList.put(storeProduct.toJSONObject());
			}
			
            jsonShopInfoData.put("location_code", locationCode);
            jsonShopInfoData.put("market_product_list", jsonMarketProductList);
            
		} catch (JSONException e) {
			logger.w("[HiveIAP] "+ subLogTag +" shopInfo Error : "+e.toString());
			// Even this failure, found before any request is sent, is posted rather than called
			// directly, so the listener always runs on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onShopInfoListener(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_JSON_FORMAT,
							"[HiveIAP] "+ subLogTag +" shopInfo Error : " + e.toString()), null, 0);
				}
			});
			
			return;
		}
		
		HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_SHOP, user, jsonShopInfoData, new OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(
					Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd,
					final Response response) {
				
				logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + response);
				
				if (response == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onShopInfoListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
									"[HiveIAP] "+ subLogTag +" shopInfo response error"), null, 0);
						}
					});
					return;
				}
				
				if (response.isSuccess()) {
					
					if (response instanceof ResponseShop) {
						final ResponseShop responseShop = (ResponseShop)response;
						
						logger.d("[HiveIAP] "+ subLogTag +" ShopInfo REQUEST_SHOP was successful. " + responseShop.mResult);
		        		
						// The key is the server's location code upper-cased; if the server sent
						// none, the requested locationCode is used exactly as passed.
						shopHashMap.put(TextUtils.isEmpty(responseShop.mShop.getLocationCode()) ? locationCode : responseShop.mShop.getLocationCode().toUpperCase(Locale.US), responseShop.mShop);
						
						// The listener fires only after the balance call answers; it receives the
						// shop request's result and the balance value, while the balance call's
						// own result is not passed on.
						HiveIAP.getInstance(context).balance(user, new HiveIAPInterface.OnBalanceListener() {
							@Override
							public void onBalanceListener(final HiveIAPResult result, final int balance) {
								// deliver the result on the main thread
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onShopInfoListener(responseShop.mResult, responseShop.mShop, balance);
									}
								});
							}
						});
						
						return;
					} else {
						logger.w("[HiveIAP] "+ subLogTag +" REQUEST_SHOP ResponseShop instance error");
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onShopInfoListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
										"[HiveIAP] "+ subLogTag +" ResponseShop instance error"), null, 0);
							}
						});
					}
				} else {
					// A failed server response is passed through unchanged, so the caller sees the
					// server's own result code.
					logger.w("[HiveIAP] "+ subLogTag +" REQUEST_SHOP error: " + response.mResult);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onShopInfoListener(response.mResult, null, 0);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Same request-and-callback pattern as internalShopInfo but for REQUEST_SHOP_BADGE with a body
	 * of only {location_code}; the badge is handed to the listener and nothing is cached.
	 */
	protected void internalBadge(final Logger logger, final String subLogTag, final HiveIAPUser user, final String locationCode, final OnBadgeListener listener) {
		
		logger.v("[HiveIAP] internal " + subLogTag + " badge - locationCode: " + locationCode);
		
		final Handler handler = new Handler(Looper.getMainLooper());
        JSONObject jsonBadgeData = new JSONObject();
        
		try {
			jsonBadgeData.put("location_code", locationCode);
		} catch (JSONException e) {
			logger.w("[HiveIAP] "+ subLogTag +" badge Error : "+e.toString());
			// Unlike every other path in these helpers, this failure calls the listener directly
			// on the calling thread instead of posting it to the main thread.
			listener.onBadgeListener(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, 
							"[HiveIAP] "+ subLogTag +" badge Error : " + e.toString()), null);
			
			return;
		}
		
		HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_SHOP_BADGE, user, jsonBadgeData, new OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(
					Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd,
					final Response response) {
				
				logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + response);
				
				if (response == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onBadgeListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
									"[HiveIAP] "+ subLogTag +" badge response error"), null);
						}
					});
					return;
				}
				
				if (response.isSuccess()) {
					
					// A success must also arrive as the badge-specific response type; any other
					// type is reported as a bad response with a null badge.
					if (response instanceof ResponseShopBadge) {
						final ResponseShopBadge responseShopBadge = (ResponseShopBadge)response;
						
						logger.d("[HiveIAP] "+ subLogTag +"badge REQUEST_SHOP_BADGE was successful. " + responseShopBadge.mResult);
		        		
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The server's result object is passed on as received, together
								// with the parsed badge.
								listener.onBadgeListener(responseShopBadge.mResult, responseShopBadge.mBadge);
							}
						});
						
						return;
					} else {
						logger.w("[HiveIAP] "+ subLogTag +" REQUEST_SHOP_BADGE ResponseShopBadge instance error");
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onBadgeListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
										"[HiveIAP] "+ subLogTag +" ResponseShopBadge instance error"), null);
							}
						});
					}
				} else {
					logger.w("[HiveIAP] "+ subLogTag +" REQUEST_SHOP_BADGE error: " + response.mResult);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onBadgeListener(response.mResult, null);
						}
					});
				}
			}
		});
	}
}
