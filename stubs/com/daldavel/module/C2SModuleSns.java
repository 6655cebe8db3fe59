package com.daldavel.module;

import com.daldavel.module.manager.ModuleEngagement;

/**
 * STAND-IN for the sign-in and social service, which is not part of this build. Login signs in
 * the account that its argument names, with no server; Show and Message complete at once.
 */
public class C2SModuleSns {

	private static C2SModuleError parse(String jsonArg, C2SModuleArgument[] arg) {
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg[0] = C2SModule.gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return null;
	}

	private static C2SModuleCompletionHandler orDelegate(C2SModuleCompletionHandler handler, final C2SModuleApi api) {
		return handler != null ? handler : new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				C2SModule.delegate.C2SModuleResult(api, arg, error);
			}
		};
	}

	public static C2SModuleError Login(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument[] arg = new C2SModuleArgument[1];
		C2SModuleError error = parse(jsonArg, arg);
		return error != null ? error : Login(arg[0], handler);
	}

	/** {uid, uidSessionKey, vid, vidSessionKey}: completes with {uid, vid}. */
	public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null || arg.getString("vid") == null) {
			return new C2SModuleError("no account to sign in", C2SModuleError.Code.InvalidArg);
		}
		C2SModuleSocial social = C2SModule.social;
		social.uid = arg.getString("uid");
		social.vid = arg.getString("vid");
		social.isAuthorized = true;
		C2SModuleLoginUserInfo.getInstance().setLoginUserInfo(social.uid, arg.getString("uidSessionKey"), social.vid, arg.getString("vidSessionKey"));
		ModuleEngagement.setIsLoggedIn(true);

		C2SModuleArgument result = new C2SModuleArgument();
		result.put("uid", social.uid);
		result.put("vid", social.vid);
		orDelegate(handler, C2SModuleApi.SnsLogin).onComplete(result, null);
		return new C2SModuleError();
	}

	public static C2SModuleError Show(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument[] arg = new C2SModuleArgument[1];
		C2SModuleError error = parse(jsonArg, arg);
		return error != null ? error : Show(arg[0], handler);
	}

	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		orDelegate(handler, C2SModuleApi.SnsShow).onComplete(arg, null);
		return new C2SModuleError();
	}

	public static C2SModuleError Message(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument[] arg = new C2SModuleArgument[1];
		C2SModuleError error = parse(jsonArg, arg);
		return error != null ? error : Message(arg[0], handler);
	}

	public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		orDelegate(handler, C2SModuleApi.SnsMessage).onComplete(arg, null);
		return new C2SModuleError();
	}
}
