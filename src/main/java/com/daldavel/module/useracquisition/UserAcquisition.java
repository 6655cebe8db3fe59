/*
 * Builds user-acquisition requests from app and device values held by ModuleData, posts them
 * through UserAcquisitionNetwork, and delivers the outcome to a listener. A lazily created
 * singleton holds the application context, and each request first copies ModuleManager's server
 * state into UserAcquisitionNetwork. requestUAData sends a flat JSON body and turns the reply's
 * result_code into a UAResult plus, on success, a UAData. requestUAType accepts only typeData
 * whose "type" is "companion", sends a nested user/game/promotion body, and forwards only the
 * network result. Every listener call, including local errors, is posted to a main-looper Handler,
 * so callbacks always arrive asynchronously on the UI thread.
 */
package com.daldavel.module.useracquisition;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAcquisition {
	
	private static final Logger logger = LoggerGroup.createLogger(UserAcquisition.class.getSimpleName());
	
	/**
	 * requestUAData builds its own results from RESULT_OK, RESPONSE_FAIL and RESULT_FAIL; other
	 * UAResult values reach listeners as UserAcquisitionNetwork reports them.
	 */
	public  static final int USER_ACQUISITION_RESULT_OK								= 0;
    public  static final int USER_ACQUISITION_RESULT_FAIL                           = -1000;
    public  static final int USER_ACQUISITION_INVALID_ARGUMENT                      = -1001;
    public  static final int USER_ACQUISITION_INVALID_JSON_FORMAT                   = -1002;
    public  static final int USER_ACQUISITION_NOT_SUPPORTED                         = -1005;
    public  static final int USER_ACQUISITION_NETWORK_NOT_AVAILABLE                 = -1007;
    public  static final int USER_ACQUISITION_BAD_RESPONSE                          = -1008;
    public  static final int USER_ACQUISITION_RESPONSE_FAIL                         = -1009;
	public  static final int USER_ACQUISITION_UNKNOWN_ERROR                         = -2000;
	
	protected Context context;
	/**
	 * Volatile so that a thread reading it outside the lock sees a fully constructed instance in
	 * the double-checked locking below.
	 */
	private static volatile UserAcquisition mUserAcquisition = null;

	private UserAcquisition(Context context){
		logger.v("[UserAcquisition] create UserAcquisition: " + Constants.Version);
		
		// The application context is kept because the singleton lives as long as the process and
		// must not hold on to an Activity.
		this.context = context.getApplicationContext();
		
		// NetworkTimeoutProperties receives the caller's context as passed, not the application
		// context stored above.
		NetworkTimeoutProperties.setContext(context);
	}

	/**
	 * The context only matters on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static UserAcquisition getInstance(Context context){
		logger.v("[UserAcquisition] getInstance");
		
		// The second null check inside the lock stops two threads that both passed the first check
		// from creating two instances.
		if(mUserAcquisition == null) {
			synchronized(UserAcquisition.class) {
				if(mUserAcquisition == null)
					mUserAcquisition = new UserAcquisition(context);
			}
		}
		
		return mUserAcquisition;
	}

	public static String getVersion() {
		return Constants.Version;
	}
	
	/**
	 * Changes logging on this class's static logger, so it affects every later log line from this
	 * class.
	 */
	public void setLogged(boolean state) {
		logger.v("[UserAcquisition setLogged : " + state);
		
		logger.setLogged(state);
	}

    /**
     * Does nothing, not even a callback, when listener is null. Otherwise it builds the body
     * synchronously, then reports exactly once through the listener: a JSON build error, a network
     * failure, a response code, or a parsing error.
     */
    public void requestUAData(String vid, String uid, String did, String additionalInfo, final UserAcquisitionInterface.OnRequestUADataListener listener) {
        String gameWorld = ModuleData.getInstance(context).getServerId();
        String gameLanguage = ModuleData.getInstance(context).getGameLanguage();

        logger.v("[UserAcquisition] requestUAData - vid: " + vid + ", uid: "+ uid + ", did: " + did + ", gameWorld: " + gameWorld + ", gameLanguage: "+ gameLanguage);

        if(listener == null) {
            logger.w("[UserAcquisition] requestUAData - listener is null");
        } else {
            // Created per call so that every listener call, including those from network callback
            // threads, runs on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());

            /** set server state */
			UserAcquisitionNetwork.setServerState(ModuleManager.getInstance().getServerState());
			
            /**
             * Create default body
             * mapping body
             */
            JSONObject body = new JSONObject();

            // Every string value goes through checkNull, so empty or missing values appear as JSON
            // null instead of being dropped.
            try {
                body.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
                body.put("vid", checkNull(vid));
                body.put("uid", checkNull(uid));
                body.put("did", checkNull(did));
                body.put("world", checkNull(gameWorld));

                String language = ModuleData.getInstance(context).getLanguage();
                // A non-empty game language overrides the device language: with device "en" and
                // game "ko", "ko" is sent.
                if(TextUtils.isEmpty(gameLanguage) == false)
                    language = gameLanguage;
                body.put("language", checkNull(language));

                String country = ModuleData.getInstance(context).getCountry();
                // Locale.US keeps the uppercasing independent of the device locale: "kr" becomes
                // "KR". Empty or null country stays as it is and becomes JSON null.
                if(TextUtils.isEmpty(country) == false)
                    country = country.toUpperCase(Locale.US);
                body.put("country", checkNull(country));

                body.put("device", checkNull(ModuleData.getInstance(context).getDeviceModel()));
                body.put("app_version", checkNull(ModuleData.getInstance(context).getAppVersion()));
                body.put("os_version", checkNull(ModuleData.getInstance(context).getOSVersion()));
				body.put("lib_version", checkNull(Constants.Version));

                body.put("additionalinfo", checkNull(additionalInfo));

                // Called only after all fields above are set, so it works on the complete body.
                ModuleData.getInstance(context).addNetworkDataFromJson(body);

            } catch (JSONException e) {
                final String log = "[UserAcquisition] requestUAData - invalid json formet : "+e.toString();
                logger.w(log);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The failure is posted, not called directly, and the return below means
						// no request is sent.
						listener.onRequestUADataListener(new UAResult(1002, "invalid json formet"), null);
					}
				});

                return;
			}
            
            /**
             * Start UserAcquisition
             */
			UserAcquisitionNetwork.post(Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_USER, body, new UserAcquisitionNetwork.OnRequestNetworkTaskListener() {
				@Override
				public void onRequestNetworkTaskListener(UAResult result, String data) {
					// Transport success is not enough: the reply's own result_code decides the
					// outcome.
					if(result.isSuccess() == true) {
						logger.i("[UserAcquisition] requestUAData - onRequestNetworkTaskListener : " + result);

						UAData uaData = null;

						try {
							// A missing result_code or result_message, or non-JSON data, throws
							// here and ends in the RESULT_FAIL branch below.
							JSONObject json = new JSONObject(data);

                            int result_code = json.getInt("result_code");
                            String result_message = json.getString("result_message");

							// For example, {"result_code":3,"result_message":"x"} gives
							// RESPONSE_FAIL (-1009) with "x" and null data; only code 0 parses the
							// whole raw reply into UAData.
							if(result_code == 0) {
                                result = new UAResult(USER_ACQUISITION_RESULT_OK, result_message);
								uaData = new UAData(data);
							} else {
                                result = new UAResult(USER_ACQUISITION_RESPONSE_FAIL, result_message);
							}

							logger.d("[UserAcquisition] onRequestUADataListener - " + result + ", uaData : " + uaData);

							// Copies into finals because result is reassigned above and the
							// anonymous Runnable can only capture effectively final variables.
							final UAResult finalResult = result;
							final UAData finalData = uaData;
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onRequestUADataListener(finalResult, finalData);
								}
							});
						} catch(Exception e) {
							// Catches any exception, so a failure inside the UAData constructor is
							// also reported as RESULT_FAIL with the exception text as message.
							final String log = "[UserAcquisition] requestUAData - UAData error : " + e.toString();
							logger.w(log);

							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onRequestUADataListener(new UAResult(USER_ACQUISITION_RESULT_FAIL, log), null);
								}
							});
						}
					} else {
						// Network-level failures are forwarded unchanged with null data.
						logger.w("[UserAcquisition] requestUAData - onRequestNetworkTaskListener : " + result);

						final UAResult finalResult = result;
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRequestUADataListener(finalResult, null);
							}
						});
					}
				}
			});
        }
	}

	/**
	 * Like requestUAData, nothing happens when listener is null. Every other path ends in exactly
	 * one posted listener call, and the listener never receives UAData here.
	 */
	public void requestUAType(String vid, String uid, String did, String additionalInfo, C2SModuleArgument typeData, final UserAcquisitionInterface.OnRequestUATypeListener listener) {
		logger.v("[UserAcquisition] requestUAType");

		String gameWorld = ModuleData.getInstance(context).getServerId();
		String gameLanguage = ModuleData.getInstance(context).getGameLanguage();

		logger.v("[UserAcquisition] requestUAType - vid: " + vid + ", uid: "+ uid + ", did: " + did + ", gameWorld: " + gameWorld + ", gameLanguage: "+ gameLanguage);

		if(listener == null) {
			logger.w("[UserAcquisition] requestUAType - listener is null");
		} else {
			final Handler handler = new Handler(Looper.getMainLooper());

			/** set server state */
			UserAcquisitionNetwork.setServerState(ModuleManager.getInstance().getServerState());

			/**
			 * Create default body
			 * mapping body
			 */
			if(typeData != null && typeData.containsKey("type")) {
				// Any type other than "companion" goes to the else branch, which reports code 1000
				// without sending a request.
				if(typeData.getString("type").equals("companion") == true) {
					logger.v("[UserAcquisition] get type_webview : " + typeData.getString("type"));

					JSONObject body = new JSONObject();

					try {
						JSONObject bodyUser = new JSONObject();
						bodyUser.put("vid", checkNull(vid));
						bodyUser.put("uid", checkNull(uid));
						bodyUser.put("server_id", checkNull(ModuleData.getInstance(context).getServerId()));
						bodyUser.put("did", checkNull(did));
						bodyUser.put("mac", checkNull(ModuleData.getInstance(context).getMacAddress()));
						bodyUser.put("imei", checkNull(ModuleData.getInstance(context).getDeviceID()));
						bodyUser.put("advertising_id", checkNull(ModuleData.getInstance(context).getSyncAdvertisingID()));
						// Sent as the integer 1 or 0 rather than through checkNull, so this key
						// always has a number.
						bodyUser.put("is_limit_ad_tracking", ModuleData.getInstance(context).getSyncIsLimitAdTracking() == true ? 1 : 0);
						bodyUser.put("mcc", checkNull(ModuleData.getInstance(context).getMobileCountryCode()));

						String language = ModuleData.getInstance(context).getLanguage();
						if(TextUtils.isEmpty(gameLanguage) == false)
							language = gameLanguage;
						bodyUser.put("language", checkNull(language));
						// Unlike "language", which falls back to the device language, this sends
						// the game language as stored.
						bodyUser.put("game_language", checkNull(ModuleData.getInstance(context).getGameLanguage()));

						String country = ModuleData.getInstance(context).getCountry();
						if(TextUtils.isEmpty(country) == false)
							country = country.toUpperCase(Locale.US);
						bodyUser.put("country", checkNull(country));
						bodyUser.put("hive_country", checkNull(ModuleData.getInstance(context).getHiveCountry()));

						// get window width & height;
						DisplayMetrics defaultMetrics = new DisplayMetrics();
						// Width and height are the default display's metrics in pixels, as
						// reported for the current orientation.
						WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
						display.getMetrics(defaultMetrics);
						logger.v("[UserAcquisition] defaultMetrics.widthPixels : " + defaultMetrics.widthPixels + ", defaultMetrics.heightPixels : " + defaultMetrics.heightPixels);
						bodyUser.put("width", defaultMetrics.widthPixels);
						bodyUser.put("height", defaultMetrics.heightPixels);

						bodyUser.put("device", checkNull(ModuleData.getInstance(context).getDeviceModel()));
						bodyUser.put("os_version", checkNull(ModuleData.getInstance(context).getOSVersion()));

						// Only the user section is passed to ModuleData here; the game and
						// promotion sections are not.
						ModuleData.getInstance(context).addNetworkDataFromJson(bodyUser);

						JSONObject bodyGame = new JSONObject();
						bodyGame.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
						bodyGame.put("app_version", checkNull(ModuleData.getInstance(context).getAppVersion()));
						// The value is the OS API level from Build.VERSION.SDK_INT, sent as a
						// string.
						bodyGame.put("app_versioncode", checkNull(String.valueOf(Build.VERSION.SDK_INT)));
						bodyGame.put("lib_version", checkNull(Constants.Version));
						bodyGame.put("sdk_version", checkNull(String.valueOf(4)));
						bodyGame.put("additionalinfo", checkNull(additionalInfo));

						// type_webview is always "companion" on this path; deeplink is added only
						// when typeData has that key.
						JSONObject bodyPromotion = new JSONObject();
						bodyPromotion.put("type_webview", checkNull(typeData.getString("type")));
						if(typeData.containsKey("deeplink"))
							bodyPromotion.put("deeplink", checkNull(typeData.getString("deeplink")));

						body.put("user", bodyUser);
						body.put("game", bodyGame);
						body.put("promotion", bodyPromotion);

						logger.v("[UserAcquisition] body.toString() : " + body.toString());
					} catch (JSONException e) {
						logger.w("[UserAcquisition] requestUAType - invalid json format : " + e.toString());

						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onRequestUATypeListener(new UAResult(1002, "invalid json formet"), null);
							}
						});

						return;
					}

					logger.v("post data start");
					// The reply body is never parsed here: both branches pass the network result
					// with null data and differ only in their log level.
					UserAcquisitionNetwork.post(Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_COMPANION, body, new UserAcquisitionNetwork.OnRequestNetworkTaskListener() {
						@Override
						public void onRequestNetworkTaskListener(final UAResult result, String data) {
							if(result.isSuccess() == true) {
								logger.i("[UserAcquisition] companion post data success");
								logger.i("[UserAcquisition] requestUAData - onRequestNetworkTaskListener(companion/success) : " + result);

								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onRequestUATypeListener(result,null);
									}
								});
							} else {
								logger.w("[UserAcquisition] requestUAType - onRequestNetworkTaskListener(companion/fail) : " + result);
								logger.w("[UserAcquisition] companion post data fail");

								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onRequestUATypeListener(result, null);
									}
								});
							}

						}
					});
				} else {
					// Reached when typeData has a "type" that is not "companion".
					logger.w("[UserAcquisition] requestUAType - invalid type_webview data in typeData");
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onRequestUATypeListener(new UAResult(1000, "invalid type_webview data."), null);
						}
					});
				}
			} else {
				// Reached when typeData is null or has no "type" key.
				logger.w("[UserAcquisition] requestUAType - typeData is null, typeData has not type");
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRequestUATypeListener(new UAResult(1002, "typeData is null, typeData has not type."), null);
					}
				});
			}
		}
	}

	/**
	 * @deprecated send safari cookie data
	 */
	@Deprecated
	protected void sendSafariCookieData() {
		// Only writes a log line; sends nothing.
		logger.i("[UserAcquisition] (deprecated) sendSafariCookieData");
	}
	
	/**
	 * Empty or null strings and the literal text "null" become JSONObject.NULL, and any other
	 * string is returned unchanged. JSONObject.NULL keeps the key in the body, whereas putting a
	 * Java null would remove it.
	 */
	private static Object checkNull(String str) {
		return TextUtils.isEmpty(str) ? JSONObject.NULL : TextUtils.equals("null", str) ? JSONObject.NULL : str;
	}
}
