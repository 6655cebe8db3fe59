package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Singular attribution SDK, which no registry here serves: it keeps and logs
 * what it is given and sends nothing.
 */
public class Singular {
	public static String apiKey = null;
	public static String customUserId = null;
	public static final List<String> events = new ArrayList<>();

	public static void init(Context context, SingularConfig config) {
		apiKey = config.apiKey;
		events.clear();
	}

	public static void setGCMDeviceToken(String token) {
		Log.i("Singular", "device token " + token);
	}

	public static void setCustomUserId(String userId) {
		customUserId = userId;
	}

	public static void event(String name) {
		events.add(name);
		Log.i("Singular", "event " + name);
	}

	public static void revenue(String currency, double amount, String productSKU, String productName, String productCategory, int quantity, double price) {
		event("revenue " + currency + " " + amount + " " + productSKU + " " + productName + " " + productCategory + " x" + quantity);
	}
}
