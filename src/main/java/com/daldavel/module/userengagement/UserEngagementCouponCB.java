/*
 * Receives the result and message once consuming a coupon completes.
 */
package com.daldavel.module.userengagement;

public interface UserEngagementCouponCB {
	void onConsumeCouponCompleted(UserEngagementCouponResult result, String msg);
}
