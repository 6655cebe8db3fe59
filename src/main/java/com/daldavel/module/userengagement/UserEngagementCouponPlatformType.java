/*
 * Names the platform a coupon is redeemed for; toString returns the code each constant is built
 * with, which setPostDatas sends as platform.
 */
package com.daldavel.module.userengagement;

public enum UserEngagementCouponPlatformType {
	UserEngagementCouponPlatformTypeNone(""),
	UserEngagementCouponPlatformTypeK("k"),
	UserEngagementCouponPlatformTypeH("h");
	
	private String strVal;
	
	private UserEngagementCouponPlatformType(String value) {
		strVal = null;
		strVal = value;
	}
	
	@Override
    public String toString() {
        return strVal;
    }
}
