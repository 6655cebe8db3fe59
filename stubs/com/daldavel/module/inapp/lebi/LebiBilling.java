package com.daldavel.module.inapp.lebi;

import com.daldavel.module.inapp.DefaultBilling;

import org.json.JSONObject;

/**
 * STAND-IN for the in-app billing hub's Lebi billing (see InApp), which pays through WeChat: it
 * keeps the last WeChat pay result that WeChatPayActivity hands it ({errCode, errStr, transcation,
 * openId}, or null) and pays nothing on it.
 */
public class LebiBilling {
	public static JSONObject weChatPayResult = null;

	public static void setWeChatPayResultData(JSONObject data) {
		DefaultBilling.LogI("LebiBilling WeChat pay result : " + data);
		weChatPayResult = data;
	}
}
