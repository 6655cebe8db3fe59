/*
 * Parses the Initialize JSON, applies serverState, then rebuilds the module set. It clears the
 * shared module list, queues the SocialInitialize handler, and builds each named module in a fixed
 * order: tracking, hiveIAP, hivePromotion, engagement, inapp. The handler is queued before any
 * module starts, so whichever side finishes the initialization, this method or an asynchronous
 * inapp module, can pop it from C2SModule.completionHandlerList.
 */
package com.daldavel.module;

import android.content.Intent;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.engagement.C2SModuleEngagementManager;
import com.daldavel.module.manager.ModuleManager;

/**
 * The social module: holds the signed-in account, and its Initialize starts the modules that the
 * engine names, each with its own sub-argument.
 */
public class C2SModuleSocial extends C2SModule {

	public enum C2SModuleSocialInitStatus { None, Initted }

	public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;
	public boolean isAuthorized = false;
	public String uid = null;
	public String vid = null;

	public static C2SModuleError Initialize(String jsonArg) {
		return Initialize(jsonArg, null);
	}

	public static C2SModuleError Initialize(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Initialize(arg, handler);
	}

	public static C2SModuleError Initialize(C2SModuleArgument arg) {
		return Initialize(arg, null);
	}

	/**
	 * {"serverState": "LIVE_SERVER" | "STAGING_SERVER" | "SANDBOX_SERVER", <module>: {...}}, where a
	 * module is "tracking" (C2STrackingManager's settings), "hiveIAP" ({showLog}), "hivePromotion"
	 * ({showLog}), "engagement" ({}) or "inapp" (C2SModuleInapp.initialize's). The
	 * result {isAuthorized, did} goes to the handler or the delegate under SocialInitialize, once
	 * every module has initialized; a module that sets asyncInitialize completes it itself.
	 */
	public static C2SModuleError Initialize(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		// A null argument names no modules, so the initialization completes at once with success.
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, arg, error);
				}
			};
		}
		if (arg.containsKey("serverState")) {
			try {
				// valueOf needs the exact constant name. An unknown name returns InvalidArg before
				// the module list or any handler is touched, so the handler is never called.
				ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.valueOf(arg.getString("serverState")));
			} catch (IllegalArgumentException e) {
				return new C2SModuleError("unknown serverState " + arg.getString("serverState"), C2SModuleError.Code.InvalidArg);
			}
		}

		// The social instance created by VMInitialize is dropped here too, and gets no further
		// lifecycle calls.
		modules.clear();
		social.initStatus = C2SModuleSocialInitStatus.None;
		completionHandlerList.Push(C2SModuleApi.SocialInitialize, handler);

		boolean asyncInitialize = false;
		C2SModuleError error = new C2SModuleError();
		if (arg.containsKey("tracking")) {
			// The tracker is built from its settings without an initialize call whose error would
			// be checked.
			tracking = new C2SModuleTracker(moduleArgument(arg, "tracking"));
		}
		if (arg.containsKey("hiveIAP")) {
			hiveIAP = new C2SModuleHiveIAP();
			C2SModuleError moduleError = hiveIAP.initialize(moduleArgument(arg, "hiveIAP"));
			// The first failing module's error wins, and later modules are still initialized. For
			// example, if hiveIAP returns FailInitialization and inapp returns NeedLogin,
			// FailInitialization is reported.
			error = error.getCodeToInteger() != 0 ? error : moduleError;
		}
		if (arg.containsKey("hivePromotion")) {
			hivePromotion = new C2SModuleHivePromotion();
			C2SModuleError moduleError = hivePromotion.initialize(moduleArgument(arg, "hivePromotion"));
			error = error.getCodeToInteger() != 0 ? error : moduleError;
		}
		if (arg.containsKey("engagement")) {
			// Only constructed, not kept in a field.
			new C2SModuleEngagementManager();
		}
		if (arg.containsKey("inapp")) {
			inapp = new C2SModuleInapp();
			C2SModuleError moduleError = inapp.initialize(moduleArgument(arg, "inapp"));
			error = error.getCodeToInteger() != 0 ? error : moduleError;
			// When this is set, the inapp module must pop SocialInitialize itself; nothing is
			// popped below on success.
			asyncInitialize = inapp.asyncInitialize;
		}

		if (error.getCodeToInteger() != 0) {
			// Failures pop with a null argument.
			completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
		} else if (!asyncInitialize) {
			social.initStatus = C2SModuleSocialInitStatus.Initted;
			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("isAuthorized", social.isAuthorized);
			delegateArg.put("did", ActiveUser.getDID());
			completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
		}
		// Always success once serverState is accepted; module failures reach only the handler or
		// the delegate.
		return new C2SModuleError();
	}

	/** The sub-argument that names a module; empty when the module is named with no settings. */
	private static C2SModuleArgument moduleArgument(C2SModuleArgument arg, String name) {
		// A module named with a non-object value, such as true, also gets empty settings.
		Object value = arg.getObject(name);
		return value instanceof C2SModuleArgument ? (C2SModuleArgument) value : new C2SModuleArgument();
	}

	/**
	 * The social module does no lifecycle work; every hook below is empty.
	 */
	@Override
	public void onStartInternal() { }

	@Override
	public void onRestartInternal() { }

	@Override
	public void onResumeInternal() { }

	@Override
	public void onPauseInternal() { }

	@Override
	public void onStopInternal() { }

	@Override
	public void onDestroyInternal() { }

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) { }

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { }

	@Override
	public void onNewIntentInternal(Intent intent) { }
}
