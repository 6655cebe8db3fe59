/*
 * Builds JSON request bodies for an in-app purchase gateway, posts them over HTTP or HTTPS, and
 * turns each reply into a Response subclass. basePostBody fills in the common app, device and user
 * fields. internalRequestNetwork sends that body through post and picks the Response subclass that
 * matches the API. synchronizedRequestNetworkTask runs this on the calling thread, while
 * requestNetworkTask runs it on a new thread and hands the result to the listener on the main
 * looper. For market requests, checkGoogleService first probes the billing service, and its answer
 * is added to the body before the post.
 */
package com.daldavel.module.hiveiap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiveIAPNetwork {

	static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Shared target URL read by internalRequestNetwork on every request; it starts at the live
	 * address and only setStaging replaces it, so a change affects requests posted afterwards.
	 */
	protected static String GATEWAY_TARGET_SERVER = "https://iap.gateway.example/api/call";
	/**
	 * Maps the server state to one of three gateway URLs; LIVE_SERVER and any state not listed
	 * fall to the default branch and restore the starting URL.
	 */
	protected static void setStaging(ModuleManager.SERVER_STATE id) {
		switch (id) {
		case STAGING_SERVER:
			GATEWAY_TARGET_SERVER = "http://test-iap.gateway.example/api/call";
			break;
			
		case SANDBOX_SERVER:
			GATEWAY_TARGET_SERVER = "https://sandbox-iap.gateway.example/api/call";
			break;

		case LIVE_SERVER:
		default:
			GATEWAY_TARGET_SERVER = "https://iap.gateway.example/api/call";
			break;
		}
	}

	/**
	 * Base reply holding a result code and, on the string path, the raw text and parsed JSON;
	 * subclasses read more fields from mJson only after this constructor reports success.
	 */
	public static class Response {
		public HiveIAPResult mResult;
		/**
		 * Stays null when the text is empty or fails to parse, which is why subclasses touch it
		 * only on success.
		 */
		public JSONObject mJson;
		public String mOriginalJson;

		// popup data 
		public boolean isShowDialog = false;
		public String title;
		public String message;
		public String email;
		public String mdn;
		public String button;
		
		/**
		 * Failure path: a null result becomes -1008 with a fixed message, so mResult is never null
		 * after construction.
		 */
		public Response(HiveIAPResult iapCommonResult) { //fail or timeout
			if (iapCommonResult == null) {
				mResult = new HiveIAPResult(-1008, "bad response content");
			} else {
				mResult = iapCommonResult;
			}
		}
		
		public Response(String originalJson) {
			mOriginalJson = originalJson;

			try {
				// Null or empty text gives -1008 without any parsing.
				if (TextUtils.isEmpty(mOriginalJson)) {
					mResult = new HiveIAPResult(-1008, "request network failed");
					
				} else {
					mJson = new JSONObject(mOriginalJson);

					// 1. parse common data
					int result = mJson.getInt("result");
					// Server codes are remapped: 0 stays 0, 1000008 becomes -1010, and any other
					// value, such as 500, becomes -1009. A missing or non-integer "result" makes
					// getInt throw, which the outer catch turns into -1008.
					switch (result) {
					case 0:
						result = 0;
						break;

					case 1000008:
						result = -1010;
						break;

					default:
						result = -1009;
						break;
					}
					// optString yields "" when result_msg is absent, so a missing message does not
					// fail the parse.
					mResult = new HiveIAPResult(result, mJson.optString("result_msg"));
					

					// 2. parse common popup data
					try {
						// The mere presence of this object turns the dialog on; each missing field
						// inside it becomes "" rather than null.
						JSONObject jsonPopupData = mJson.optJSONObject("subscription_msg_info");
						if (jsonPopupData != null) {
							// title
							title = jsonPopupData.optString("title");

							// message
							message = jsonPopupData.optString("message");

							// email
							email = jsonPopupData.optString("email");

							// phone number
							mdn = jsonPopupData.optString("phone_number");

							// button text
							button = jsonPopupData.optString("confirm_button_text");
							isShowDialog = true;
						}else{
							isShowDialog = false;
						}
					} catch (Exception e) {
						// A failure here only hides the dialog; the result code already set is
						// kept.
						isShowDialog = false;
						logger.w("create Response Popup-data Exception: " + e.toString() + ", original: " + originalJson);
					}
				}
			} catch (Exception e) {
				// Any failure in the common parse replaces the result with -1008 carrying the
				// exception text, even if mJson was already assigned.
				logger.w("create Response Exception: " + e.toString() + ", original: " + originalJson);
				mResult = new HiveIAPResult(-1008, e.toString());
			}
		}
		
		/**
		 * Returns false when mResult is null and otherwise asks the result itself.
		 */
		public boolean isSuccess() {
			return mResult != null ? mResult.isSuccess() : false;  
		}
		
		@Override
		public String toString() {
			return "Response Info: " + mResult +"\nOriginal Message: " + mOriginalJson; 
		}
	}
	
	/**
	 * Market reply: a success must carry a non-empty market_list, each entry becoming one Market.
	 */
	public static class ResponseMarket extends Response {

		public String mMarketSelectUrl;
		public Market[] mMarket_list;

		public ResponseMarket(HiveIAPResult iapCommonResult) { //fail or timeout
			super(iapCommonResult);
		} 
		
		public ResponseMarket(String originalJson) {
			super(originalJson);

			// super always leaves mResult set, so this call never meets null.
			boolean isSuccess = mResult.isSuccess();
			try {
				if (isSuccess) {
					JSONArray array = mJson.optJSONArray("market_list");
					if (array != null && array.length() > 0) {
						mMarket_list = new Market[array.length()];
						for (int i = 0; i < array.length(); ++i) {
							// Each entry is read as a string and given to Market. An exception
							// from either step is caught below and gives -1008, leaving the array
							// partly filled.
							mMarket_list[i] = new Market(array.getString(i)); 
						}
					} else {
						// A successful reply without market_list, or with an empty one, is turned
						// into a failure.
						mResult = new HiveIAPResult(-1009, "market list is empty");
					}
					
					// Read even when the list was empty, so a reply downgraded to -1009 can still
					// carry a select URL; the value is "" when absent.
					mMarketSelectUrl = mJson.optString("market_select_url");
				}
			} catch (Exception e) {
				logger.w("create ResponseMarket Exception: " + e.toString() + ", original: " + originalJson);
				mResult = new HiveIAPResult(-1008, e.toString());
			}
		}
	}
	
	/**
	 * Badge reply: a success needs a "shop" object, whose JSON text is passed to Badge, or the
	 * result becomes -1009.
	 */
	public static class ResponseShopBadge extends Response {
		public Badge mBadge;

		public ResponseShopBadge(HiveIAPResult iapCommonResult) { //fail or timeout
			super(iapCommonResult);
		} 
		
		public ResponseShopBadge(String originalJson) {
			super(originalJson);

			// Failed replies skip field parsing and leave mBadge null.
			if (mResult.isSuccess()) {
				try {
					JSONObject shop = mJson.optJSONObject("shop");
					if (shop != null) {
						mBadge = new Badge(shop.toString()); 
					} else {
						mResult = new HiveIAPResult(-1009, "badge info is empty");
					}
				} catch (Exception e) {
					logger.w("create ResponseShopBadge Exception: " + e.toString() + ", original: " + originalJson);
					mResult = new HiveIAPResult(-1008, e.toString());
				}
			}
		}
	}

	/**
	 * Shop reply, parsed like the badge reply from the same "shop" key but into a Shop.
	 */
	public static class ResponseShop extends Response {
		public Shop mShop;

		public ResponseShop(HiveIAPResult iapCommonResult) { //fail or timeout
			super(iapCommonResult);
		} 
		
		public ResponseShop(String originalJson) {
			super(originalJson);

			if (mResult.isSuccess()) {
				try {
					JSONObject shop = mJson.optJSONObject("shop");
					if (shop != null) {
						mShop = new Shop(shop.toString());
					} else {
						mResult = new HiveIAPResult(-1009, "shop info is empty");
					}
				} catch (Exception e) {
					logger.w("create ResponseShop Exception: " + e.toString() + ", original: " + originalJson);
					mResult = new HiveIAPResult(-1008, e.toString());
				}
			}
		}
	}
	
	/**
	 * Purchase reply. Unlike the others, a missing "product" keeps the success: mProduct stays
	 * null, and only the transaction id is read, which is "" when absent.
	 */
	public static class ResponsePurchase extends Response {
		public Product mProduct;
		public String mIapTransactionId;
		
		public ResponsePurchase(HiveIAPResult iapCommonResult) { //fail or timeout
			super(iapCommonResult);
		} 
		
		public ResponsePurchase(String originalJson) {
			super(originalJson);

			if (mResult.isSuccess()) {
				try {
					JSONObject product = mJson.optJSONObject("product");
					if (product != null) {
						mProduct = new Product(product.toString());
					}
					
					mIapTransactionId = mJson.optString("hiveiap_transaction_id");
				} catch (Exception e) {
					logger.w("create ResponsePurchase Exception: " + e.toString() + ", original: " + originalJson);
					mResult = new HiveIAPResult(-1008, e.toString());
				}
			}
		}
	}

	/**
	 * Only the common result and popup fields are parsed for this API.
	 */
	public static class ResponsePurchaseCheck extends Response {
		public ResponsePurchaseCheck(HiveIAPResult iapCommonResult) { //fail or timeout
			super(iapCommonResult);
		} 
		
		public ResponsePurchaseCheck(String originalJson) {
			super(originalJson);
		}
	}

	/**
	 * Told whether the billing service could be bound; see checkGoogleService for when and how
	 * often it is called.
	 */
	interface OnCheckGoogleServiceFinishedListener {
		public abstract void onCheckGoogleServiceFinishedListener(
				boolean available);
	}

	/**
	 * Receives the requested API and its Response; requestNetworkTask calls it on the main looper,
	 * except when context or request is null.
	 */
	public interface OnRequestNetworkTaskListener {
		public abstract void onRequestNetworkTaskListener(REQUEST_NETWORK_API api,
				Response result);
	}

	/**
	 * Null or empty strings become JSONObject.NULL, so the key is still sent, with a JSON null
	 * value.
	 */
	private static Object checkNull(String value) {
		if (TextUtils.isEmpty(value)) {
			return JSONObject.NULL;
		}
		return value;
	}

	// copy of the post body without session keys, for logging
	private static String bodyForLog(JSONObject json) {
		// The copy is made by reparsing the text, so removing the session keys leaves the body
		// actually posted unchanged; any failure logs an empty string.
		try {
			JSONObject copy = new JSONObject(json.toString());
			copy.remove("vid_sessionkey");
			copy.remove("uid_sessionkey");
			return copy.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns extendsJsonObj itself when given, so the caller's object is filled in, and any of
	 * its keys named like the common fields are overwritten. JSONException from put is turned into
	 * -1001 by both request methods.
	 */
	static JSONObject basePostBody(Context context, REQUEST_NETWORK_API api, HiveIAPUser user, JSONObject extendsJsonObj) throws JSONException {
		logger.i("[HiveIAPNetwork] basePostBody");
		
		JSONObject postBody = (extendsJsonObj != null) ? extendsJsonObj : new JSONObject();
		
		postBody.put("api", api.getValue());
		// Zero means no market is selected and is sent as JSON null; any other value is sent as
		// is.
		postBody.put("market_id", HiveIAP.selectedMarket == 0 ?  JSONObject.NULL : HiveIAP.selectedMarket);

		postBody.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
		postBody.put("appversion", checkNull(ModuleData.getInstance(context).getAppVersion()));
		postBody.put("did", checkNull(ModuleData.getInstance(context).getDID()));
		postBody.put("country", checkNull(ModuleData.getInstance(context).getCountry()));
		postBody.put("language", checkNull(ModuleData.getInstance(context).getLanguage()));
		postBody.put("game_language", checkNull(ModuleData.getInstance(context).getGameLanguage()));
		postBody.put("mcc", checkNull(ModuleData.getInstance(context).getMobileCountryCode()));
		postBody.put("mnc", checkNull(ModuleData.getInstance(context).getMobileNetworkCode()));
		
		// With a null user, the four user keys are left out rather than sent as null.
		if (user != null) {
			postBody.put("vid", checkNull(user.getVid()));
			postBody.put("uid", checkNull(user.getUid()));
			postBody.put("vid_sessionkey", checkNull(user.getVidSessionkey()));
			postBody.put("uid_sessionkey", checkNull(user.getUidSessionkey()));
		}
		
		postBody.put("world", checkNull(ModuleData.getInstance(context).getServerId()));
		postBody.put("device_model", checkNull(ModuleData.getInstance(context).getDeviceModel()));
		postBody.put("os_version", checkNull(ModuleData.getInstance(context).getOSVersion()));
		postBody.put("os_api_level", Build.VERSION.SDK_INT);

		ModuleData.getInstance(context).addNetworkDataFromJson(postBody);
		
		logger.i("[HiveIAPNetwork] basePostBody data : " + bodyForLog(postBody));
		
		return postBody;
		
	}

	/**
	 * Synchronized together with post(), so only one gateway request runs at a time across all
	 * threads; a slow server holds up every other request until its connect or read timeout or
	 * response ends.
	 */
	static synchronized Response internalRequestNetwork(int requestTaskId, REQUEST_NETWORK_API api, JSONObject postBody) {
		logger.i("[HiveIAPNetwork] ["+requestTaskId+"] internalRequestNetwork");

		String postResult = null;
		// After the try, exactly one of postResult and errorPost is set, because post either
		// returns text or throws.
		HiveIAPResult errorPost = null;
		
		try {
			// First call do post and get the result String
			postResult = post(requestTaskId, GATEWAY_TARGET_SERVER, postBody);
		} catch (JSONException e) {
			logger.w("[HiveIAPNetwork] ["+requestTaskId+"] post JSONException: " + e.toString());
			errorPost = new HiveIAPResult(-1002, e.toString());
		} catch (IllegalArgumentException e) {
			logger.w("[HiveIAPNetwork] ["+requestTaskId+"] post IllegalArgumentException: " + e.toString());
			// Thrown only by post's checks before any connection is made (malformed URL or null
			// body), giving -1001.
			errorPost = new HiveIAPResult(-1001, e.toString());
		} catch (IOException e) {
			logger.w("[HiveIAPNetwork] ["+requestTaskId+"] post IOException: " + e.toString());
			errorPost = new HiveIAPResult(-1008, e.toString());
		} catch (Exception e) {
			logger.w("[HiveIAPNetwork] ["+requestTaskId+"] post Exception: " + e.toString());
			// Failures while connecting, sending, checking the status or reading land here,
			// because post rethrows them as plain Exception, and they map to -2000.
			errorPost = new HiveIAPResult(-2000, e.toString());
		}

		// Second, render the result String to a Response object
		Response resp = null;
		// Builds the subclass matching api, and callers cast to that type. With no text, each
		// subclass takes the failure constructor and errorPost.
		switch (api) {
		case REQUEST_MARKET:
			resp = (postResult != null) ? new ResponseMarket(postResult) : new ResponseMarket(errorPost);
			break;

		case REQUEST_SHOP:
			resp = (postResult != null) ? new ResponseShop(postResult) : new ResponseShop(errorPost);
			break;
			
		case REQUEST_SHOP_BADGE:
			resp = (postResult != null) ? new ResponseShopBadge(postResult) : new ResponseShopBadge(errorPost);
			break;

		case REQUEST_PURCHASE:
			resp = (postResult != null) ? new ResponsePurchase(postResult) : new ResponsePurchase(errorPost);
			break;

		case REQUEST_PURCHASE_CHECK: 
			resp = (postResult != null) ? new ResponsePurchaseCheck(postResult) : new ResponsePurchaseCheck(errorPost);
			break;
			
		default: 
			logger.w("[HiveIAPNetwork] ["+requestTaskId+"] internalRequestNetwork invalid requestCmd: " + api); 
			HiveIAPResult errResult = new HiveIAPResult(-1001, "[HiveIAPNetwork] ["+requestTaskId+"] invalid requestCmd: " + api);
			// By this point the post has already been sent; only the reply type is missing, so the
			// result is -1001.
			resp = new Response(errResult);
			break;
		}
		
		return resp;
	}

	private static synchronized String post(final int requestTaskId, String httpUrl, JSONObject parameters) throws IOException, IllegalArgumentException, Exception {
		URL url;
		try {
			// A malformed URL is turned into IllegalArgumentException before any connection is
			// opened.
			url = new URL(httpUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("[HiveIAPNetwork] ["+requestTaskId+"] invalid url: " + httpUrl);
		}

		if (null == parameters) {
			throw new IllegalArgumentException("[HiveIAPNetwork] ["+requestTaskId+"] invalid params: "  + parameters);
		}
		String body = parameters.toString();

		logger.v("[HiveIAPNetwork] ["+requestTaskId+"] Posting '" + bodyForLog(parameters) + "' to " + url);
		// Uses the platform default charset. The length is taken from the bytes, not the string,
		// so fixed-length mode matches what is written even with multibyte characters.
		byte[] bytes = body.getBytes();

		HttpURLConnection conn = null;
		ByteArrayOutputStream outbyte = new ByteArrayOutputStream();
		InputStream input = null;
		try {
			conn = (HttpURLConnection) url.openConnection();

			if(conn instanceof HttpsURLConnection) {
				HttpsURLConnection conns = (HttpsURLConnection)conn;
				conns.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						logger.d("[HiveIAPNetwork] hostname: " + hostname);
						logger.d("[HiveIAPNetwork] session: " + session.isValid());
						// Accepts only when the session is valid and the platform default verifier
						// also accepts the hostname.
						return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The declared length must equal the bytes written below, or the write fails.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/html");
			conn.setRequestProperty("Accept", "text/html");
			conn.setConnectTimeout(Constants.Network.TIMEOUT);
			conn.setReadTimeout(Constants.Network.TIMEOUT);

			// send the POST out
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			// Closing ends the request body before the response code is asked for.
			out.close();

			// read the response
			int status = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			logger.i("[HiveIAPNetwork] ["+requestTaskId+"] Post Response Message : " + msg);
			
			// Any status other than 200, including other 2xx codes, counts as failure; this
			// IOException is rewrapped by the catch below.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("[HiveIAPNetwork] ["+requestTaskId+"] Post failed with error code " + status);
			}

			input = conn.getInputStream();			

	        byte[] buff = new byte[8096];
	        
	        while (true) {
	            int read = input.read(buff);
	            // read returns -1 at end of stream; a return of 0 also ends the loop.
	            if (read <= 0)
	                break;		            
	            outbyte.write(buff, 0, read);
	        }
	        
			// Decoded with the platform default charset.
			String result = outbyte.toString();
			logger.i("[HiveIAPNetwork] ["+requestTaskId+"] Post Response data : " + result);

			return result;

		} catch (Exception e) {
			// Every failure becomes a plain Exception; only the message keeps the original text,
			// not its type or cause.
			throw new Exception("[HiveIAPNetwork] ["+requestTaskId+"] Post failed with exception: " + e.toString()); 

		} finally {
			// Cleanup runs on both paths, and errors while closing are ignored so that the result
			// or the first exception is kept.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) { }
			}
			if (outbyte != null) {
				try {
					outbyte.close();
				} catch (IOException e) { }
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Blocking variant: does the network work on the calling thread and returns the Response once
	 * the post ends or times out.
	 */
	public static Response synchronizedRequestNetworkTask(Context context, REQUEST_NETWORK_API request, HiveIAPUser user, JSONObject extendsJsonObj) {
		logger.i("[HiveIAPNetwork] synchronizedRequestNetworkTask '" + request + "' user: " + user + " extends json: " + extendsJsonObj);

		Response response;
		if (context == null || request == null) {
			logger.w("[HiveIAPNetwork] context or requestCmd is null");
			response = new Response(new HiveIAPResult(-1001, "[HiveIAPNetwork] context or requestCmd is null"));
		} else {
			// Gives 0 to 99998, used only to tag log lines; two requests can share an id.
			int requestTaskId = new Random().nextInt(99999);

			try {
				JSONObject postBody = basePostBody(context, request, user, extendsJsonObj);

				// REQUEST_MARKET is not handled here and falls to the default branch
				switch (request) {
				case REQUEST_SHOP:
					// The cast holds because internalRequestNetwork builds ResponseShop for this
					// api; the other cases below match the same way.
					response = (ResponseShop)internalRequestNetwork(requestTaskId, request, postBody);
					break;

				case REQUEST_SHOP_BADGE:
					response = (ResponseShopBadge)internalRequestNetwork(requestTaskId, request, postBody);
					break;

				case REQUEST_PURCHASE:
					response = (ResponsePurchase)internalRequestNetwork(requestTaskId, request, postBody);
					break;

				case REQUEST_PURCHASE_CHECK:
					response = (ResponsePurchaseCheck)internalRequestNetwork(requestTaskId, request, postBody);
					break;

				default:
					logger.w("[HiveIAPNetwork] ["+requestTaskId+"] invaild request cmd: " + request);
					response = new Response(new HiveIAPResult(-1001, "[HiveIAPNetwork] ["+requestTaskId+"] invaild request cmd: " + request));
					break;
				}
			} catch (JSONException e) {
				logger.w("[HiveIAPNetwork] ["+requestTaskId+"] JSONException: " + e.toString());
				// A failure while building the body sends nothing and returns -1001.
				response = new Response(new HiveIAPResult(-1001, "[HiveIAPNetwork] ["+requestTaskId+"] JSONException: " + e.toString()));
			}
		}

		return response;
	}
	
	public static void requestNetworkTask(final Context context, final REQUEST_NETWORK_API request, final HiveIAPUser user, final JSONObject extendsJsonObj, final OnRequestNetworkTaskListener listener) {
		logger.i("[HiveIAPNetwork] requestNetworkTask '" + request + "' user: " + user + " extends json: " + extendsJsonObj);

		// Built for the main looper, so every listener call from the worker threads is delivered
		// on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		// With a null listener, nothing is sent at all.
		if (listener == null) {
			logger.w("[HiveIAPNetwork] listener is null");
		} else if (context == null || request == null) { 
			logger.w("[HiveIAPNetwork] context or requestCmd is null");
			Response iapResponse = new Response(new HiveIAPResult(-1001, "[HiveIAPNetwork] context or requestCmd is null"));
			// Called directly on the caller's thread before this method returns, not through the
			// handler.
			listener.onRequestNetworkTaskListener(request, iapResponse);
		} else {
			new Thread(new Runnable() {
				public void run() {
					// The Runnable's hashCode tags this task's log lines; it is not guaranteed to
					// be unique.
					final int requestTaskId = this.hashCode(); // identifies this task in the logs
					
					try {
						final JSONObject postBody = basePostBody(context, request, user, extendsJsonObj);

						switch (request) {
						case REQUEST_MARKET:
							// The answer may come on this worker thread or later from the service
							// connection callbacks, which Android delivers on the main thread; the
							// new thread below keeps the post off whichever thread delivered it.
							checkGoogleService(context,
									new OnCheckGoogleServiceFinishedListener() {
										public void onCheckGoogleServiceFinishedListener(
												final boolean available) {
											// Each call of this callback starts one market post,
											// so a second answer from checkGoogleService posts the
											// same body again.
											new Thread(new Runnable() {
												public void run() {
													try {
														// Added after basePostBody, so only market requests
														// carry these two keys.
														postBody.put("google_service_available", available);
														postBody.put("ios_service_available", false);
														
														final ResponseMarket response = (ResponseMarket)internalRequestNetwork(requestTaskId, request, postBody);
														handler.post(new Runnable() {
															public void run() {
																listener.onRequestNetworkTaskListener(request, response);
															}
														});

													} catch (JSONException e) {
														logger.w("[HiveIAPNetwork] ["+requestTaskId+"] REQUEST_MARKET JSONException: "	+ e.toString());
														final ResponseMarket response = new ResponseMarket(new HiveIAPResult(-1008, e.toString()));
														handler.post(new Runnable() {
															public void run() {
																listener.onRequestNetworkTaskListener(request, response);
															}
														});
													}
												}
											}).start();
										}
									});
							// This worker ends here; the market result comes later through the
							// callback's own thread.
							break;

						case REQUEST_SHOP:{
							// The post runs on this worker and holds the class lock until it
							// finishes.
							final ResponseShop response = (ResponseShop)internalRequestNetwork(requestTaskId, request, postBody);
							handler.post(new Runnable() {
								public void run() {
									listener.onRequestNetworkTaskListener(request, response);
								}
							});
							break;
							}
							
						case REQUEST_SHOP_BADGE:{
							final ResponseShopBadge response = (ResponseShopBadge)internalRequestNetwork(requestTaskId, request, postBody);
							handler.post(new Runnable() {
								public void run() {
									listener.onRequestNetworkTaskListener(request, response);
								}
							});
							break;
						}

						case REQUEST_PURCHASE: {
							final ResponsePurchase response = (ResponsePurchase)internalRequestNetwork(requestTaskId, request, postBody);
							handler.post(new Runnable() {
								public void run() {
									listener.onRequestNetworkTaskListener(request, response);
								}
							});
							break;
						}

						case REQUEST_PURCHASE_CHECK:{
							final ResponsePurchaseCheck response = (ResponsePurchaseCheck)internalRequestNetwork(requestTaskId, request, postBody);
							handler.post(new Runnable() {
								public void run() {
									listener.onRequestNetworkTaskListener(request, response);
								}
							});
							break;
						}
						default:
							logger.w("[HiveIAPNetwork] ["+requestTaskId+"] invaild request cmd: "+ request);
																
							final Response iapresponse = new Response(new HiveIAPResult(-1001, "[HiveIAPNetwork] ["+requestTaskId+"] invaild request cmd: " + request));
							handler.post(new Runnable() {
								public void run() {
									listener.onRequestNetworkTaskListener(request, iapresponse);
								}
							});
							break;
						}

					} catch (JSONException e) {
						// Only basePostBody throws JSONException here, so nothing was sent before
						// this -1001 reply.
						logger.w("[HiveIAPNetwork] ["+requestTaskId+"] JSONException: " + e.toString());
						
						final Response response = new Response(new HiveIAPResult(-1001, "[HiveIAPNetwork] ["+requestTaskId+"] JSONException: " + e.toString()));
						handler.post(new Runnable() {
							public void run() {
								listener.onRequestNetworkTaskListener(request, response);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * The listener may be called synchronously when the package or service is missing or the bind
	 * is refused, or later from the binding callbacks; a disconnect after connecting can call it a
	 * second time.
	 */
	static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener listener) {
		logger.i("[HiveIAPNetwork] checkGoogleService");

		// If the package com.android.vending is not installed, false is reported at once on the
		// caller's thread.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo("com.android.vending", 0);
		} catch (PackageManager.NameNotFoundException e) {
			logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");

			listener.onCheckGoogleServiceFinishedListener(false);
			return;
		}

		// One connection per check, so concurrent checks do not bind or unbind each other's.
		final ServiceConnection serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");

				// Reports false, possibly after true was already reported for the same check.
				listener.onCheckGoogleServiceFinishedListener(false);
			}

			public void onServiceConnected(ComponentName name,
					IBinder service) {
				logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");

				listener.onCheckGoogleServiceFinishedListener(true);
				// Unbinds right after reporting, so the binding serves only as a probe and the
				// service is never called.
				context.unbindService(this);
			}
		};

		try {
			Intent i = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			i.setPackage("com.android.vending");
			// Binding is attempted only when some service in that package handles the action.
			List<ResolveInfo> services = context.getPackageManager()
					.queryIntentServices(i, 0);

			if (!services.isEmpty()) {
				// A refused bind never calls back, so it is answered as unavailable here.
				if (!context.bindService(i, serviceConn,
						Context.BIND_AUTO_CREATE)) {
					listener.onCheckGoogleServiceFinishedListener(false);
				}
			} else {
				logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");

				listener.onCheckGoogleServiceFinishedListener(false);
			}
		} catch (Exception e) {
			logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");

			// Any exception from the query or the bind is reported as unavailable.
			listener.onCheckGoogleServiceFinishedListener(false);
		}
	}
}
