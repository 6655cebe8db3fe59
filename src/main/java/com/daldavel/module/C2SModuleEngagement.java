/*
 * Holds two pieces of shared state: the engagement listener, and a queue of schemes that arrived
 * before a listener or host activity existed. Setting the listener replays that queue in arrival
 * order. ProcessScheme passes the scheme to UserEngagement, which calls back with either an event
 * or a failure; events whose host is game go to the game handler and all others to the hive
 * handler. ConsumeCoupon builds a coupon request from the argument, the signed-in user and the
 * server state, then reports the server's verdict through the handler or the delegate.
 */
package com.daldavel.module;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.engagement.C2SModuleEngagementManager;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.userengagement.UserEngagement;
import com.daldavel.module.userengagement.UserEngagementCoupon;
import com.daldavel.module.userengagement.UserEngagementCouponCB;
import com.daldavel.module.userengagement.UserEngagementCouponPlatformType;
import com.daldavel.module.userengagement.UserEngagementCouponResult;
import com.daldavel.module.userengagement.UserEngagementEventCB;
import com.daldavel.module.userengagement.UserEngagementNetwork;
import com.daldavel.module.userengagement.UserEngagementProcessResult;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The engagement API: ProcessScheme turns a deep link or push action into an event through
 * UserEngagement and hands it to the engagement manager; ConsumeCoupon redeems a coupon on the
 * coupon server. Schemes that arrive before the manager has started wait for it.
 */
public class C2SModuleEngagement {
	private static C2SModuleEngagementManager.OnProcessEngagement listener = null;
	/**
	 * Only the argument is queued, so a replayed scheme runs without its original handler.
	 */
	private static final ArrayList<C2SModuleArgument> pendingSchemes = new ArrayList<>();

	public static void LogD(String msg) {
		Log.d("C2SModuleEngagement", msg);
	}

	public static void setHiveEngagementListener(C2SModuleEngagementManager.OnProcessEngagement engagementListener) {
		listener = engagementListener;
		// Copied and cleared before replaying because a replayed scheme is queued again while
		// C2SModule.weakActivity is still null; adding to the list being iterated would throw
		// ConcurrentModificationException.
		ArrayList<C2SModuleArgument> schemes = new ArrayList<>(pendingSchemes);
		pendingSchemes.clear();
		for (C2SModuleArgument arg : schemes) {
			ProcessScheme(arg, null);
		}
	}

	/** Runs the events that wait for a signed-in user. */
	public static void tryToProcessHiveEngagement() {
		// Does nothing until a listener is set.
		if (listener != null) {
			listener.onProcessEngagement();
		}
	}

	public static C2SModuleError ProcessScheme(String jsonArg) {
		return ProcessScheme(jsonArg, null);
	}

	public static C2SModuleError ProcessScheme(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			// Null or empty text leaves arg null, which the next overload rejects with InvalidArg.
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = C2SModule.gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return ProcessScheme(arg, handler);
	}

	public static C2SModuleError ProcessScheme(C2SModuleArgument arg) {
		return ProcessScheme(arg, null);
	}

	/**
	 * {"scheme": "<uri>", "from": "<module>"}: a scheme or host that UserEngagement refuses answers
	 * InvalidArg at once; an accepted one completes the handler, if any, with the argument.
	 */
	public static C2SModuleError ProcessScheme(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null || TextUtils.isEmpty(arg.getString("scheme"))) {
			return new C2SModuleError("scheme is missing", C2SModuleError.Code.InvalidArg);
		}
		// Returns success even though nothing has run yet; the scheme waits for
		// setHiveEngagementListener.
		if (listener == null || C2SModule.weakActivity == null) {
			pendingSchemes.add(arg);
			return new C2SModuleError();
		}
		final String from = arg.getString("from");
		// A one-element array lets the anonymous callback record a failure. Only a failure
		// reported before processEngagementScheme returns changes the returned error or stops the
		// handler.
		final C2SModuleError[] result = { new C2SModuleError() };
		UserEngagement.getInstance(C2SModule.weakActivity.get()).processEngagementScheme(arg.getString("scheme"), new UserEngagementEventCB() {
			@Override
			public void onReceiveEvent(String event) {
				String host = null;
				try {
					// The host is read from events[0].event.host of the event JSON; unreadable
					// JSON leaves host null.
					host = new JSONObject(event).getJSONArray("events").getJSONObject(0).getJSONObject("event").getString("host");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the exact host game goes to the game handler; any other host, null
				// included, goes to the hive handler.
				if ("game".equals(host)) {
					listener.onProcessGameEngagement(from, event);
				} else {
					listener.onProcessHiveEngagement(from, event);
				}
			}

			@Override
			public void onFailedWithScheme(UserEngagementProcessResult processResult) {
				result[0] = new C2SModuleError(processResult.toString(), C2SModuleError.Code.InvalidArg);
			}
		});
		// The handler gets the caller's own argument and a null error, and is skipped when the
		// scheme failed.
		if (handler != null && result[0].getCodeToInteger() == 0) {
			handler.onComplete(arg, null);
		}
		return result[0];
	}

	public static C2SModuleError ConsumeCoupon(String jsonArg) {
		return ConsumeCoupon(jsonArg, null);
	}

	public static C2SModuleError ConsumeCoupon(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = C2SModule.gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return ConsumeCoupon(arg, handler);
	}

	/**
	 * {"couponId", "language", "additionalInfo"}: the coupon server's verdict completes the handler
	 * (or the delegate, under EngagementConsumeCoupon) with {code, msg}; any code but success is a
	 * FailOperation error, and an unreadable answer a NetworkError.
	 */
	public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null || TextUtils.isEmpty(arg.getString("couponId"))) {
			return new C2SModuleError("couponId is missing", C2SModuleError.Code.InvalidArg);
		}
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementConsumeCoupon, arg, error);
				}
			};
		}
		// A final copy, because the anonymous coupon callback can only capture effectively final
		// locals.
		final C2SModuleCompletionHandler couponHandler = handler;
		UserEngagementNetwork.UserEngagementServerType serverType;
		// LIVE_SERVER, and any state other than staging or sandbox, maps to Live.
		switch (ModuleManager.getInstance().getServerState()) {
			case STAGING_SERVER: serverType = UserEngagementNetwork.UserEngagementServerType.Staging; break;
			case SANDBOX_SERVER: serverType = UserEngagementNetwork.UserEngagementServerType.Sandbox; break;
			default: serverType = UserEngagementNetwork.UserEngagementServerType.Live; break;
		}
		C2SModuleLoginUserInfo user = C2SModuleLoginUserInfo.getInstance();
		// C2SModule.weakActivity must be set and hold a live activity, otherwise the dereferences
		// below throw.
		Activity activity = C2SModule.weakActivity.get();
		// Besides the argument's fields, the coupon carries the signed-in vid and uid, the device
		// ID, the current time in milliseconds as text, and the package name.
		UserEngagementCoupon coupon = new UserEngagementCoupon(UserEngagementCouponPlatformType.UserEngagementCouponPlatformTypeK, serverType,
				arg.getString("couponId"), arg.getString("language"), user.getVid(), user.getUid(), ActiveUser.getDID(),
				arg.getString("additionalInfo"), String.valueOf(System.currentTimeMillis()), activity.getPackageName());
		UserEngagement.getInstance(activity).consumeCoupon(coupon, new UserEngagementCouponCB() {
			@Override
			public void onConsumeCouponCompleted(UserEngagementCouponResult result, String msg) {
				C2SModuleArgument resultArg = new C2SModuleArgument();
				resultArg.put("code", result.toInteger());
				resultArg.put("msg", msg);
				C2SModuleError error = null;
				// A network failure is told apart from other refusals; success leaves the error
				// null.
				if (result == UserEngagementCouponResult.UserEngagementCouponResultNetworkError) {
					error = new C2SModuleError(msg, C2SModuleError.Code.NetworkError);
				} else if (result != UserEngagementCouponResult.UserEngagementCouponResultSuccess) {
					error = new C2SModuleError(msg, C2SModuleError.Code.FailOperation);
				}
				couponHandler.onComplete(resultArg, error);
			}
		});
		// Success here means only that the request was started; the verdict arrives later through
		// couponHandler.
		return new C2SModuleError();
	}
}
