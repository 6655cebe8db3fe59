/*
 * Reads one stored user value through the shared ModuleData instance.
 */
package com.daldavel.module.activeuser;

import com.daldavel.module.C2SModule;
import com.daldavel.module.manager.ModuleData;

public class ActiveUserData {
	public enum DATA_INDEX { COUNTRY, SERVER_ID }

	public static String get(DATA_INDEX index) {
		ModuleData data = ModuleData.getInstance(C2SModule.weakActivity.get());
		// Any index other than COUNTRY reads the server id, and COUNTRY falls back to the device
		// country when none is stored.
		return index == DATA_INDEX.COUNTRY ? data.getCountry() : data.getServerId();
	}
}
