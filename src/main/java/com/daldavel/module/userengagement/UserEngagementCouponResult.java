/*
 * Maps the numeric codes a coupon server returns to named results. A static map, built from every
 * constant when the class loads, backs valueOf(int), and toInteger gives the code back.
 */
package com.daldavel.module.userengagement;

import java.util.HashMap;
import java.util.Map;

public enum UserEngagementCouponResult {
	UserEngagementCouponResultError(99), UserEngagementCouponResultSuccess(100), UserEngagementCouponResultInvalidParameter(200), UserEngagementCouponResultWrongHashCode(201),
	UserEngagementCouponResultAccountLimit(202), UserEngagementCouponResultConsumeLimitExcceded(203), UserEngagementCouponResultInvalidAppid(204), UserEngagementCouponResultInvalidCouponLength(300),
	UserEngagementCouponResultNoMatching(301), UserEngagementCouponResultUnregistered(302), UserEngagementCouponResultUsing(303), UserEngagementCouponResultUsed(304),
	UserEngagementCouponResultQuantitiesExcess(305), UserEngagementCouponResultExpiration(306), UserEngagementCouponResultNewUserCheckUnavailable(307),
	UserEngagementCouponResultNotOldUser(308), UserEngagementCouponResultNotNewUser(309), UserEngagementCouponResultNotSupportedByGame(310), UserEngagementCouponResultAllPaymentFailed(400),
	UserEngagementCouponResultSomePaymentFailed(401), UserEngagementCouponResultDBError(500), UserEngagementCouponResultNetworkError(501);

	private int intVal;
	/**
	 * Raw Map typed by its constructor; keys are boxed ints, so lookups must pass an int or
	 * Integer.
	 */
	private static Map map = new HashMap<Integer, UserEngagementCouponResult>();

	static {
		for (UserEngagementCouponResult type : UserEngagementCouponResult.values()) {
			map.put(type.intVal, type);
		}
	}

	private UserEngagementCouponResult(int value) { this.intVal = value; }

	public int toInteger(){
		return this.intVal;
	}

	/**
	 * Unknown codes do not throw: valueOf(203) gives ConsumeLimitExcceded, while valueOf(1) falls
	 * back to Error, code 99. This int overload sits beside the enum's built-in valueOf(String).
	 */
	public static UserEngagementCouponResult valueOf(int type) {
		UserEngagementCouponResult retVal = (UserEngagementCouponResult) map.get(type);
		if(retVal == null) {
			retVal = UserEngagementCouponResultError;
		}
		return retVal;
	}
}
