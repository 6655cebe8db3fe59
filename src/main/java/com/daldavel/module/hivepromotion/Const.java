/*
 * Holds the promotion log tag and the module version returned by Configuration.
 */
package com.daldavel.module.hivepromotion;

public class Const {
	public static final String TAG = "HIVEPromotion";
	public static final String HIVE_PROMOTION_MODULE_VERSION = "4.0.3";
}
