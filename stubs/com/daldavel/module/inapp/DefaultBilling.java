package com.daldavel.module.inapp;

import android.util.Log;

/** STAND-IN for the in-app billing hub's base billing (see InApp): its log. */
public class DefaultBilling {
	public static void LogI(String message) {
		Log.i("DefaultBilling", message);
	}
}
