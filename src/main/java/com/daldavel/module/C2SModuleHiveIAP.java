/*
 * Bridges the game-facing module API to the HiveIAP library for shop queries, payment and charge
 * screens, purchases and restores. Each public entry point has string overloads that parse JSON
 * with gson into a C2SModuleArgument and then fall through to one full overload. That overload
 * fills in a default handler that forwards to the shared delegate, builds a HiveIAPUser from the
 * login singleton, and starts an asynchronous library call whose result is posted to the UI
 * thread. The static library instance is set by the constructor, so one module must be constructed
 * before any static call. The market id that initialize or the payment screen stores in tracking
 * later decides whether Purchase and Restore send revenue events.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.hiveiap.Badge;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPException;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBadgeListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBalanceListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnMarketListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnRestoreListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnShopInfoListener;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.hiveiap.Shop;
import com.daldavel.module.tracking.C2SRevenueInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes only static request methods plus the instance lifecycle hooks; all of them share the
 * static library handle and the inherited delegate, tracking and activity fields.
 */
public class C2SModuleHiveIAP extends C2SModule {

	/**
	 * Overwritten by every Show call with that call's effective handler, including the default
	 * delegate-forwarding one, so it always refers to the most recent Show request.
	 */
	public static C2SModuleCompletionHandler completionHandler = null;
	/**
	 * Static and null until a C2SModuleHiveIAP is constructed; every static request method
	 * dereferences it, so calling one earlier throws a NullPointerException.
	 */
	static HiveIAP libHiveIAP = null;
	public boolean asyncInitialize = false;

	/**
	 * A null or empty string becomes a null argument, which the full overload swaps for an empty
	 * one; that leads to the "type is missing" error. A gson parse failure returns
	 * InvalidJsonFormat with the exception message at once, and no handler or delegate is called.
	 */
	public static C2SModuleError Info(String jsonArg) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Info(arg, null);
	}

	/**
	 * Same parsing rules as the single-argument form, but a non-null handler receives the result
	 * instead of the delegate.
	 */
	public static C2SModuleError Info(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Info(arg, handler);
	}

	/**
	 * With no handler, the result reaches the delegate under the HiveIapInfo tag.
	 */
	public static C2SModuleError Info(final C2SModuleArgument arg) {
		return Info(arg, null);
	}

    /**
     * Dispatches on the argument's "type" value: shopInfo, badge or balance. Each branch builds a
     * user and starts one asynchronous library call. The returned error is created before any
     * result exists, so callers must wait for the handler to learn the outcome. An unrecognized
     * type is the only case where the handler runs before this method returns.
     */
    public static C2SModuleError Info(final C2SModuleArgument paramArg, final C2SModuleCompletionHandler handler) {

    	C2SModuleArgument arg = (paramArg == null) ? new C2SModuleArgument() : paramArg;
    	// The default handler tags the result with HiveIapInfo so the delegate can tell it apart
    	// from results of the other entry points.
    	C2SModuleCompletionHandler handlerForCompletion = handler == null ? new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				delegate.C2SModuleResult(C2SModuleApi.HiveIapInfo, arg, error);
	        }                                                     
        } : handler;
        
        // Each comparison puts the literal first, so a null type cannot throw and falls through to
        // the final else branch.
        String type = arg.getString("type");

        if ("shopInfo".equals(type)) {
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            // If the constructor throws HiveIAPException, the trace is printed and hiveuser stays
            // null; the request below is still sent with that null user.
            try {
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            // The location code is passed to the library unchanged; the success payload reports
            // the shop's own location code rather than this input.
            String locationCode = arg.getString("locationCode");
            arg.getString("worldName");
            arg.getString("gameLanguage");

			// Both listener branches post their work to the UI thread through the activity, so the
			// completion handler runs there whichever thread delivers the callback.
			libHiveIAP.shopInfo(hiveuser, locationCode, new OnShopInfoListener() {
				@Override
			    public void onShopInfoListener(HiveIAPResult result, final Shop shop, final int balance) {
	            	// A successful result produces a payload with the balance, the shop's badge
	            	// fields and a flattened product list.
	            	if (result.isSuccess()) {
						weakActivity.get().runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "shopInfo");
		                    	delegateArg.putData("balance", balance);
		                    	delegateArg.putData("locationCode", shop.getLocationCode());
		                    	delegateArg.putData("isBadgeExist", shop.getBadgeExist());
		                    	// Nullable strings from the shop are replaced by "" so every key
		                    	// in the payload holds a string.
		                    	delegateArg.putData("badgeImageUrl", shop.getBadgeImgUrl() == null ? "" : shop.getBadgeImgUrl());
		                    	delegateArg.putData("shopType", shop.getType() == null ? "" : shop.getType());

		    					// Products are copied in the order shop.getProductList() returns
		    					// them, so list indices match the library's order.
		    					ArrayList<C2SModuleArgument> productList = new ArrayList<C2SModuleArgument>();
		                    	for (Product productInfo : shop.getProductList()) {
		                    		C2SModuleArgument infoArg = new C2SModuleArgument();
		                    		infoArg.put("pid", productInfo.getPid());
		                    		infoArg.put("marketPid", productInfo.getMarketPid());
		                    		infoArg.put("price", productInfo.getPrice());
		                    		infoArg.put("displayPrice", productInfo.getDisplayPrice());
		                    		infoArg.put("currency", productInfo.getCurrency());
		                    		infoArg.put("title", productInfo.getTitle());
		                    		infoArg.put("description", productInfo.getDescription());
		                    		infoArg.put("badgeImageUrl", productInfo.getBadgeImgUrl() == null ? "" : productInfo.getBadgeImgUrl());
		                    		infoArg.put("productImageUrl", productInfo.getProductImgUrl() == null ? "" : productInfo.getProductImgUrl());
		                    		infoArg.put("titleLandscapeImageUrl", productInfo.getTitleLandscapeImgUrl() == null ? "" : productInfo.getTitleLandscapeImgUrl());
		                    		infoArg.put("titlePortraitImageUrl", productInfo.getTitlePortraitImgUrl() == null ? "" : productInfo.getTitlePortraitImgUrl());
		                    		infoArg.put("descLandscapeImageUrl", productInfo.getDescLandscapeImgUrl() == null ? "" : productInfo.getDescLandscapeImgUrl());
		                    		infoArg.put("descPortraitImageUrl", productInfo.getDescPortraitImgUrl() == null ? "" : productInfo.getDescPortraitImgUrl());
		                    		infoArg.put("productType", productInfo.getProductType() == null ? "" : productInfo.getProductType());
		        					infoArg.put("salesStartUTC", productInfo.getSalesStartUTC());
		        					infoArg.put("salesExpireUTC", productInfo.getSalesExpireUTC());

		        					// seriesInfo is added only when the product has one, so
		        					// consumers must treat the key as optional.
		        					Product.SeriesInfo seriesInfo = productInfo.getSeriesInfo();
		        					if (seriesInfo != null) {
		        						C2SModuleArgument seriesInfoArg = new C2SModuleArgument();
		        						seriesInfoArg.put("seriesPurchaseStatus", seriesInfo.getSeriesPurchaseStatus());
		        						seriesInfoArg.put("seriesSeq", seriesInfo.getSeriesSeq());
		        						seriesInfoArg.put("seriesTotalCount", seriesInfo.getSeriesTotalCount());
		        						infoArg.put("seriesInfo", seriesInfoArg);
		        					}
		        					productList.add(infoArg);
	                    		}
		                    	delegateArg.putData("products", productList);

		                        handlerForCompletion.onComplete(delegateArg, null);
		                    }
		                });
					} else {
						// The failure message combines the text and numeric code; for example,
						// message "timeout" with code 7 becomes "timeout(7)". The payload keeps
						// only the type so the receiver can tell which query failed.
						weakActivity.get().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "shopInfo");

		                    	// The library's result code is translated into the module's error
		                    	// enum; codes not listed in the mapping become FailOperation.
		                    	Code errorCode = getHiveIAPErrorCode(result.getResultCode());

		                        handlerForCompletion.onComplete(delegateArg, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
			                }
			            });
					}
				}
			});

        } else if ("badge".equals(type)) {
            // Uses the same user and location flow as shopInfo, but the success payload carries
            // only the badge fields, with no balance or products.
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            String locationCode = arg.getString("locationCode");
            arg.getString("worldName");
            arg.getString("gameLanguage");

			// Null badge image URL and type are reported as "" on success, as in shopInfo.
			libHiveIAP.badge(hiveuser, locationCode, new OnBadgeListener() {
				@Override
			    public void onBadgeListener(HiveIAPResult result, final Badge badge) {
	            	if (result.isSuccess()) {
						weakActivity.get().runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "badge");
		                    	delegateArg.putData("locationCode", badge.getLocationCode());
		                    	delegateArg.putData("isBadgeExist", badge.getBadgeExist());
		                    	delegateArg.putData("badgeImageUrl", badge.getBadgeImgUrl() == null ? "" : badge.getBadgeImgUrl());
		                    	delegateArg.putData("shopType", badge.getType() == null ? "" : badge.getType());

		                        handlerForCompletion.onComplete(delegateArg, null);
		                    }
		                });
					} else {
						weakActivity.get().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "badge");

		                    	Code errorCode = getHiveIAPErrorCode(result.getResultCode());

		                        handlerForCompletion.onComplete(delegateArg, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
			                }
			            });
					}
				}
			});

        } else if ("balance".equals(type)) {
            // The balance query takes only the user; location fields in the argument are not read
            // in this branch.
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
			// On success the payload holds just the type and the integer balance.
			libHiveIAP.balance(hiveuser, new OnBalanceListener() {
				@Override
			    public void onBalanceListener(HiveIAPResult result, final int balance) {
	            	if (result.isSuccess()) {
						weakActivity.get().runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "balance");
		                    	delegateArg.putData("balance", balance);

		                        handlerForCompletion.onComplete(delegateArg, null);
		                    }
		                });
					} else {
						weakActivity.get().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "balance");

		                    	Code errorCode = getHiveIAPErrorCode(result.getResultCode());

		                        handlerForCompletion.onComplete(delegateArg, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
			                }
			            });
					}
				}
			});

        } else {

            // The handler is called with a null argument, so a delegate receiving this error
            // cannot read a type from it.
            handlerForCompletion.onComplete(null, new C2SModuleError("type is missing", Code.InvalidArg));
        }

        // This default error is returned for every branch, including the unknown-type case just
        // handled.
        return new C2SModuleError();
    }

	/**
	 * Parses like Info(String): null or empty input becomes an empty argument, and a parse failure
	 * returns InvalidJsonFormat without calling any handler.
	 */
	public static C2SModuleError Show(String jsonArg) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Show(arg, null);
	}

	/**
	 * Same parsing path, with an explicit handler in place of the delegate.
	 */
	public static C2SModuleError Show(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Show(arg, handler);
	}

	/**
	 * With no handler, the result reaches the delegate under the HiveIapShow tag.
	 */
	public static C2SModuleError Show(final C2SModuleArgument arg) {
		return Show(arg, null);
	}

    /**
     * Opens one of two library screens chosen by "type", either payment or charge. Both parameters
     * are reassigned below, so a final copy of the handler is needed for capture by the anonymous
     * classes. The return value is always the default error; results arrive only through the
     * handler.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.HiveIapShow, arg, error);
                }                                                     
            };
        }

        // The handler is published to the static field before the type is checked, so even an
        // invalid-type call replaces the previous one.
        completionHandler = handler;
        // handler is reassigned above, so it is not effectively final; this final copy is what the
        // inner classes capture.
        final C2SModuleCompletionHandler handlerForCompletion = handler;
        String type = arg.getString("type");

        if ("payment".equals(type)) {

			// On success, the first reported market id is stored in tracking; Purchase and Restore
			// compare against it to decide on revenue events.
			libHiveIAP.showPayment(new OnMarketListener() {
				@Override
				public void onMarketListener(HiveIAPResult result, final int... marketId) {
	            	if (result.isSuccess()) {
						weakActivity.get().runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "payment");
		                    	// Tracking is optional; without it the market id is dropped and
		                    	// only the handler is notified.
		                    	if (tracking != null) {
		                    		tracking.setCurrentMarket(marketId[0]);
		                    	}
		                        handlerForCompletion.onComplete(delegateArg, null);
		                    }
		                });
					} else {
						// Failure reports the payment type with a mapped error code and the
						// "message(code)" text.
						weakActivity.get().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
		                    	C2SModuleArgument delegateArg = new C2SModuleArgument();
		                    	delegateArg.putData("type", "payment");

		                    	Code errorCode = getHiveIAPErrorCode(result.getResultCode());

		                        handlerForCompletion.onComplete(delegateArg, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
			                }
			            });
					}
				}
			});

        } else if ("charge".equals(type)) {
            // The user is built the same way as in Info, and a constructor failure leaves it null.
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            // hiveuser is assigned inside the try, so it is not effectively final; this final copy
            // lets the Runnable below capture it.
            final HiveIAPUser user = hiveuser;
			// showCharge is started from the UI thread, and its listener posts to the UI thread
			// again before completing the request.
			weakActivity.get().runOnUiThread(new Runnable() {
                @Override
				public void run() {
					libHiveIAP.showCharge(user, new OnBalanceListener() {
						@Override
						public void onBalanceListener(HiveIAPResult result, final int balance){
							// On success the payload reports the balance that the library passes
							// back after the charge screen.
							if (result.isSuccess()) {
								weakActivity.get().runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                	C2SModuleArgument delegateArg = new C2SModuleArgument();
	                                	delegateArg.putData("type", "charge");
	                                	delegateArg.putData("balance", balance);
	                                    handlerForCompletion.onComplete(delegateArg, null);
	                                }
	                            });
							} else {
								weakActivity.get().runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                	C2SModuleArgument delegateArg = new C2SModuleArgument();
	                                	delegateArg.putData("type", "charge");

	                                	Code errorCode = getHiveIAPErrorCode(result.getResultCode());

	                                    handlerForCompletion.onComplete(delegateArg, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
	                                }
	                            });
							}
						}
					});
				}
			});

        } else {
            // As in Info, a missing or unknown type calls the handler at once with a null argument
            // and InvalidArg.
            handlerForCompletion.onComplete(null, new C2SModuleError("type is missing", Code.InvalidArg));
        }

        return new C2SModuleError();
    }

	/**
	 * Parses like the other string overloads; a parse failure returns before the login check in
	 * the full overload runs.
	 */
	public static C2SModuleError Purchase(String jsonArg) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Purchase(arg, null);
	}

	/**
	 * Same parsing, with results going to the given handler.
	 */
	public static C2SModuleError Purchase(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Purchase(arg, handler);
	}

	/**
	 * With no handler, the result reaches the delegate under the HiveIapPurchase tag.
	 */
	public static C2SModuleError Purchase(final C2SModuleArgument arg) {
		return Purchase(arg, null);
	}

	/**
	 * Requires a logged-in session: when social.vid is null, NeedLogin is returned at once and no
	 * handler or delegate is called. Otherwise it starts the purchase and returns the default
	 * error, and the outcome arrives later through the handler.
	 */
	public static C2SModuleError Purchase(final C2SModuleArgument paramArg, final C2SModuleCompletionHandler handler) {
		C2SModuleError error;

		if(social.vid == null){
			error = new C2SModuleError("login first", Code.NeedLogin);
		}else{

			// final is needed here because both the argument and the handler are captured by the
			// listener and Runnable classes below.
			final C2SModuleArgument arg = (paramArg == null) ? new C2SModuleArgument() : paramArg;

			final C2SModuleCompletionHandler handlerForCompletion = handler == null ? new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.HiveIapPurchase, arg, error);
				}
			} : handler;

			C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
			HiveIAPUser hiveuser = null;
			try {
				// A HiveIAPException leaves hiveuser null, and the purchase is still sent with it.
				hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
			} catch (HiveIAPException e) {
				e.printStackTrace();
			}

			// pid and additionalInfo are read from the argument as given and passed to the library
			// without checks here.
			String pid = arg.getString("pid");
			String additionalInfo = arg.getString("additionalInfo");

			// The listener's additionalInfo parameter shadows the local variable above, so the
			// value echoed in the result is the one the library returns.
			libHiveIAP.purchase(hiveuser, pid, additionalInfo, new HiveIAPInterface.OnPurchaseListener() {
				@Override
				public void onPurchaseListener(HiveIAPResult result, final MarketProduct marketProduct, final Product product, final String iapTransactionId, final String additionalInfo) {
					if (result.isSuccess()) {
						weakActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Keys are added only when their source is present. With a null
								// product and a null transaction id, the handler gets an empty
								// argument and a null error.
								C2SModuleArgument gameProductArg = new C2SModuleArgument();
								// Created only when a product or market product exists, tracking
								// and its library are present, and the current market is one of
								// the two allowed constants. Its gamePid comes from product, and
								// every other field is filled after the handler runs.
								C2SRevenueInfo itemInfo = null;

								// revenue events are only sent for markets 2 and 4
								if ((product != null || marketProduct != null) && tracking != null && tracking.libTracking != null && ((tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) || (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE))) {
									itemInfo = new C2SRevenueInfo();
								}

								if (product != null) {
									if (itemInfo != null) {
										itemInfo.gamePid = product.getPid();
									}

									C2SModuleArgument infoArg = new C2SModuleArgument();
									infoArg.put("pid", product.getPid());
									infoArg.put("marketPid", product.getMarketPid());
									infoArg.put("price", product.getPrice());
									infoArg.put("displayPrice", product.getDisplayPrice());
									infoArg.put("currency", product.getCurrency());
									infoArg.put("title", product.getTitle());
									infoArg.put("description", product.getDescription());
									infoArg.put("badgeImageUrl", product.getBadgeImgUrl() == null ? "" : product.getBadgeImgUrl());
									infoArg.put("productImageUrl", product.getProductImgUrl() == null ? "" : product.getProductImgUrl());
									infoArg.put("titleLandscapeImageUrl", product.getTitleLandscapeImgUrl() == null ? "" : product.getTitleLandscapeImgUrl());
									infoArg.put("titlePortraitImageUrl", product.getTitlePortraitImgUrl() == null ? "" : product.getTitlePortraitImgUrl());
									infoArg.put("descLandscapeImageUrl", product.getDescLandscapeImgUrl() == null ? "" : product.getDescLandscapeImgUrl());
									infoArg.put("descPortraitImageUrl", product.getDescPortraitImgUrl() == null ? "" : product.getDescPortraitImgUrl());
									// TextUtils.isEmpty maps both null and "" to "", which gives
									// the same output as the null checks used for the other
									// fields.
									infoArg.put("productType", TextUtils.isEmpty(product.getProductType()) ? "" : product.getProductType());
									infoArg.put("salesStartUTC", product.getSalesStartUTC());
									infoArg.put("salesExpireUTC", product.getSalesExpireUTC());

									Product.SeriesInfo seriesInfo = product.getSeriesInfo();
									if (seriesInfo != null) {
										C2SModuleArgument seriesInfoArg = new C2SModuleArgument();
										seriesInfoArg.put("seriesPurchaseStatus", seriesInfo.getSeriesPurchaseStatus());
										seriesInfoArg.put("seriesSeq", seriesInfo.getSeriesSeq());
										seriesInfoArg.put("seriesTotalCount", seriesInfo.getSeriesTotalCount());
										infoArg.put("seriesInfo", seriesInfoArg);
									}

									// A null or empty additionalInfo is reported as "" so the key
									// is always a string.
									if (TextUtils.isEmpty(additionalInfo)) {
										infoArg.put("additionalInfo", "");
									} else {
										infoArg.put("additionalInfo", additionalInfo);
									}

									gameProductArg.put("gameProduct", infoArg);
								}

								if (iapTransactionId != null) {
									gameProductArg.put("gameTransactionId", iapTransactionId);
								}

								// The game is notified before any revenue work, so a receipt that
								// is missing or fails to parse never delays or blocks the purchase
								// result.
								handlerForCompletion.onComplete(gameProductArg, null);

								// The market product is checked again because itemInfo may exist
								// with only product set; in that case nothing is sent.
								if (marketProduct != null && tracking != null && tracking.libTracking != null && ((tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) || (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE))) {
									if (itemInfo != null) {
										itemInfo.currency = marketProduct.getMarketCurrency();
										itemInfo.title = marketProduct.getMarketTitle();
										itemInfo.description = marketProduct.getMarketDescription();
										// The market price is converted with Double.toString, so
										// 1.99 becomes "1.99" and 1000 becomes "1000.0".
										itemInfo.price = Double.toString(marketProduct.getMarketPrice());
										itemInfo.itemCount = 1;
										String refId = null;
										String receiptData = marketProduct.getReceipt();

										// For the Play store constant, orderId is used unless it
										// is absent or JSON null, and then purchaseToken is used.
										// For example, {"orderId":"A","purchaseToken":"T"} gives
										// "A" and {"purchaseToken":"T"} gives "T". If neither key
										// is present, getString throws, the exception is printed,
										// and refId stays null.
										if (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) {
											try {
												if (!TextUtils.isEmpty(receiptData)) {
													JSONObject jsonObj = new JSONObject(receiptData);
													
													if (jsonObj.isNull("orderId")) {
														refId = jsonObj.getString("purchaseToken");
													} else {
														refId = jsonObj.getString("orderId");
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else if (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE) {
											try {
												if (!TextUtils.isEmpty(receiptData)) {
													JSONObject jsonObj = new JSONObject(receiptData);
													refId = jsonObj.getString("txid");
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// The event is sent even when refId is null, for example
										// when the receipt string is empty.
										itemInfo.refId = refId;
										tracking.libTracking.SendRevenueEvent(itemInfo);
									}
								}
							}
						});
					} else {
						// Failures pass a null argument, so the receiver gets only the mapped
						// error code and the "message(code)" text.
						weakActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								Code errorCode = getHiveIAPErrorCode(result.getResultCode());
								handlerForCompletion.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
							}
						});
					}
				}
			});
			error = new C2SModuleError();
		}
		return error;
	}

	/**
	 * Parses like the other string overloads and returns InvalidJsonFormat on a parse failure.
	 */
	public static C2SModuleError Restore(String jsonArg) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Restore(arg, null);
	}

	/**
	 * Same parsing, with results going to the given handler.
	 */
	public static C2SModuleError Restore(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		if (jsonArg == null || jsonArg.isEmpty()) {
			arg = null;
		} else {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		return Restore(arg, handler);
	}

	/**
	 * With no handler, the result reaches the delegate under the HiveIapRestore tag.
	 */
	public static C2SModuleError Restore(final C2SModuleArgument arg) {
		return Restore(arg, null);
	}

    /**
     * Unlike Purchase, this method does no login check before building the user and calling
     * restore. It always returns the default error; the restored items or the failure arrive later
     * through the handler.
     */
    public static C2SModuleError Restore(C2SModuleArgument paramArg, C2SModuleCompletionHandler handler) {

        C2SModuleArgument arg = (paramArg == null) ? new C2SModuleArgument() : paramArg;
        C2SModuleCompletionHandler handlerForCompletion = handler == null ? new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				delegate.C2SModuleResult(C2SModuleApi.HiveIapRestore, arg, error);
			}
        } : handler;
        
        C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
        HiveIAPUser hiveuser = null;
        try {
            hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
        } catch (HiveIAPException e) {
            e.printStackTrace();
        }
        
		// The listener receives parallel arrays; products, transaction ids and additional info are
		// read by index in the success branch.
		libHiveIAP.restore(hiveuser, new OnRestoreListener() {
			@Override
            public void onRestoreListener(HiveIAPResult result, final MarketProduct[] marketProductList, final Product[] productList, final String[] iapTransactionIdList, final String[] additionalInfoList) {
            	if (result.isSuccess()) {
					weakActivity.get().runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
							// A successful result can still carry HIVEIAP_RESTORE_NOT_OWNED; it is
							// reported as a RestoreNotOwnedItem error with a null argument instead
							// of an empty product list.
							if (result.getResultCode() == HiveIAP.HIVEIAP_RESTORE_NOT_OWNED) {
								// There is no item to restore.
								handlerForCompletion.onComplete(null, new C2SModuleError("There is no item to restore.", C2SModuleError.Code.RestoreNotOwnedItem));
							} else {
		                    	C2SModuleArgument gameProductArg = new C2SModuleArgument();
								// A null productList omits the gameProducts key entirely, while an
								// empty array gives an empty list.
								if(productList != null){
									ArrayList<C2SModuleArgument> productListArr = new ArrayList<C2SModuleArgument>();
									for (int i=0; i < productList.length; ++i) {
										C2SModuleArgument infoArg = new C2SModuleArgument();
										Product product = productList[i];

										// additionalInfo is matched to the product by index. A
										// null or shorter info array throws inside the try and
										// falls back to ""; for example, with three products and
										// two infos, the third product gets "".
										String additionalInfo = "";
										try {
											additionalInfo = additionalInfoList[i];
											if (TextUtils.isEmpty(additionalInfo)) {
												additionalInfo = "";
											}
										} catch (Exception e) {
											additionalInfo = "";
										}

										infoArg.put("pid", product.getPid());
										infoArg.put("marketPid", product.getMarketPid());
										infoArg.put("price", product.getPrice());
										infoArg.put("displayPrice", product.getDisplayPrice());
										infoArg.put("currency", product.getCurrency());
										infoArg.put("title", product.getTitle());
										infoArg.put("description", product.getDescription());
										infoArg.put("badgeImageUrl", product.getBadgeImgUrl() == null ? "" : product.getBadgeImgUrl());
										infoArg.put("productImageUrl", product.getProductImgUrl() == null ? "" : product.getProductImgUrl());
										infoArg.put("titleLandscapeImageUrl", product.getTitleLandscapeImgUrl() == null ? "" : product.getTitleLandscapeImgUrl());
										infoArg.put("titlePortraitImageUrl", product.getTitlePortraitImgUrl() == null ? "" : product.getTitlePortraitImgUrl());
										infoArg.put("descLandscapeImageUrl", product.getDescLandscapeImgUrl() == null ? "" : product.getDescLandscapeImgUrl());
										infoArg.put("descPortraitImageUrl", product.getDescPortraitImgUrl() == null ? "" : product.getDescPortraitImgUrl());
										infoArg.put("productType", TextUtils.isEmpty(product.getProductType()) ? "" : product.getProductType());
										infoArg.put("salesStartUTC", product.getSalesStartUTC());
										infoArg.put("salesExpireUTC", product.getSalesExpireUTC());

										Product.SeriesInfo seriesInfo = product.getSeriesInfo();
										if (seriesInfo != null) {
											C2SModuleArgument seriesInfoArg = new C2SModuleArgument();
											seriesInfoArg.put("seriesPurchaseStatus", seriesInfo.getSeriesPurchaseStatus());
											seriesInfoArg.put("seriesSeq", seriesInfo.getSeriesSeq());
											seriesInfoArg.put("seriesTotalCount", seriesInfo.getSeriesTotalCount());
											infoArg.put("seriesInfo", seriesInfoArg);
										}

										infoArg.put("additionalInfo", additionalInfo);
										productListArr.add(infoArg);
									}
									// List order follows the library's productList order, so
									// gameProducts[i] corresponds to productList[i].
									gameProductArg.put("gameProducts", productListArr);
								}
                                
								// Transaction ids are copied in array order, with no check that
								// their count matches the product list.
								if(iapTransactionIdList != null){
									ArrayList<String> iapTransactionIdListArr = new ArrayList<String>();
                                    for (int i=0; i < iapTransactionIdList.length; ++i) {
                                    	String iapTransactionId = iapTransactionIdList[i];
                                    	iapTransactionIdListArr.add(iapTransactionId);
                                    }
                                    gameProductArg.put("gameTransactionIds", iapTransactionIdListArr);
								}
								
								handlerForCompletion.onComplete(gameProductArg, null);
							}

							// This block runs after both the not-owned branch and the normal
							// branch, so the handler is always notified before any revenue event
							// is sent.
							if (tracking != null && tracking.libTracking != null && ((tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) || (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE))) {
								if(productList != null && productList.length > 0 && marketProductList != null && marketProductList.length > 0) {
									// Products and market products are paired by index, so their
									// lengths must match. For example, two of each send two
									// events, while two products with one market product send none
									// and only log an error.
									if (productList.length == marketProductList.length) {
										for (int i=0; i < productList.length; ++i) {					
											Product product = productList[i];
											MarketProduct marketProduct = marketProductList[i];

											C2SRevenueInfo itemInfo = new C2SRevenueInfo();
											itemInfo.gamePid = product.getPid();
											itemInfo.currency = marketProduct.getMarketCurrency();
											itemInfo.title = marketProduct.getMarketTitle();
											itemInfo.description = marketProduct.getMarketDescription();
											itemInfo.price = Double.toString(marketProduct.getMarketPrice());
											itemInfo.itemCount = 1;

											String refId = null;
											String receiptData = marketProduct.getReceipt();

											// The receipt handling here follows the same rules as
											// in Purchase: orderId, falling back to purchaseToken
											// for the Play store constant, or txid for the local
											// store constant, with refId left null on a parse
											// failure.
											if (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) {
												try {
													if (!TextUtils.isEmpty(receiptData)) {
														JSONObject jsonObj = new JSONObject(receiptData);
														
														if (jsonObj.isNull("orderId")) {
															refId = jsonObj.getString("purchaseToken");
														} else {
															refId = jsonObj.getString("orderId");
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											} else if (tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE) {
												try {
													if (!TextUtils.isEmpty(receiptData)) {
														JSONObject jsonObj = new JSONObject(receiptData);
														refId = jsonObj.getString("txid");
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											itemInfo.refId = refId;
											tracking.libTracking.SendRevenueEvent(itemInfo);
										}
									} else {
										// A length mismatch only logs; the game has already
										// received its restore result.
										Log.e("C2SModule", "Product's size doesn't match marketProduct's size.");
									}
								} else {
									Log.e("C2SModule", "Products or marketProducts is null.");
								}
							}
	                    }
	                });
				} else {
					weakActivity.get().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	Code errorCode = getHiveIAPErrorCode(result.getResultCode());
		                	handlerForCompletion.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", errorCode));
		                }
		            });
				}
			}
		});

        return new C2SModuleError();
    }
    
	/**
	 * Needs weakActivity to hold an activity before construction. Because the library handle is
	 * static, each new module replaces the instance that all static methods use.
	 */
	public C2SModuleHiveIAP() {
		libHiveIAP = HiveIAP.getInstance(weakActivity.get());
	}

	/**
	 * Sends the result straight to the delegate under HiveIapInitialize rather than to a handler,
	 * and returns the default error before the library answers. The showLog flag is applied
	 * globally before initialization starts.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		boolean showLog = arg.getBoolean("showLog");
		HiveIAP.setLogged(showLog);

		libHiveIAP.initialize(new OnMarketListener() {
			@Override
			public void onMarketListener(HiveIAPResult result, final int... marketId) {
				if (result.isSuccess()) {
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Market ids are boxed into a list so they can be stored in the
							// argument under marketIds.
							ArrayList<Integer> marketIds = new ArrayList<Integer>();

							for (int i = 0; i < marketId.length; i++) {
								marketIds.add(marketId[i]);
							}

							// Tracking's market is set only when exactly one id comes back; with
							// several, it stays unchanged here, and Show's payment branch is the
							// other place that sets it.
							if (tracking != null && marketId.length == 1) {
								tracking.setCurrentMarket(marketId[0]);
							}

							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("marketIds", marketIds);

							delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, delegateArg, null);
						}
					});
				} else {
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Every initialization failure is reported as FailInitialization
							// rather than through getHiveIAPErrorCode, with the usual
							// "message(code)" text.
							delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", Code.FailInitialization));
						}
					});
				}
			}
		});
		return new C2SModuleError();
	}

	// Maps HiveIAP result codes to module error codes
	static Code getHiveIAPErrorCode(int code) {
		// Assigned in every switch branch, including default, so the method always returns a
		// non-null code.
		Code errorCode;

		switch (code) {
			case HiveIAP.HIVEIAP_UNKNOWN_ERROR:
				errorCode = C2SModuleError.Code.Unknown;
				break;
			case HiveIAP.HIVEIAP_NEED_INITIALIZE:
				errorCode = C2SModuleError.Code.NeedInitialize;
				break;
			case HiveIAP.HIVEIAP_PURCHASE_TRANSACTION_ERROR:
				errorCode = C2SModuleError.Code.PurchaseTransactionError;
				break;
			case HiveIAP.HIVEIAP_PURCHASE_STATE_UNAVAILABLE:
				errorCode = C2SModuleError.Code.PurchaseStateUnavilable;
				break;
			case HiveIAP.HIVEIAP_RESPONSE_FAIL:
				errorCode = C2SModuleError.Code.ServerResponseFail;
				break;
			// Two library codes fall through to the same NetworkError value.
			case HiveIAP.HIVEIAP_BAD_RESPONSE:
			case HiveIAP.HIVEIAP_NETWORK_NOT_AVAILABLE:
				errorCode = C2SModuleError.Code.NetworkError;
				break;
			case HiveIAP.HIVEIAP_USER_CANCELED:
				errorCode = C2SModuleError.Code.CancelOperation;
				break;
			case HiveIAP.HIVEIAP_NOT_SUPPORTED:
				errorCode = C2SModuleError.Code.NotSupported;
				break;
			case HiveIAP.HIVEIAP_NEED_RESTORE:
				errorCode = C2SModuleError.Code.NeedRestore;
				break;
			case HiveIAP.HIVEIAP_NEED_LOGIN:
				errorCode = C2SModuleError.Code.NeedLogin;
				break;
			case HiveIAP.HIVEIAP_INVALID_JSON_FORMAT:
				errorCode = C2SModuleError.Code.InvalidJsonFormat;
				break;
			case HiveIAP.HIVEIAP_INVALID_ARGUMENT:
				errorCode = C2SModuleError.Code.InvalidArg;
				break;
			case HiveIAP.HIVEIAP_RESULT_FAIL:
				errorCode = C2SModuleError.Code.FailOperation;
				break;
			// Also reachable from failed results; Restore handles this code separately when it
			// arrives with a successful result.
			case HiveIAP.HIVEIAP_RESTORE_NOT_OWNED:
				errorCode = C2SModuleError.Code.RestoreNotOwnedItem;
				break;
			// Any code not listed, including new library codes, becomes FailOperation, the same as
			// HIVEIAP_RESULT_FAIL.
			default:
				errorCode = C2SModuleError.Code.FailOperation;
				break;
		}

		return errorCode;
	}
	
	/**
	 * The null check lets lifecycle callbacks arrive before any module has been constructed
	 * without throwing.
	 */
	@Override
	public void onResumeInternal() {
		if (libHiveIAP != null) {
			libHiveIAP.resume();
		}
	}
	
	/**
	 * Pausing is forwarded under the same null guard as resume.
	 */
	@Override
	public void onPauseInternal() {
		if (libHiveIAP != null) {
			libHiveIAP.pause();
		}
	}

	/**
	 * destroy is called on the shared static instance, but the field is not cleared, so the static
	 * methods keep referring to the destroyed object.
	 */
	@Override
	public void onDestroyInternal() {
		if (libHiveIAP != null) {			
			libHiveIAP.destroy();
		}
	}
	
	/**
	 * These remaining lifecycle hooks are intentionally empty; only resume, pause and destroy are
	 * forwarded to the library.
	 */
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent intent) {}
	
	@Override
	public void onStartInternal() {}

	@Override
	public void onStopInternal() {}
    
	@Override
	public void onNewIntentInternal(Intent intent) {}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}
	@Override
	public void onRestartInternal() {}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {}	
}
