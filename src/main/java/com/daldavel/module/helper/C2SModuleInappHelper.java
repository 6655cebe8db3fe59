package com.daldavel.module.helper;

import android.content.Context;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;

/**
 * The in-app module's market: the target named by the initialize argument ("target"), changed by
 * setInappTarget; and its restore data, the unfinished purchase that the billing hub keeps for that
 * market in the preferences RESTORE_DATA.
 */
public class C2SModuleInappHelper {
	public static final String RESTORE_DATA = "inapp_restore";

	private final C2SModuleArgument arg;
	/**
	 * Stays -1 until getTarget reads a target or setInappTarget sets one. Until then
	 * isExistRestoreData looks up the key "-1".
	 */
	private int target = -1;

	public C2SModuleInappHelper(C2SModuleArgument arg) {
		this.arg = arg;
	}

	/** The target, or -1 with InvalidArg written into error when the argument names none. */
	public int getTarget(C2SModuleError error) {
		if (!arg.containsKey("target")) {
			error.message = "target is empty";
			error.code = C2SModuleError.Code.InvalidArg;
			return -1;
		}
		// Kept so that isExistRestoreData checks this target.
		target = arg.getInteger("target");
		return target;
	}

	public void setInappTarget(int target) {
		this.target = target;
	}

	public boolean isExistRestoreData() {
		// The key is the target number as text; for example, target 8 is looked up under "8".
		return C2SModule.weakActivity.get().getSharedPreferences(RESTORE_DATA, Context.MODE_PRIVATE).contains(String.valueOf(target));
	}
}
