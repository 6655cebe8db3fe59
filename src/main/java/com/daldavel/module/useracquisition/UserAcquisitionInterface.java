/*
 * Callback interfaces that UserAcquisition uses to return a UAResult and, when present, a UAData.
 */
package com.daldavel.module.useracquisition;

public class UserAcquisitionInterface {
	public interface OnRequestUADataListener {
		public void onRequestUADataListener(UAResult uaResult, UAData uaData);
	}
	public interface OnRequestUATypeListener {
		public void onRequestUATypeListener(UAResult uaResult, UAData uaData);
	}
}
