/*
 * Receives the WeChat SDK's payment result and relays it to LebiBilling. The two-argument
 * constructor stores the app id in a static field, which is how the id reaches the instance the
 * system creates with the no-argument constructor. onCreate then builds the SDK handle and passes
 * the launching intent to it, and the SDK calls back onResp, which forwards the pay result and
 * closes the activity.
 */
package com.daldavel.module.inapp.lebi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daldavel.module.inapp.DefaultBilling;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatPayActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static so that a value set through the constructor on one instance is seen by every later
	 * instance; while it stays empty, onCreate creates no api.
	 */
	private static String WECHAT_APPID = "";

	private IWXAPI api;

	private Activity activity = null;

	public WeChatPayActivity() {
	}

	public WeChatPayActivity(Activity _activity, String appId) {
		DefaultBilling.LogI("WeChatPayActivity constructor");
		activity = _activity;
		WECHAT_APPID = appId;
		DefaultBilling.LogI("WeChatPayActivity, set wechat appid : " + WECHAT_APPID);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DefaultBilling.LogI("WeChatPayActivity onCreate");

		View view = new View(this);
		setContentView(view);

		if (WECHAT_APPID.equals("")) {
			DefaultBilling.LogI("WeChatPayActivity, wechat appid is empty.");
		} else {
			DefaultBilling.LogI("WeChatPayActivity createWXAPI start");
			api = WXAPIFactory.createWXAPI(this.getApplicationContext(), WECHAT_APPID);
			api.registerApp(WECHAT_APPID);
			// handleIntent uses this activity as the event handler, so the response carried in the
			// launching intent arrives in onResp.
			api.handleIntent(this.getIntent(), this);
			if (api.isWXAppInstalled()) {
				DefaultBilling.LogI("WeChatPayActivity isWXAppInstalled true");
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {
		DefaultBilling.LogI("WeChatPayActivity onReq");
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
			}
		};
	}

	@Override
	public void onResp(BaseResp resp) {
		DefaultBilling.LogI("WeChatPayActivity onResp");

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			DefaultBilling.LogI("WeChatPayActivity onResp COMMAND_PAY_BY_WX");

			DefaultBilling.LogI("WeChatPayActivity errCode : " + resp.errCode);
			DefaultBilling.LogI("WeChatPayActivity errStr : " + resp.errStr);
			DefaultBilling.LogI("WeChatPayActivity transaction : " + resp.transaction);
			DefaultBilling.LogI("WeChatPayActivity openId : " + resp.openId);


			// On a JSON error the value passed on is null rather than a partial object, so the
			// receiver gets either all four fields or null.
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("errCode", resp.errCode);
				jsonData.put("errStr", resp.errStr);
				jsonData.put("transcation", resp.transaction);
				jsonData.put("openId", resp.openId);
			} catch (Exception e) {
				DefaultBilling.LogI("WeChatPayActivity onResp jsonData exception : ");
				jsonData = null;
				e.printStackTrace();
			}

			DefaultBilling.LogI("WeChatPayActivity onResp data send to LebiBilling");
			LebiBilling.setWeChatPayResultData(jsonData);
		}

		// Runs for every response type, not only payments, so the activity closes after any
		// callback.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DefaultBilling.LogI("WeChatPayActivity onNewIntent");

		// setIntent makes later getIntent calls return this newer intent, which is then handled
		// the same way as the launching one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}
}
