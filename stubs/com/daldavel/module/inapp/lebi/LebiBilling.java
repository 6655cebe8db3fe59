package com.daldavel.module.inapp.lebi;

import android.app.Activity;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;

import org.json.JSONObject;

/**
 * STAND-IN for the in-app billing hub's Lebi billing (see InApp), which pays through WeChat: a
 * purchase gives WeChatPayActivity the hub's app id and waits for the WeChat pay result that the
 * activity hands it ({errCode, errStr, transcation, openId}, or null). errCode 0 pays it (receipt
 * slot 12, LEBI_BILLINGNUM, is the transaction), -2 cancels it, anything else or null fails it.
 */
public class LebiBilling {
	/** The hub whose purchase waits for WeChat's answer, and that purchase; hub is null when none waits. */
	private static InApp hub = null;
	private static String pid;
	private static int count;
	private static String uid;
	private static String transactionId;

	public static void pay(InApp inApp, Activity activity, String pid, int count, String uid, String transactionId) {
		new WeChatPayActivity(activity, inApp.appId);
		hub = inApp;
		LebiBilling.pid = pid;
		LebiBilling.count = count;
		LebiBilling.uid = uid;
		LebiBilling.transactionId = transactionId;
	}

	public static void setWeChatPayResultData(JSONObject data) {
		DefaultBilling.LogI("LebiBilling WeChat pay result : " + data);
		InApp paying = hub;
		hub = null;
		if (paying == null) {
			return;
		}
		int errCode = data == null ? -1 : data.optInt("errCode", -1);
		if (errCode == 0) {
			String[] paid = new String[13];
			paid[12] = data.optString("transcation", null);
			paying.bought(pid, count, uid, transactionId, paid);
		} else if (errCode == -2) {
			paying.callback.BUY_CANCELED(pid, count, "BUY_CANCELED", transactionId, data.optString("errStr", null));
		} else {
			paying.callback.BUY_FAILED(pid, count, "BUY_FAILED", transactionId, new InAppCallback.ErrorStateValue("WeChat pay failed",
					String.valueOf(errCode), data == null ? null : data.optString("errStr", null)));
		}
	}
}
