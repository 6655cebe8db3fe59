/*
 * Robolectric test that sends an install referrer broadcast to the app's own package. The referrer
 * must be stored as the module's referrer property and also reach the other referrer receiver,
 * whose recorded list the test reads back. Idling the main looper delivers the broadcast before
 * the checks.
 */
package com.daldavel.module.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.daldavel.module.manager.ModuleDataProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiReferrerReceiverTest {

	@Test
	public void theInstallReferrerIsKeptAndHandedOnToThePresentOutsideReceivers() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=store&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=store&utm_campaign=spring", ModuleDataProperties.getProperty("referrer"));
		assertEquals("[utm_source=store&utm_campaign=spring]", AdjustReferrerReceiver.referrers.toString());
	}
}
