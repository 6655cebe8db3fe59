/*
 * Receives each event string, or the result when a scheme fails.
 */
package com.daldavel.module.userengagement;

public interface UserEngagementEventCB {
	void onReceiveEvent(String event);
	void onFailedWithScheme(UserEngagementProcessResult result);
}
