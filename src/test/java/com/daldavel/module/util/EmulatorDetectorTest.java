/*
 * Robolectric tests for the emulator check. Each test sets device data through shadows (build
 * values, system features, Bluetooth, Wi-Fi), makes a new EmulatorDetector and calls
 * checkEmulator. That call returns a result with a name and a rate, or null when no sign matches.
 * Build values are static shadow state, so each later setter changes what the next detector sees.
 */
package com.daldavel.module.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.daldavel.module.activity.C2SModuleUE4Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

	@Test
	public void theBestScoringNamedEmulatorWinsThenUnknownThenNone() throws Exception {
		Activity activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).get();
		// Every device reports at least its OpenGL ES version as a feature.
		FeatureInfo openGl = new FeatureInfo();
		openGl.reqGlEsVersion = 0x30000;
		shadowOf(activity.getPackageManager()).addSystemAvailableFeature(openGl);
		// These product, device, manufacturer and brand values are expected to make the named
		// constant the best match, with a rate of 15.
		ShadowBuild.setProduct("vbox86p");
		ShadowBuild.setDevice("vbox86p");
		ShadowBuild.setManufacturer("Genymotion");
		ShadowBuild.setBrand("generic");
		EmulatorDetector.Emulator emulator = new EmulatorDetector(activity).checkEmulator();
		assertEquals(EmulatorDetector.Genymotion, emulator.getEmulatorName());
		assertEquals(15, emulator.getRate());

		// Every build value is replaced with an ordinary phone's, so no named emulator matches.
		ShadowBuild.setProduct("phone");
		ShadowBuild.setDevice("phone");
		ShadowBuild.setManufacturer("maker");
		ShadowBuild.setBrand("brand");
		ShadowBuild.setModel("Phone 1");
		ShadowBuild.setHardware("qcom");
		ShadowBuild.setFingerprint("brand/phone/phone:15/release-keys");
		// With no named match, a missing Bluetooth address is the Unknown emulator's one sign.
		assertEquals(EmulatorDetector.Unknown, new EmulatorDetector(activity).checkEmulator().getEmulatorName());
		// Once the adapter reports an address, the last sign is gone, and checkEmulator returns
		// null rather than a result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
		assertNull(new EmulatorDetector(activity).checkEmulator());
	}

	@Test
	public void aCheckWritesNoNetworkNameToTheLog() throws Exception {
		Activity activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).get();
		// A device lists at least one feature.
		shadowOf(activity.getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
		// Granting Wi-Fi state access puts the connected network's name within the detector's
		// reach during the check.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");
		WifiInfo network = ShadowWifiInfo.newInstance();
		shadowOf(network).setSSID("HomeNet");
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(network);
		// Logging is switched on only around the check and off again afterwards. Every captured
		// log line is then searched for the network name.
		LoggerGroup.createLogger("ModuleManager").setLogged(true);
		new EmulatorDetector(activity).checkEmulator();
		LoggerGroup.createLogger("ModuleManager").setLogged(false);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("HomeNet"));
		}
	}
}
