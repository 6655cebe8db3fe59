/*
 * Builds JSON request bodies for the promotion server's endpoints and parses JSON reply text into
 * plain public-field holders. Each api method makes an optional "promotion" object and passes it
 * to generateRequestObject, which adds "user" and "game" sections filled from Configuration and
 * device queries. The method then posts the serialized body to a path under the NEW_PROMOTION base
 * URL through a fresh HttpClient and leaves the reply to the given listener. The Response classes
 * parse reply strings of matching shape and catch JSONException themselves, so bad input leaves
 * fields at whatever was set before the failure. The static additional-info string set through
 * setAddtionalInfo goes into the game section of every request built here.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.base.Android;
import com.daldavel.module.hivepromotion.base.HttpClient;
import com.daldavel.module.hivepromotion.base.UrlManager;
import com.daldavel.module.manager.ModuleData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionNetwork {

	/**
	 * Created eagerly when the class loads; with the constructor private, getInstance is the only
	 * way to reach it.
	 */
	private static PromotionNetwork promotionNetwork = new PromotionNetwork();

	public static PromotionNetwork getInstance() {
		return promotionNetwork;
	}

	private PromotionNetwork() {
	}

	/**
	 * Returns {"user", "game", "promotion"}; when jsonObjPromotion is null, org.json's put removes
	 * the key, so the body has no "promotion" entry. On JSONException the object built so far is
	 * returned, so the result is never null but may lack sections.
	 */
	public JSONObject generateRequestObject(JSONObject jsonObjPromotion) {
		JSONObject jsonObjParam = null;

		Context context = Configuration.getContext();

		jsonObjParam = new JSONObject();
		try {
			JSONObject jsonObjUser = new JSONObject();
			// A null uid or null vid is sent as ""; only a non-null but empty vid gets the
			// replacement value noted below.
			jsonObjUser.put("uid", Configuration.getUid() != null ? Configuration.getUid() : "");
			// an empty vid is sent as "-703"
			jsonObjUser.put("vid", Configuration.getVid() != null
					? (TextUtils.isEmpty(Configuration.getVid()) ? "-703" : Configuration.getVid()) : "");
			jsonObjUser.put("world", Configuration.getServerId());

			jsonObjUser.put("did", Configuration.getDid());

			jsonObjUser.put("mac", Android.getMacAddress(context));
			jsonObjUser.put("mcc", Android.getMobileCountryCode(context));

			// gaid(Google Advertising ID, android x)
			jsonObjUser.put("advertising_id", Configuration.getAdvertisingId());

			jsonObjUser.put("imei", Android.getDeviceID(context));
			// limit add tracking(android x)
			jsonObjUser.put("is_limit_ad_tracking", Configuration.getIsLimitAdTracking());

			// Device(Phone/Tablet)
			Point size = Android.getDisplaySize(context);
			// Display size goes out as strings rather than numbers, e.g. a 1080x1920 screen sends
			// "1080" and "1920".
			jsonObjUser.put("width", String.valueOf(size.x));
			jsonObjUser.put("height", String.valueOf(size.y));
			jsonObjUser.put("device", Android.getDeviceModel());
			jsonObjUser.put("os_version", Android.getOSVersion());

			JSONObject jsonObjGame = new JSONObject();
			jsonObjGame.put("appid", Configuration.getAppId());
			jsonObjGame.put("app_version", Android.getAppVersion(context));
			jsonObjGame.put("app_versioncode", Android.getAppVersionCode(context));
			jsonObjGame.put("lib_version", Configuration.getHivePromotionModuleVersion());

			//addtional_info (developer can add info)
			jsonObjGame.put("additionalinfo", getAddtionalInfo());

			// ModuleData writes extra entries into jsonObjUser in place before it is attached;
			// with no configured context this step is skipped and the user section has only the
			// fields above.
			if (Configuration.getContext() != null) {
				ModuleData.getInstance(context).addNetworkDataFromJson(jsonObjUser);
			}

			jsonObjParam.put("user", jsonObjUser);
			jsonObjParam.put("game", jsonObjGame);
			jsonObjParam.put("promotion", jsonObjPromotion);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObjParam;
	}

	/**
	 * Parsed reply for the init call; count is stored as the server reports it and is not derived
	 * from webview_infos.size().
	 */
	public static class ResponseInit {
		//json_data
		public String rawdata = null;

		//result
		public int result_code;
		public String result_message;

		//initial data
		public int count;

		//webview
		public ArrayList<WebviewInfo> webview_infos = new ArrayList<WebviewInfo>();

		public static class WebviewInfo
		{
			public String rawdata = null;
			public String url				= null;
			public String type_webview = null;
			public String content_key	= null;

			// additional params
			public int pid					= 0;
			public int state				= 0;
			public Badge badge			= null;	// badge info
			public String style			= null;

			/**
			 * Every key is read with opt*, so a missing key gives "" for strings and 0 for ints
			 * instead of failing; badge stays null unless "badge" is a JSON object.
			 */
			public WebviewInfo(JSONObject jsonObj) {
				//result
				rawdata = jsonObj.toString();
				//webview{
				url = jsonObj.optString("url");
				type_webview = jsonObj.optString("type_webview");
				content_key = jsonObj.optString("content_key");
				//params
				pid = jsonObj.optInt("pid");
				state = jsonObj.optInt("state");
				JSONObject jsonObjBadge = jsonObj.optJSONObject("badge");
				if( (jsonObjBadge != null) ) {
					badge = new Badge(jsonObjBadge);
				}else{
					badge = null;
				}
				style = jsonObj.optString("style");
			}

			/**
			 * Labels url as url_landing and state as state_activation, so log text differs from
			 * the JSON key names.
			 */
			public String toString() {
				StringBuilder retVal = new StringBuilder();
				retVal.append("url_landing=").append(url)
						.append(", type_webview=").append(type_webview)
						.append(", content_key=").append(content_key);
				//parmas
				retVal.append(", pid=").append(pid)
						.append(", state_activation=").append(state)
						.append(", badge={").append(badge != null ? badge.toString() : null).append("}, style=").append(style);
				return retVal.toString();
			}

			/**
			 * All three keys are required; getString or getInt throws at the first missing one and
			 * later fields keep their defaults, e.g. no "startdate" leaves type_badge set and both
			 * ints at 0.
			 */
			public static class Badge
			{
				public String rawdata = null;
				public String type_badge;
				public int startdate;
				public int expire;
				public Badge(JSONObject jsonObj) {
					try {
						//result
						rawdata = jsonObj.toString();
						type_badge = jsonObj.getString("type_badge");
						startdate = jsonObj.getInt("startdate");
						expire = jsonObj.getInt("expire");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public String toString() {
					return "type_badge="+type_badge+", startdate="+startdate+", expire="+expire;
				}
			}
		}

		/**
		 * The required keys are read in order and a failure stops parsing with earlier fields
		 * kept, e.g. a reply lacking "count" has result_code and result_message set, count 0 and
		 * no webviews. A missing "webview" array returns with an empty list; an element that is
		 * not an object ends the loop, keeping the entries already added.
		 */
		public ResponseInit(String responseContent) {
			rawdata = responseContent;

			try {
				JSONObject jsonObj = new JSONObject(rawdata);

				//result
				this.result_code = jsonObj.getInt("result_code");
				this.result_message = jsonObj.getString("result_message");

				//initial data
				this.count = jsonObj.getInt("count");

				//webview{
				JSONArray jsonArrayWebview = jsonObj.optJSONArray("webview");
				if(jsonArrayWebview == null)
					return;

				for(int i = 0; i < jsonArrayWebview.length(); i++) {
					JSONObject jsonObj_Webview = jsonArrayWebview.getJSONObject(i);
					WebviewInfo webviewInfo = new WebviewInfo(jsonObj_Webview);
					webview_infos.add(webviewInfo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String toString() {
			StringBuilder retVal = new StringBuilder();

			//result
			retVal.append("result_code=").append(this.result_code)
					.append(", result_message=").append(this.result_message)
					//initial data
					.append(", count_webview=").append(this.count)
					//webview
					.append(", webview=[");

			for (int i = 0; i < (webview_infos == null ? 0 : webview_infos.size()); i++) {
				if (i > 0) {
					retVal.append(", ");
				}

				retVal.append("{");
				retVal.append(webview_infos.get(i).toString());
				retVal.append("}");
			}
			retVal.append("]");

			return retVal.toString();
		}
	}

	/**
	 * Uses opt* reads, so once a non-empty reply parses, missing keys turn the -1 and null
	 * defaults into 0 and "". Empty or null content throws into the constructor's own catch,
	 * leaving every field at its declared default.
	 */
	public static class ResponseReview {
		public int		result_code			= -1;
		public String	result_message		= null;
		public int state = -1;
		public String url = null;
		public String	language			= null;
		public String	label_title			= null;
		public String	label_msg			= null;

		/**
		 * Each key string is both the JSON label name and the fallback text when that label is
		 * absent, e.g. no "ok" entry makes label_ok "ok".
		 */
		public final String key_ok = "ok";
		public String	label_ok			= null;
		public final String key_no = "no";
		public String	label_no			= null;
		public final String key_next = "next";
		public String	label_next			= null;
		private String originalJson 			= null;

		public ResponseReview(String responseContent){
			this.originalJson = responseContent;

			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jsonObj = new JSONObject(originalJson);
				this.result_code = jsonObj.optInt("result_code");
				this.result_message = jsonObj.optString("result_message");
				this.state = jsonObj.optInt("state");

				// url and labels are read only when state is 1; if "label" is not an object the
				// label fields stay null, not their fallbacks.
				if( state == 1 ) {
					this.url		= jsonObj.optString("url");

					JSONObject jsonObj_sub = jsonObj.optJSONObject("label");
					if( (jsonObj_sub != null) ) {
						this.label_title = jsonObj_sub.optString("title");
						this.label_msg   = jsonObj_sub.optString("msg");
						this.label_ok = jsonObj_sub.optString(key_ok, key_ok);
						this.label_no	 = jsonObj_sub.optString(key_no, key_no);
						this.label_next	= jsonObj_sub.optString(key_next, key_next);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String toString()
		{
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(result_code)
			.append(", result_message=").append(result_message)
			.append(", state=").append(state);

			// The url and label part is appended only for state 1, mirroring the parsing rule.
			if( state == 1 )
			{
				retVal.append("url=").append(url)
				.append("label:{")
				.append("label_title=").append(label_title)
				.append("label_msg=").append(label_msg)
				.append("label_ok=").append(label_ok)
				.append("label_no=").append(label_no)
				.append("label_next").append(label_next)
				.append("}");
			}

			return retVal.toString();
		}
	}

	/**
	 * Unlike ResponseReview, both keys are required via getInt and getString; a missing
	 * result_code leaves -1 and null, a missing result_message leaves only that null.
	 */
	public static class ResponseReviewClick {
		public int result_code = -1;
		public String result_message = null;
		private String originalJson = null;

		public ResponseReviewClick(String responseContent) {
			this.originalJson = responseContent;
			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jsonObj = new JSONObject(originalJson);
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike ResponseReview, url is read with no state check; labels fall back to "Exit?" for msg
	 * and to the key names for buttons, but stay null when "label" is not an object.
	 */
	public static class ResponseMoregames {
		public int		result_code			= -1;
		public String	result_message		= null;
		public String	url					= null;
		public String	language			= null;
		public String	label_msg			= null;
		public final String key_more = "more";
		public String	label_more			= null;
		public final String key_close = "close";
		public String	label_close			= null;
		public final String key_cancel = "cancel";
		public String	label_cancel		= null;
		private String originalJson 			= null;

		public ResponseMoregames(String responseContent)
		{
			this.originalJson = responseContent;

			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jsonObj = new JSONObject(originalJson);
				result_code = jsonObj.optInt("result_code");
				result_message = jsonObj.optString("result_message");

				url = jsonObj.optString("url");

				JSONObject jsonObj_sub = jsonObj.optJSONObject("label");
				if( (jsonObj_sub != null) ) {
					this.label_msg   = jsonObj_sub.optString("msg", "Exit?");
					this.label_more = jsonObj_sub.optString(key_more, key_more);
					this.label_close	 = jsonObj_sub.optString(key_close, key_close);
					this.label_cancel	= jsonObj_sub.optString(key_cancel, key_cancel);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String toString()
		{
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(result_code)
			.append(", result_message=").append(result_message)
			.append("url=").append(url)
			.append("label:{")
			.append("label_msg=").append(label_msg)
			.append("label_more=").append(label_more)
			.append("label_close=").append(label_close)
			.append("label_cancel=").append(label_cancel)
			.append("}");

			return retVal.toString();
		}
	}

	/**
	 * Same required-key parsing as ResponseReviewClick.
	 */
	public static class ResponseMoregamesClick {
		public int result_code = -1;
		public String result_message = null;
		private String originalJson = null;

		public ResponseMoregamesClick(String responseContent) {
			this.originalJson = responseContent;
			try {
				if(TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jsonObj = new JSONObject(originalJson);
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Process-wide: a value set here is added to every later request from generateRequestObject
	 * until replaced.
	 */
	private static String addtionalInfo = null;
	public static void setAddtionalInfo(String addtionalInfo) {
		PromotionNetwork.addtionalInfo = addtionalInfo;
	}

	/**
	 * A null or empty value is sent as "".
	 */
	public static String getAddtionalInfo() {
		return TextUtils.isEmpty(addtionalInfo) ? "" : addtionalInfo;
	}

	/**
	 * forced is sent as "on" or "off" and pid is always 0; the body goes to base URL + "/api/init"
	 * through a new HttpClient per call.
	 */
	public void apiInit(String content_key, Promotion.PromotionWebviewType type_webview, Boolean forced, HttpClient.HttpRequestListener httpListener) {

		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("content_key", content_key);
			jsonObjPromotion.put("pid", 0);
			jsonObjPromotion.put("type_webview", type_webview.getValue());
			jsonObjPromotion.put("forced", forced ? "on" : "off");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject jsonObjParam = generateRequestObject(jsonObjPromotion);

		String body = jsonObjParam.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION)+"/api/init";

		HttpClient httpClient = new HttpClient(url);
		httpClient.requestHttp(body, httpListener);

	}

	/**
	 * Sends only the user and game sections, since the null promotion leaves that key out.
	 */
	public void apiReview(HttpClient.HttpRequestListener httpListener) {

		JSONObject jsonObjParam = generateRequestObject(null);

		String body = jsonObjParam.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION)+"/api/review";

		HttpClient httpClient = new HttpClient(url);
		httpClient.requestHttp(body, httpListener);
	}

	/**
	 * userSelected goes into the promotion section as "type_button", sent to "/api/review/click".
	 */
	public void apiReviewClick(String userSelected, HttpClient.HttpRequestListener httpListener) {

		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("type_button", userSelected);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject jsonObjParam = generateRequestObject(jsonObjPromotion);

		String body = jsonObjParam.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION)+"/api/review/click";

		HttpClient httpClient = new HttpClient(url);
		httpClient.requestHttp(body, httpListener);

	}

	/**
	 * Same body shape as apiReview, posted to "/api/moregames".
	 */
	public void apiMoregames(HttpClient.HttpRequestListener httpListener) {

		JSONObject jsonObjParam = generateRequestObject(null);

		String body = jsonObjParam.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION)+"/api/moregames";

		HttpClient httpClient = new HttpClient(url);
		httpClient.requestHttp(body, httpListener);
	}

	/**
	 * Mirrors apiReviewClick but posts to "/api/moregames/click".
	 */
	public void apiMoregamesClick(String userSelected, HttpClient.HttpRequestListener httpListener) {

		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("type_button", userSelected);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject jsonObjParam = generateRequestObject(jsonObjPromotion);

		String body = jsonObjParam.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION)+"/api/moregames/click";

		HttpClient httpClient = new HttpClient(url);
		httpClient.requestHttp(body, httpListener);

	}

	/**
	 * ua 파라미터 요청
	 */
	public void appInvitationData(HttpClient.HttpRequestListener httpListener) {

		// Sends the user and game sections with no promotion, to "/ua/user".
		JSONObject jsonObjParam = generateRequestObject(null);

		String body = jsonObjParam.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION)+"/ua/user";

		HttpClient httpClient = new HttpClient(url);
		httpClient.requestHttp(body, httpListener);

	}

	private static Object checkNull(String value){
		Object jsonValue = value;

		if(TextUtils.isEmpty(value))  {
			jsonValue = JSONObject.NULL;
		}else{
			if(TextUtils.equals("null", value)) {
				jsonValue = JSONObject.NULL;
			}
		}
		return jsonValue;
	}
}
