package com.daldavel.module.inapp;

/** STAND-IN for the licence check's answer of the in-app billing hub (see InApp). */
public interface LicenseCallback {
	void AUTHORIZE_LICENSE_FAILED(Object o);
	void AUTHORIZE_LICENSE_SUCCESS(Object o);
}
