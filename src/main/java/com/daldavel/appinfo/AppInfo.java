/*
 * Singleton whose getAppId reads the app ID from ModuleData for the activity in
 * C2SModule.weakActivity, which must already be set.
 */
package com.daldavel.appinfo;

import com.daldavel.module.C2SModule;
import com.daldavel.module.manager.ModuleData;

public class AppInfo {
	private static final AppInfo instance = new AppInfo();

	public static AppInfo getInstance() {
		return instance;
	}

	public String getAppId() {
		return ModuleData.getInstance(C2SModule.weakActivity.get()).getAppID();
	}
}
