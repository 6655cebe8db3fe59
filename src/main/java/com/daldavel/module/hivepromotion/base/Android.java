/*
 * Static helpers in which most identity values are delegated to the shared ModuleData, while
 * screen sizes, status bar height and build values are read from the platform directly.
 */
package com.daldavel.module.hivepromotion.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import com.daldavel.module.manager.ModuleData;

/**
 * The device and app values that the promotion requests and views use.
 */
public class Android {

	/**
	 * Returns the same value as getDeviceID: the Android ID.
	 */
	public static String getAndroidId(Context context) {
		return ModuleData.getInstance(context).getDeviceID();
	}

	/** The static method's result, or null when the class or method is absent or fails. */
	public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
		try {
			// The method is looked up by the arguments' runtime classes, so a parameter declared
			// as a primitive, interface or superclass does not match and null comes back; a null
			// argument also ends in null.
			Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = args[i].getClass();
			}
			return Class.forName(className).getMethod(methodName, types).invoke(null, args);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		return ModuleData.getInstance(context).getMacAddress();
	}

	public static String getMobileCountryCode(Context context) {
		return ModuleData.getInstance(context).getMobileCountryCode();
	}

	public static String getDeviceID(Context context) {
		return ModuleData.getInstance(context).getDeviceID();
	}

	/** The size of the screen area that apps use, in pixels. */
	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	/** The whole screen, system bars included, in pixels. */
	public static Point getRealDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		return size;
	}

	public static int getStatusBarHeight() {
		Resources resources = Resources.getSystem();
		// Reads the system's status_bar_height dimension, and returns 0 when the platform defines
		// none.
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		return ModuleData.getInstance(context).getAppVersion();
	}

	public static int getAppVersionCode(Context context) {
		try {
			// Reads versionCode of the app's own package, returning 0 if the package manager
			// cannot find it.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
