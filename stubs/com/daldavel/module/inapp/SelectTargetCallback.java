package com.daldavel.module.inapp;

/** STAND-IN for the market choice's answer of the in-app billing hub (see InApp). */
public interface SelectTargetCallback {
	void TARGETING_SUCCESS(int target);
	void TARGETING_FAILED(int error);
}
