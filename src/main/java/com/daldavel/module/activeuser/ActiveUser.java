/*
 * Returns the device's Android ID through the shared ModuleData instance.
 */
package com.daldavel.module.activeuser;

import com.daldavel.module.C2SModule;
import com.daldavel.module.manager.ModuleData;

public class ActiveUser {
	public static String getDID() {
		return ModuleData.getInstance(C2SModule.weakActivity.get()).getDID();
	}
}
