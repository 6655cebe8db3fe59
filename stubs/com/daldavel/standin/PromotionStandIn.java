package com.daldavel.standin;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the maker's promotion server and its user-acquisition server, at their staging
 * host: /api/init lists the views of the type it is asked for (the offerwall enabled; for "all",
 * badges that started an hour ago, whose day is over, and that start in an hour), /api/review and
 * /api/moregames give the dialogs' texts, the clicks are recorded, /ua/user gives the invite links
 * and campaigns of the asking user, and the pages carry the commands that the promotion views
 * obey. Registered by StandInServer.start().
 */
public class PromotionStandIn {
	static final String HOST = "test-promotion.gateway.example";
	static final String BASE = "http://" + HOST;
	/** The dialog buttons reported to the click routes, as "<path> <type_button>". */
	public static final List<String> clicks = new CopyOnWriteArrayList<>();

	public static void register() {
		StandInServer.route(HOST + "/api/init", (method, uri, body) -> init(new JSONObject(body)));
		StandInServer.route(HOST + "/api/review", (method, uri, body) -> result(200, "success").put("state", 1)
				.put("url", "market://details?id=" + new JSONObject(body).getJSONObject("game").optString("appid"))
				.put("label", new JSONObject().put("title", "Enjoying the game?").put("msg", "Please leave a review.")
						.put("ok", "Review").put("no", "No thanks").put("next", "Later")).toString());
		StandInServer.route(HOST + "/api/moregames", (method, uri, body) -> result(200, "success")
				.put("url", BASE + "/page?type=more_games")
				.put("label", new JSONObject().put("msg", "Leave the game?").put("more", "More games")
						.put("close", "Exit").put("cancel", "Cancel")).toString());
		StandInServer.Route click = (method, uri, body) -> {
			String button = new JSONObject(body).getJSONObject("promotion").optString("type_button");
			clicks.add(uri.getPath() + " " + button);
			return result(200, "recorded " + button).toString();
		};
		StandInServer.route(HOST + "/api/review/click", click);
		StandInServer.route(HOST + "/api/moregames/click", click);
		StandInServer.route(HOST + "/ua/user", (method, uri, body) -> uaUser(new JSONObject(body)));
		StandInServer.route(HOST + "/page", (method, uri, body) -> page(body));
		StandInServer.route(HOST + "/news/direct", (method, uri, body) -> page(body));
	}

	private static JSONObject result(int code, String message) throws JSONException {
		return new JSONObject().put("result_code", code).put("result_message", message);
	}

	private static String init(JSONObject request) throws JSONException {
		JSONObject promotion = request.getJSONObject("promotion");
		String type = promotion.getString("type_webview");
		String key = promotion.optString("content_key");
		long now = System.currentTimeMillis() / 1000L;
		JSONArray webview = new JSONArray();
		switch (type) {
			case "all":
				webview.put(view("news", "", 1, "fullscreen").put("badge", badge("new", now - 3600)));
				webview.put(view("notice", "", 1, "fullscreen").put("badge", badge("hot", now - 2 * 86400)));
				webview.put(view("custom_board", "board", 1, "fullscreen").put("badge", badge("new", now + 3600)));
				break;
			case "banner":
				webview.put(view(type, key, 1, "banner")).put(view(type, key, 2, "banner"));
				break;
			case "companion":
				return result(200, "companion " + promotion.optString("deeplink")).put("count", 0).toString();
			case "custom_view": case "custom_board": case "spot": case "direct":
				if (key.isEmpty()) {
					return result(400, "content_key is missing").put("count", 0).toString();
				}
				// with a key, one view as for news
			case "news": case "notice": case "offerwall":
				webview.put(view(type, key, 1, "spot".equals(type) ? "banner" : "fullscreen"));
				break;
		}
		return result(200, "success").put("count", webview.length()).put("webview", webview).toString();
	}

	private static JSONObject view(String type, String key, int pid, String style) throws JSONException {
		return new JSONObject().put("url", BASE + "/page?type=" + type).put("type_webview", type).put("content_key", key)
				.put("pid", pid).put("state", 1).put("style", style);
	}

	/** A badge shown for 24 hours from its start. */
	private static JSONObject badge(String type, long startdate) throws JSONException {
		return new JSONObject().put("type_badge", type).put("startdate", startdate).put("expire", 24);
	}

	/** The promotion library sends {user, game} and expects 200; the UA library sends a flat body and expects 0. */
	private static String uaUser(JSONObject request) throws JSONException {
		boolean promotion = request.has("user");
		String link = BASE + "/invite?vid=" + (promotion ? request.getJSONObject("user") : request).optString("vid");
		StringBuilder qrcode = new StringBuilder();
		for (byte b : link.getBytes(StandardCharsets.UTF_8)) {
			qrcode.append(String.format("%02x", b));
		}
		JSONObject item = new JSONObject().put("gem", 10);
		return result(promotion ? 200 : 0, "success")
				.put("invite_link", new JSONObject().put("common", link).put("hivemsg", link + "&via=hivemsg")
						.put("facebook", link + "&via=facebook").put("qrcode", qrcode))
				.put("campaigns", new JSONObject()
						.put("each", new JSONArray().put(campaign("Invite a friend", item, 10)))
						.put("stage", new JSONArray().put(campaign("Invite 5 friends", item, 1)))).toString();
	}

	private static JSONObject campaign(String title, JSONObject item, int limit) throws JSONException {
		return new JSONObject().put("title", title).put("description", title + " and get " + item)
				.put("img", BASE + "/page?type=campaign").put("item", item).put("count", 0).put("limit", limit);
	}

	/** The page of the view that posted it, with the commands of a promotion page. */
	private static String page(String body) throws JSONException {
		JSONObject promotion = body.isEmpty() ? null : new JSONObject(body).optJSONObject("promotion");
		String type = promotion == null ? "" : promotion.optString("type_webview");
		String pid = promotion == null ? "0" : promotion.optString("pid");
		return "<!DOCTYPE html><html><body><h1>" + TextUtils.htmlEncode(type + " " + (promotion == null ? "" : promotion.optString("content_key")))
				+ "</h1><p><a href=\"hive://offauto?" + TextUtils.htmlEncode(type + "|" + pid) + "\">Not today</a></p>"
				+ "<p><a href=\"hive://showOfferwall\">Offerwall</a></p><p><a href=\"hive://close\">Close</a></p></body></html>";
	}
}
