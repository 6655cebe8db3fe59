/*
 * Holds per-feature network timeout values, keyed by the short constants, in one static Properties
 * table saved to a private app file. setContext must run first; until then reads return null and
 * writes, loads and stores do nothing. getProperty also enforces NetworkTimeChecker's current
 * minimum on every value it returns.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class NetworkTimeoutProperties {

	public static final String MERCURY_NETWORK_REQUEST = "mercury_rq";
	public static final String MERCURY_NETWORK_WEBVIEW = "mercury_wb";
	public static final String USER_ACQUISITION_NETWORK_REQUEST = "ua_rq";
	public static final String USER_ENGAGEMENT_NETWORK_REQUEST = "ue_rq";
	public static final String ACTIVE_USER_NETWORK_REQUEST = "activeuser_rq";
	public static final String ACTIVE_USER_NETWORK_WEBVIEW = "activeuser_wb";
	public static final String PEPPERMINT_NETWORK_REQUEST = "peppermint_rq";
	public static final String PEPPERMINT_NETWORK_WEBVIEW = "peppermint_wb";
	public static final String LOGIN_CENTER_NETWORK_REQUEST = "logincenter_rq";
	public static final String LOGIN_CENTER_NETWORK_WEBVIEW = "logincenter_wb";
	public static final String PUSH_NETWORK_REQUEST = "push_rq";

	private static Properties networkProp = new Properties();
	private static String networkPropName = "networktimeout.props";

	private static Context context = null;

	public static void setContext(Context _context) {
		if (context == null) {
			// Only the first context is kept, and it is stored as its application context.
			context = _context.getApplicationContext();
		}
	}

	public static String getProperty(String name) {
		if (context == null) {
			return null;
		}

		String value = null;
		try {
			value = networkProp.getProperty(name);
			// A missing key passes null to parseInt and a non-numeric value fails to parse; both
			// throw and the catch returns null. With the minimum at 5000, a stored "3000" comes
			// back as "5000", while "8000" is returned as stored.
			if (Integer.parseInt(value) < NetworkTimeChecker.MIN_TIME_TO_WAIT) {
				value = Integer.toString((int)NetworkTimeChecker.MIN_TIME_TO_WAIT);
			}
		} catch(Exception e) {
			value = null;
		}

		return value;
	}

	public static void setProperty(String name, String value) {
		if (context == null) {
			return;
		}

		// Values are not checked here; a bad value only surfaces as null when read back through
		// getProperty.
		networkProp.setProperty(name, value);
	}

	public static void loadProperties() {
		if(context == null) {
			return;
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean outputOpened = false;

		try {
			try {
				fis = context.openFileInput(networkPropName);
				// load adds the file's entries to the table already in memory without removing
				// other keys.
				networkProp.load(fis);
			} catch(FileNotFoundException fe) {
				// No stored file yet: create an empty one
				try {
					fos = context.openFileOutput(networkPropName, Context.MODE_PRIVATE);
					// Opening and closing at once leaves an empty file, so the next load finds it
					// and reads no entries.
					outputOpened = true;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
				finally {
					if(outputOpened) {
						try {
							fos.close();
						} catch(IOException ioe) { }
					}
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException ioe) { }
			}
		}
	}

	public static void storeProperties() {
		if(context == null) {
			return;
		}

		FileOutputStream fos = null;

		try {
			// Private mode overwrites the previous file.
			fos = context.openFileOutput(networkPropName, Context.MODE_PRIVATE);
			networkProp.store(fos, null);
		} catch(FileNotFoundException fe) {
			fe.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException ioe) { }
			}
		}
	}

	/**
	 * Works without a context and changes only memory until storeProperties runs.
	 */
	public static void removeProperties(String key) {
		networkProp.remove(key);
	}
}
