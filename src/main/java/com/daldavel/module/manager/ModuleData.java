/*
 * Lazily builds one shared instance that loads ModuleDataProperties once, then answers each getter
 * live from the platform or from those properties. Country and time zone prefer the values stored
 * in the properties and fall back to the device's. addNetworkDataFromJson copies them into a
 * request body.
 */
package com.daldavel.module.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.daldavel.module.C2SModuleLoginUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device, app and user values that the modules send with their requests: read from the
 * device, the app, the signed-in user and ModuleDataProperties.
 */
public class ModuleData {
	private static ModuleData instance = null;
	private final Context context;

	/**
	 * Holds the application context, so the shared instance keeps no activity alive.
	 */
	private ModuleData(Context context) {
		this.context = context.getApplicationContext();
		ModuleDataProperties.setContext(this.context);
		// Loaded when the instance is built; the getters then read what was loaded.
		ModuleDataProperties.loadProperties();
	}

	public static synchronized ModuleData getInstance(Context context) {
		// The context of the first call wins, and later contexts are ignored.
		if (instance == null) {
			instance = new ModuleData(context);
		}
		return instance;
	}

	public String getAppID() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getDeviceID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * DID and device ID are the same value.
	 */
	public String getDID() {
		return getDeviceID();
	}

	public String getVID() {
		return C2SModuleLoginUserInfo.getInstance().getVid();
	}

	public String getDeviceCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getHiveCountry() {
		return ModuleDataProperties.getProperty(ModuleDataProperties.MODULE_DATA_HIVE_COUNTRY);
	}

	/** The country the server gave, else the device's. */
	public String getCountry() {
		String hiveCountry = getHiveCountry();
		// E.g. a stored hive country "KR" is returned even on a device set to "US", and with none
		// stored the result is "US".
		return hiveCountry != null ? hiveCountry : getDeviceCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getGameLanguage() {
		return getLanguage();
	}

	public String getServerId() {
		return ModuleDataProperties.getProperty("server_id");
	}

	public String getMobileCountryCode() {
		// The operator string is the MCC followed by the MNC, e.g. "45005" gives MCC "450" and MNC
		// "05"; fewer than three characters gives "".
		String operator = getNetworkOperator();
		return operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	public String getMobileNetworkCode() {
		String operator = getNetworkOperator();
		// Exactly three characters hold a country code but no network code, so the result here is
		// "".
		return operator.length() > 3 ? operator.substring(3) : "";
	}

	private String getNetworkOperator() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephony == null ? null : telephony.getNetworkOperator();
		// No telephony service or no operator reads as "", so the substrings above never see null.
		return operator == null ? "" : operator;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Any failure, such as a missing Wi-Fi service, returns null.
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** The advertising id belongs to an ad service that this build does not include. */
	public String getSyncAdvertisingID() {
		return null;
	}

	public boolean getSyncIsLimitAdTracking() {
		return false;
	}

	/** The stored time zone, else the device's: {"id", "offset" in seconds}. */
	public JSONObject getTimezone() {
		try {
			// A stored zone is returned as parsed, and a malformed one yields null rather than the
			// device zone.
			String stored = ModuleDataProperties.getProperty(ModuleDataProperties.MODULE_DATA_TIMEZONE);
			if (stored != null) {
				return new JSONObject(stored);
			}
			TimeZone timeZone = TimeZone.getDefault();
			JSONObject json = new JSONObject();
			json.put("id", timeZone.getID());
			// The offset is taken at the current instant, daylight saving included: UTC+9 is
			// 32400000 ms, giving 32400.
			json.put("offset", timeZone.getOffset(System.currentTimeMillis()) / 1000);
			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Adds the shared country and time zone fields to a request body, replacing any there. */
	public void addNetworkDataFromJson(JSONObject json) {
		try {
			// JSONObject.put with a null value removes the key, so a missing hive country or time
			// zone leaves that field out.
			json.put("hive_country", getHiveCountry());
			json.put("device_country", getDeviceCountry());
			json.put("timezone", getTimezone());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
