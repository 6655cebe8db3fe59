package com.daldavel.standin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.net.URI;
import java.time.LocalDate;
import java.time.Period;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the adult-authorization gateway and its age-verification page (the staging host).
 * adult_auth_check answers "Y" with the page's auth_url for a signed-in user who has not yet shown
 * this app that they are of age, "N" once they have, and "F" without a signed-in user. The page
 * asks for the birth date and ends at c2s://adultAuthResult: result=Y at 19 or older, else N.
 */
public class AdultAuthStandIn {
	static final String PAGE = "http://test-adult-auth.staging.example/auth";
	private static final Set<String> verified = Collections.synchronizedSet(new HashSet<String>());

	public static void register() {
		StandInServer.route("test-adult-auth.staging.example/api/call", new StandInServer.Route() {
			@Override
			public String answer(String method, URI uri, String body) throws Exception {
				JSONObject request = new JSONObject(body);
				JSONObject reply = new JSONObject();
				if (!"adult_auth_check".equals(request.optString("api"))) {
					reply.put("result", "F").put("result_msg", "unknown api");
				} else if (request.isNull("vid") || request.isNull("vid_sessionkey")) {
					reply.put("result", "F").put("result_msg", "no signed-in user");
				} else if (verified.contains(request.optString("appid") + "/" + request.getString("vid"))) {
					reply.put("result", "N").put("result_msg", "age already verified");
				} else {
					reply.put("result", "Y").put("result_msg", "age verification required").put("auth_url", PAGE);
				}
				return reply.toString();
			}
		});
		StandInServer.route("test-adult-auth.staging.example/auth", new StandInServer.Route() {
			@Override
			public String answer(String method, URI uri, String body) throws Exception {
				Uri query = Uri.parse(uri.toString());
				String birth = query.getQueryParameter("birth");
				if (birth == null) {
					// The WebView posts {"appid", "vid", "vid_sessionkey"} as its body.
					JSONObject user = new JSONObject(body);
					return "<html><body><form action=\"" + PAGE + "\" method=\"get\">"
							+ "<input type=\"hidden\" name=\"appid\" value=\"" + TextUtils.htmlEncode(user.optString("appid")) + "\">"
							+ "<input type=\"hidden\" name=\"vid\" value=\"" + TextUtils.htmlEncode(user.optString("vid")) + "\">"
							+ "Birth date <input type=\"date\" name=\"birth\"> <input type=\"submit\" value=\"Verify\">"
							+ "</form></body></html>";
				}
				String result = "N";
				String message = "under age";
				try {
					if (Period.between(LocalDate.parse(birth), LocalDate.now()).getYears() >= 19) {
						verified.add(query.getQueryParameter("appid") + "/" + query.getQueryParameter("vid"));
						result = "Y";
						message = "age verified";
					}
				} catch (RuntimeException e) {
					message = "no valid birth date";
				}
				return "<html><body><script>location.href=\"c2s://adultAuthResult?result=" + result
						+ "&result_msg=" + Uri.encode(message) + "\";</script></body></html>";
			}
		});
	}
}
