/*
 * Holds promotion-module settings behind static accessors. Context, activity and orientation are
 * stored in static fields of this class; every other getter and setter goes to the
 * ConfigurationImpl singleton. setActivity must be called before getContext, getActivity or
 * getIsLandscape return anything other than null or false. Server id, device id, advertising id
 * and the ad-tracking limit can only be read here, with no setter.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;
import android.content.Context;

import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;

public class Configuration {
	/**
	 * Set only through setContext, which setActivity also calls, so the context is the activity
	 * unless setContext is called afterwards.
	 */
	private static Context context = null;
	private static Activity activity = null;
	/**
	 * Holds the orientation at the last setActivity call and is not refreshed when the device
	 * rotates later.
	 */
	private static boolean isLandscapeForHivePromotion = false;

	public static String getHivePromotionModuleVersion() {
		return Const.HIVE_PROMOTION_MODULE_VERSION;
	}

	public static String getReferenceSDKVersion() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getReferenceSDKVersion();
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Configuration.context = context;
	}

	public static Activity getActivity() {
		return activity;
	}

	/**
	 * The activity must be non-null, because its application context is dereferenced to read the
	 * orientation. Calling setContext here keeps getContext pointing at the same activity.
	 */
	public static void setActivity(Activity activity) {
		Configuration.activity = activity;
		setContext(activity);
		
		// Only ORIENTATION_LANDSCAPE sets the flag; portrait and undefined orientations both leave
		// it false.
		if (activity.getApplicationContext().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			isLandscapeForHivePromotion = true;
		} else {

			isLandscapeForHivePromotion = false;
		}
	}

	public static String getAppId() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getAppId();
	}

	public static void setAppId(String appId) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setAppId(appId);
	}

	public static ZoneType getZone() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getZone();
	}

	public static void setZone(ZoneType zone) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setZone(zone);

	}

	public static String getServerId() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getServerId();
	}

	public static Boolean getUseLog() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getUseLog();
	}

	public static void setUseLog(Boolean useLog) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setUseLog(useLog);
	}

	public static int getHttpConnectTimeout() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getHttpConnectTimeout();
	}

	public static void setHttpConnectTimeout(int httpConnectTimeout) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setHttpConnectTimeout(httpConnectTimeout);
	}

	/**
	 * Passes through the impl's read timeout as a long, while the setter below takes an int.
	 */
	public static long getHttpReadTimeout() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getHttpReadTimeout();
	}

	public static void setHttpReadTimeout(int httpReadTimeout) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setHttpReadTimeout(httpReadTimeout);
	}

	public static String getUid() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getUid();
	}

	public static void setUid(String uid) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setUid(uid);
	}

	public static String getDid() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getDid();
	}

	public static String getVid() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getVid();
	}

	public static void setVid(String vid) {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		configurationImpl.setVid(vid);
	}

	public static String getAdvertisingId() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getAdvertisingId();
	}

	public static int getIsLimitAdTracking() {
		ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
		return configurationImpl.getIsLimitAdTracking();
	}

	public static boolean getIsLandscape(){
		return isLandscapeForHivePromotion;
	}
    
    /**
     * Each zone carries a lowercase string, for example REAL gives "real" through getValue.
     */
    public enum ZoneType {
        SANDBOX("sandbox"), TEST("test"), REAL("real");
        private String value;
        ZoneType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }
    }
}
