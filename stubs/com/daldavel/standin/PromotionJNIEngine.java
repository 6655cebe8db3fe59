package com.daldavel.standin;

import com.daldavel.module.hivepromotion.PromotionJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the game engine's native side of PromotionJNI, which is not rebuilt: named as a
 * Robolectric shadow (@Config(shadows = PromotionJNIEngine.class)), it takes the place of the four
 * native methods and keeps, in order, each call they receive.
 */
@Implements(value = PromotionJNI.class, isInAndroidSdk = false)
public class PromotionJNIEngine {
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	@Implementation
	protected static void nativeHivePromotionInitialize() {
		calls.add("initialize");
	}

	@Implementation
	protected static void nativeHivePromotionViewCallback(int errorCode, int closedViewType) {
		calls.add("view " + errorCode + " " + closedViewType);
	}

	@Implementation
	protected static void nativeHivePromotionInfoCallback(int errorCode, String strInfo) {
		calls.add("info " + errorCode + " " + strInfo);
	}

	@Implementation
	protected static void nativeHivePromotionBadgeCallback(int errorCode, String strInfo) {
		calls.add("badge " + errorCode + " " + strInfo);
	}
}
