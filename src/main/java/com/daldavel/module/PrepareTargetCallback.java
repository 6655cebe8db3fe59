/*
 * Receives the store-target choice that Prepare asks the library for and finishes that
 * preparation. When targeting succeeds with target 8, it tears down the library, saves the target
 * in the helper, and initializes again with the flags, app id and pid list read from the Prepare
 * argument. A missing pid list, any other target, or a targeting failure is reported by posting a
 * runnable to the UI thread with the same handler and argument.
 */
package com.daldavel.module;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.inapp.SelectTargetCallback;

class PrepareTargetCallback implements SelectTargetCallback {
	private final C2SModuleArgument targetingArg;
	private final C2SModuleCompletionHandler handlerForCompletion;

	PrepareTargetCallback(C2SModuleArgument targetingArg, C2SModuleCompletionHandler handlerForCompletion) {
		this.targetingArg = targetingArg;
		this.handlerForCompletion = handlerForCompletion;
	}

	@Override
	public void TARGETING_SUCCESS(int target) {
		if (target == 8) {
			C2SModuleInapp.inapp.libInApp.iapUninitialize();
			
			C2SModuleInapp.inapp.helper.setInappTarget(target);

			boolean isLogged = targetingArg.getBoolean("showLog");
			boolean isStage = targetingArg.getBoolean("useStaging");
			boolean useAutoVerify = targetingArg.getBoolean("autoVerify");

			String appId = AppInfo.getInstance().getAppId();
	        if (targetingArg.containsKey("inappId")) {
	        	appId = targetingArg.getString("inappId");
	        }

			String[] pids = null;
			// Same copying rule as in initialize: copying stops at the first non-String element,
			// leaving the remaining slots null.
			Object nativePid[] = (Object[])targetingArg.getObject("pidList");
			if (nativePid != null) {
				pids = new String[nativePid.length];

				int index = 0;
				for (Object object : nativePid) {
					if (object instanceof String) {
						pids[index] = (String)object;
						index++;
					} else {
						break;
					}
				}
			}
			
			if (pids == null) {
				C2SModuleInapp.weakActivity.get().runOnUiThread(new PrepareEmptyPidRunnable(this, handlerForCompletion, targetingArg));
			} else {
				C2SModuleInapp.inapp.libInApp.setLogged(isLogged);

				if(isStage) {
					C2SModuleInapp.inapp.libInApp.iapUseTestServer();
				}

				// This success path posts nothing itself, so handlerForCompletion is not called
				// here.
				C2SModuleInapp.inapp.libInApp.iapInitialize(target, pids, appId, useAutoVerify);
			}
		} else {
			C2SModuleInapp.weakActivity.get().runOnUiThread(new PrepareTargetMismatchRunnable(this, handlerForCompletion, targetingArg));
		}
	}
	
	@Override
	public void TARGETING_FAILED(final int error) {
		// The failure code is passed on together with the handler and the argument.
		C2SModuleInapp.weakActivity.get().runOnUiThread(new PrepareTargetErrorRunnable(this, handlerForCompletion, targetingArg, error));
	}
}
