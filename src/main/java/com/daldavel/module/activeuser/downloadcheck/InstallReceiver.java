package com.daldavel.module.activeuser.downloadcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldavel.module.manager.ModuleDataProperties;

/**
 * Keeps the install referrer that the install-referrer broadcast carries, under "referrer" in
 * ModuleDataProperties, for the download check.
 */
public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without a referrer leaves any stored referrer as it was.
		if (referrer != null) {
			// This may run before ModuleData exists, so the receiver sets the context itself.
			ModuleDataProperties.setContext(context);
			// Loaded first so the set and store start from the saved properties.
			ModuleDataProperties.loadProperties();
			ModuleDataProperties.setProperty("referrer", referrer);
			ModuleDataProperties.storeProperties();
		}
	}
}
