/*
 * Tests the tracking bridge: Initialize with a "tracking" block starts the Tune and Singular
 * trackers with their keys, and each tracker maps module event names through its own eventTable.
 * An "update" event is sent only when the app version code is above the value stored under
 * "trackingupdateeventcheck". The tests read what each tracker received through its events list.
 * setUp initializes before every test, so each test starts with both trackers running.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingTune;
import com.singular.sdk.Singular;
import com.tune.Tune;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleTrackerTest {
	/**
	 * eventTable maps module event names (Update, Login) to each tracker's own names.
	 */
	private static final String INITIALIZE = "{\"tracking\":{"
			+ "\"MAT\":{\"advertiserId\":\"a1\",\"conversionKey\":\"k1\",\"eventTable\":{\"Update\":\"update\",\"Login\":\"login\"}},"
			+ "\"Singular\":{\"apiKey\":\"s1\",\"secretKey\":\"k2\",\"eventTable\":{\"Update\":\"s_update\",\"Login\":\"s_login\"}}}}";
	private ActivityController<C2SModuleUE4Activity> controller;

	@Before
	public void setUp() {
		C2SModule.social = null;
		controller = Robolectric.buildActivity(C2SModuleUE4Activity.class);
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
			}
		};
		C2SModuleSocial.Initialize(INITIALIZE);
	}

	@Test
	public void initializeStartsTheNamedTrackersAndSendsUpdateOnceAfterAnUpgrade() {
		assertEquals("a1", Tune.getInstance().advertiserId);
		assertEquals("s1", Singular.apiKey);
		// After the first Initialize Tune has only onStart and no update, because no version
		// change was set up.
		assertEquals("[onStart]", Tune.getInstance().events.toString());

		// Version code 5 against a stored 4 counts as an upgrade, so the next Initialize sends
		// update to both trackers.
		shadowOf(controller.get().getPackageManager()).getInternalMutablePackageInfo(controller.get().getPackageName()).versionCode = 5;
		controller.get().getPreferences(Context.MODE_PRIVATE).edit().putInt("trackingupdateeventcheck", 4).commit();
		C2SModuleSocial.Initialize(INITIALIZE);
		assertEquals("[onStart, update]", Tune.getInstance().events.toString());
		assertEquals("[s_update]", Singular.events.toString());

		// Each Initialize starts the records anew, and initializing again at the same version
		// sends no update.
		C2SModuleSocial.Initialize(INITIALIZE);
		assertEquals("[onStart]", Tune.getInstance().events.toString());
		assertEquals("[]", Singular.events.toString());
	}

	@Test
	public void eventsAndRevenueReachEveryEnabledTracker() {
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		// Purchase is not in either table. Tune gets it lowercased with item, count, price,
		// currency and transaction, while Singular gets a revenue event with USD uppercased.
		// Singular's custom user id comes from the login vid.
		assertEquals(0, C2SModuleTracker.SendEvent("{\"event\":\"Login\"}").getCodeToInteger());
		assertEquals(0, C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\",\"description\":\"d\","
				+ "\"itemCount\":2,\"currency\":\"usd\",\"price\":\"1.5\",\"transactionId\":\"t1\"}}").getCodeToInteger());
		assertEquals("[onStart, login, purchase [Gems x2] 1.5 usd t1]", Tune.getInstance().events.toString());
		assertEquals("[s_login, revenue USD 1.5 t1 Gems Inapp_Item x2]", Singular.events.toString());
		assertEquals("v1", Singular.customUserId);

		// Disabling Singular stops only its events; Tune keeps recording the Login.
		assertEquals(0, C2SModuleTracker.SetEnable("{\"Singular\":false}").getCodeToInteger());
		C2SModuleTracker.SendEvent("{\"event\":\"Login\"}");
		assertEquals("[s_login, revenue USD 1.5 t1 Gems Inapp_Item x2]", Singular.events.toString());
		assertTrue(Tune.getInstance().events.toString().endsWith("t1, login]"));
	}

	@Test
	public void aMissingEventNameOrRevenueFieldIsInvalidArg() {
		// A missing event name, a revenue without its fields, or an empty SetEnable is InvalidArg,
		// and nothing reaches Singular.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SendEvent("{}").code);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\"}}").code);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SetEnable("{}").code);
		assertEquals("[]", Singular.events.toString());
	}

	@Test
	public void theLifecycleReachesTheTrackers() {
		// Tune gets onStart twice (once from Initialize, once from the activity), then resume and
		// stop; pause adds no entry.
		controller.start().resume().pause().stop();
		assertEquals("[onStart, onStart, onResume, onStop]", Tune.getInstance().events.toString());
	}

	@Test
	public void aNamedRevenueEventCarriesItsReceiptsRefId() throws Exception {
		C2SRevenueInfo receipt = new C2SRevenueInfo();
		receipt.title = "Gems";
		receipt.itemCount = 1;
		receipt.currency = "usd";
		receipt.price = "2";
		receipt.refId = "t2";
		// Built directly with its own table, so Buy maps to buy. The receipt's refId is sent as
		// the transaction, and the price "2" shows as 2.0.
		new C2STrackingTune(controller.get(), new JSONObject("{\"eventTable\":{\"Buy\":\"buy\"}}")).SendRevenueEvent("Buy", receipt);
		assertTrue(Tune.getInstance().events.toString().endsWith("buy [Gems x1] 2.0 usd t2]"));
	}
}
