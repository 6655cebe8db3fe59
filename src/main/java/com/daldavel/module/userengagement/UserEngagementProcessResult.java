/*
 * Outcome codes for parsing an engagement URI, set by UserEngagementEvent; OK carries 0 and every
 * failure a negative code.
 */
package com.daldavel.module.userengagement;

public enum UserEngagementProcessResult {
	UserEngagementProcessResultOK(0), UserEngagementProcessResultFail(-1000), UserEngagementProcessResultInvalidParameter(-1001),
	UserEngagementProcessResultInvalidScheme(-1002), UserEngagementProcessResultInvalidHost(-1003), UserEngagementProcessResultInvalidJsonFormat(-1004),
	UserEngagementProcessResultUnknownError(-2000);
	
	private int intVal;
	
	private UserEngagementProcessResult(int value) {
		this.intVal = value;
	}
}
