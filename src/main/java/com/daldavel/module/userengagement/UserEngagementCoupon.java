/*
 * Holds the fields of one coupon redemption and sends them as a form-encoded POST through the
 * shared UserEngagementNetwork. consume blocks until the request finishes and returns the response
 * text, or null when no attempt succeeded; UserEngagement calls it from a worker thread. The body
 * carries the coupon fields and, when UserEngagement has an activity, locale, server and timezone
 * values read from ModuleData.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;
import android.net.Uri;

import com.daldavel.module.manager.ModuleData;

import org.json.JSONObject;

public class UserEngagementCoupon implements UserEngagementNetworkInterface {

	private UserEngagementCouponPlatformType mPlatform;
	private UserEngagementNetwork.UserEngagementServerType mServerType;
	private String mCouponCode;
	private String mLanguageCode;
	private String mVid;
	private String mUid;
	private String mDid;
	private String mEtc;
	private String mTimeStamp;
	private String mPackageName;
	private UserEngagementNetwork network;
	
	public UserEngagementCoupon(UserEngagementCouponPlatformType platform, UserEngagementNetwork.UserEngagementServerType serverType, String couponCode, String languageCode, String vid, String uid, String did, String etc, String timeStamp, String packageName) {
		mPlatform = platform;
		mServerType = serverType;
		mCouponCode = couponCode;
		mLanguageCode = languageCode;
		mVid = vid;
		mUid = uid;
		mDid = did;
		mEtc = etc;
		mTimeStamp = timeStamp;
		mPackageName = packageName;
		
		network = UserEngagementNetwork.getInstance();
	}
	
	/**
	 * Runs on the caller's thread; the server type picks which endpoint UserEngagementNetworkType
	 * returns.
	 */
	protected Object consume() {
		return network.processNetwork(setPostDatas(), UserEngagementNetworkType.Consume_Coupon, mServerType);
	}

	/**
	 * Parameters are appended in a fixed order; the platform is sent as its enum string and the
	 * timestamp under the name dummy.
	 */
	private String setPostDatas() {
		
		Uri.Builder builder = new Uri.Builder()
		.appendQueryParameter("lang", mLanguageCode)
		.appendQueryParameter("coupon", mCouponCode)
		.appendQueryParameter("platform", mPlatform.toString())
		.appendQueryParameter("h", mUid)
		.appendQueryParameter("k", mVid)
		.appendQueryParameter("appid", mPackageName)
		.appendQueryParameter("did", mDid)
		.appendQueryParameter("etc", mEtc)
		.appendQueryParameter("dummy", mTimeStamp);
		
		if (UserEngagement.getActivity() != null) {
			Activity activity = UserEngagement.getActivity();
			
			String hiveCountry = ModuleData.getInstance(activity).getHiveCountry();
			String deviceCountry = ModuleData.getInstance(activity).getDeviceCountry();
			String language = ModuleData.getInstance(activity).getLanguage();
			String gameLanguage = ModuleData.getInstance(activity).getGameLanguage();
			String serverId = ModuleData.getInstance(activity).getServerId();
			JSONObject timezoneObj  = ModuleData.getInstance(activity).getTimezone();
			// The timezone is sent as the JSON text of the object, and stays null when ModuleData
			// has none.
			String timezoneStr = null;
			if (timezoneObj != null)
				timezoneStr = timezoneObj.toString();
			
			builder.appendQueryParameter("hive_country", hiveCountry)
			.appendQueryParameter("device_country", deviceCountry)
			.appendQueryParameter("language", language)
			.appendQueryParameter("game_language", gameLanguage)
			.appendQueryParameter("server_id", serverId)
			.appendQueryParameter("timezone", timezoneStr);
		}
		// Returns the percent-encoded name=value pairs joined by ampersands, without a leading
		// question mark, ready to be the POST body.
		return builder.build().getEncodedQuery();
	}
}
