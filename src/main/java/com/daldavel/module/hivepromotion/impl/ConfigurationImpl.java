/*
 * Holds the promotion module's process-wide settings in one shared instance. When Configuration
 * has a context, the getters for app ID, server ID, device ID, VID and advertising ID read through
 * to ModuleData. Each of these getters copies the ModuleData value into a field before returning
 * it, so the field keeps the last value seen for calls made while no context is set. Plain
 * settings such as zone, log flag and connect timeout live only in fields, and the read timeout is
 * reloaded from NetworkTimeoutProperties on every call. The nested HiveTimeZone wraps a time-zone
 * JSON object and flattens its known keys into strings.
 */
package com.daldavel.module.hivepromotion.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.base.Android;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationImpl {

	public static final String HIVE_COUNTRY_DEFAULT	= "UNKNOWN";

	/**
	 * Shared instance returned by getInstance; its fields start at the constructor's defaults.
	 */
	private static final ConfigurationImpl configurationImpl = new ConfigurationImpl();

	private String 						appId;
	private Configuration.ZoneType 		zone;
    private String 						serverId;
    private Boolean 					useLog;
    private int 						httpConnectTimeout;
    private int 						httpReadTimeout;
    private int 						maxGameLogSize;
    private String 						uid;
    private String 						did;
    private String 						vid;
    private String 						advertisingId;

    private Map<String, Boolean> 		mapChangedByAPI;

    public static ConfigurationImpl getInstance() {
        return configurationImpl;
    }
    
	/**
	 * The empty server ID and advertising ID set here are what getServerId and getAdvertisingId
	 * return until a context is available.
	 */
	public ConfigurationImpl() {
		appId = null;
		zone = Configuration.ZoneType.REAL;
        serverId = "";
        useLog = false;
        httpConnectTimeout = 10; 
        httpReadTimeout = 15;
        maxGameLogSize = 50;
        uid = null;
        did = null;
        vid = null;
        
		advertisingId = "";
    }

	/**
	 * Builds a summary of linked SDK versions shaped as "Facebook SDK=<v>\nGoogle Play Service
	 * SDK=<n>". The newline is added only when both parts are present. The result is empty only
	 * when the Facebook call returns null and the meta-data read fails.
	 */
	public String getReferenceSDKVersion() {
		StringBuffer sb = new StringBuffer();

		// A null result from the reflective call leaves the Facebook part out.
		String fbVersion = (String)Android.invokeStaticMethod(
				   "com.facebook.FacebookSdk",
				   "getSdkVersion",
				   null
				   );	
		
		if( fbVersion != null )	{
			sb.append("Facebook SDK=");
			sb.append(fbVersion);
		}
		
		try {
	        Context cxt = Configuration.getContext();
	        PackageManager pm = cxt.getPackageManager();
			String packageName = cxt.getPackageName();
	
			ApplicationInfo app = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);

			
			// Bundle.getInt yields 0 for a missing key, so an app without that meta-data entry
			// still reports "=0". A null meta-data Bundle throws, and the empty catch below drops
			// only this part.
			String gpsVersion = String.valueOf(app.metaData
					.getInt("com.google.android.gms.version"));

			if ((gpsVersion != null) && 
				(gpsVersion.length() > 0)) {
				if( fbVersion != null ) {
					sb.append("\n");
				}
				sb.append("Google Play Service SDK=");
				sb.append(gpsVersion);
			}
		} catch (Exception e) {

		}
		
		return sb.toString();
	}

	/** <b>HIVE 플랫폼 사용 App ID.</b> */
	public String getAppId() {
        Context cxt = Configuration.getContext();
        
        // Without a context nothing is read, and null is returned rather than the cached appId.
        if(cxt == null)	{
        	Log.e("HIVEPromotion", 
        			"context is null, " +
        			"Call to com.daldavel.module.hivepromotion.Configuration.setContext() on Activity.onCreate()");
            return null;
        }
		// Assigns the cache and returns it, so a value given to setAppId is replaced by the
		// ModuleData value on every call made with a context.
		return (appId = ModuleData.getInstance(cxt).getAppID());
	}
	
	/** <b>HIVE 플랫폼 사용 App ID.</b> */
	public void setAppId(String m_sAppId) {		
		appId = m_sAppId;
	}

	/** <b>서비스 코드영역. 게임에 맞는 정확한 설정이 필요합니다.</b> */
	public Configuration.ZoneType getZone() {
		return zone;
	}

	/** <b>서비스 코드영역. 게임에 맞는 정확한 설정이 필요합니다.</b> */
	public void setZone(Configuration.ZoneType m_sZone) {
		zone = m_sZone;
	}
	
	/** <b>game server id. send as user's server information.</b> */
	public String getServerId() {
		// With a context, the ModuleData value replaces the cache; without one, the last cached
		// value (initially empty) is returned.
		if( Configuration.getContext() != null )	{
			return (serverId = ModuleData.getInstance(Configuration.getContext()).getServerId());
		}
		
		return serverId;
	}

	/** <b>country, as stored in ModuleData.</b> */
	public String getHiveCountry() {
		if( Configuration.getContext() != null )	{
			return ModuleData.getInstance(Configuration.getContext()).getHiveCountry();
		}
		
		// Unlike the ID getters, nothing is cached here, so null is returned whenever no context
		// is set.
		return null;
	}

	/** <b>time zone, read from ModuleData.getTimezone().</b> */
	public JSONObject getHiveTimeZone() {
		// The result is an empty object when no context is set.
		JSONObject hiveTimeZone = new JSONObject();
		
		if( Configuration.getContext() != null )	{
			hiveTimeZone = ModuleData.getInstance(Configuration.getContext()).getTimezone();			
		}
		
		return hiveTimeZone;
	}
	
	/** <b>do output the log.</b> */
	public Boolean getUseLog() {
		return useLog;
	}

	/** <b>do output the log.</b> */
	public void setUseLog(Boolean m_useLog) {
		useLog = m_useLog;
	}

	/** <b>http connection timeout.</b> */
	public int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}

	/** <b>http connection timeout.</b> */
	public void setHttpConnectTimeout(int m_httpConnectTimeout) {
		httpConnectTimeout = m_httpConnectTimeout;
	}

	/** <b>http read timeout, taken from NetworkTimeoutProperties or the minimum wait time.</b> */
	public long getHttpReadTimeout() {
		long lnRespTimeout = NetworkTimeChecker.MIN_TIME_TO_WAIT;

		// Reloads the properties on every call and reads the key "mercury_wb". A missing key gives
		// MIN_TIME_TO_WAIT. A stored value that is not an integer makes Integer.parseInt throw
		// NumberFormatException out to the caller.
		NetworkTimeoutProperties.loadProperties();
		String storedTimeout = NetworkTimeoutProperties.getProperty("mercury_wb");
		if(storedTimeout == null){
			lnRespTimeout = NetworkTimeChecker.MIN_TIME_TO_WAIT;
		}else{
			lnRespTimeout = Integer.parseInt(storedTimeout);
		}
		return lnRespTimeout;
	}

	/** <b>http read timeout.</b> */
	public void setHttpReadTimeout(int m_httpReadTimeout) {
		httpReadTimeout = m_httpReadTimeout;
	}

	/** <b>App user's id.</b> */
	public String getUid() {				
		return uid;
	}

	/** <b>App user's id.</b> */
	public void setUid(String m_uid) {
		uid = m_uid;
	}
	
	/** <b>app user's device id.</b> */
	public String getDid() {
		if( Configuration.getContext() != null )	{
			// Uses the same read-through cache as getServerId, but the fallback starts as null.
			return (did = ModuleData.getInstance(Configuration.getContext()).getDID());
		}
		
		return did;
	}

	/** <b>app user's vid.</b> */
	public String getVid() {
		if( Configuration.getContext() != null )	{
			return (vid = ModuleData.getInstance(Configuration.getContext()).getVID());
		}
		
		return vid;
	}

	/** <b>app user's vid.</b> */
	public void setVid(String m_vid) {
		// The value set here is what getVid returns only while no context is set; a call with a
		// context overwrites it.
		vid = m_vid;
	}
	
	/** <b>Advertising ID.</b> read from ModuleData when a context is set. */	
	public String getAdvertisingId() {
		if (Configuration.getContext() != null) {
			return (advertisingId = ModuleData.getInstance(
					Configuration.getContext()).getSyncAdvertisingID());
		}

		return advertisingId;
	}

	/** <b>LAT : Limited Ad Tracking.</b> 1 if limited (or no context is set), otherwise 0. */
	public int getIsLimitAdTracking() {
		// Starts true so that the result is 1 when no context is set.
		boolean isLimitAdTracking = true;
		
		if (Configuration.getContext() != null) {
			isLimitAdTracking = ModuleData.getInstance(
					Configuration.getContext()).getSyncIsLimitAdTracking();
		}
		
		return (isLimitAdTracking == true) ? 1 : 0;
	}
	
	/**
	 * Wraps a time-zone JSON object. The string fields are filled only by setMembers and stay null
	 * when no object is held.
	 */
	public static class HiveTimeZone {					
		
		JSONObject mOriginal = null;
		
		String mZoneId		= null;
		String mCountryCode	= null;
		String mZoneName	= null;
		String mCountryName	= null;
		String mAbbreviation = null;
		String mGmtOffset	= null;
		String mDst			= null;
		
		public HiveTimeZone (String json)	{
			if( json != null )	{
				try {
					// Invalid JSON is printed and leaves mOriginal null, so every field stays
					// null.
					mOriginal = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				setMembers();
			}			
		}
		
		public HiveTimeZone (JSONObject json)	{
			mOriginal = json;
			setMembers();
		}
		
		private void setMembers()	{
			if( mOriginal != null )	{
				// optString turns a missing key into "" and a number into its text; for example,
				// "gmt_offset": 9 becomes "9".
				mZoneId			= mOriginal.optString("zone_id");
				mCountryCode	= mOriginal.optString("country_code");
				mZoneName		= mOriginal.optString("zone_name");
				mCountryName	= mOriginal.optString("country_name");
				mAbbreviation	= mOriginal.optString("abbreviation");
				mGmtOffset		= mOriginal.optString("gmt_offset");
				mDst			= mOriginal.optString("dst");
			}
		}
		
		@Override
		public String toString()	{
			return ((mOriginal != null) 
							? mOriginal.toString() 
							: null);
		}

		/**
		 * Returns JSONObject.NULL instead of null so the result can be put directly into another
		 * JSONObject.
		 */
		public Object toJSONObject()	{
			return ((mOriginal != null) 
							? mOriginal 
							: JSONObject.NULL);
		}
		
		/**
		 * Rebuilds an object from the flattened fields rather than returning mOriginal. putOpt
		 * skips null values, so an instance built from null yields {}, while keys missing from
		 * parsed JSON come back as "". Each put has its own try, so one failure does not stop the
		 * rest.
		 */
		public JSONObject generateJSONObject()	{
			JSONObject tzJsonObj = new JSONObject();
			
			try {
				tzJsonObj.putOpt("zone_id", mZoneId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				tzJsonObj.putOpt("country_code", mCountryCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			try {
				tzJsonObj.putOpt("zone_name", mZoneName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				tzJsonObj.putOpt("country_name", mCountryName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				tzJsonObj.putOpt("abbreviation", mAbbreviation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				tzJsonObj.putOpt("gmt_offset", mGmtOffset);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				tzJsonObj.putOpt("dst", mDst);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return tzJsonObj;
		}
	}
}
