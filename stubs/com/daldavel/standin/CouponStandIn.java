package com.daldavel.standin;

import android.net.Uri;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the maker's coupon server, at its staging URL: a coupon of its list redeems once
 * for each user (the form's "k"), then answers Used; any other coupon answers NoMatching.
 * Registered by StandInServer.start().
 */
public class CouponStandIn {
	public static final Set<String> coupons = new HashSet<>();
	private static final Set<String> used = new HashSet<>();

	static {
		coupons.add("WELCOME2027");
	}

	public static void register() {
		StandInServer.route("test.event.vendor.example/ci/coupon_page/version2/submit", (method, uri, body) -> {
			Uri form = Uri.parse("?" + body);
			String coupon = form.getQueryParameter("coupon");
			JSONObject answer = new JSONObject();
			if (!coupons.contains(coupon)) {
				answer.put("code", 301).put("msg", "No such coupon: " + coupon);
			} else if (!used.add(coupon + "/" + form.getQueryParameter("k"))) {
				answer.put("code", 304).put("msg", "Coupon already used: " + coupon);
			} else {
				answer.put("code", 100).put("msg", "Coupon " + coupon + " redeemed for server " + form.getQueryParameter("etc"));
			}
			return answer.toString();
		});
	}
}
