/*
 * Robolectric tests for the engagement pipeline, which turns deep links, push actions and
 * ProcessScheme calls into events for the game. Every module result reaches the test through
 * C2SModule.delegate, which appends an "api arg error" string to a list, and the tests assert on
 * the order and text of those strings. setUp clears the social instance, starts the test server,
 * marks the user signed out and initializes the social module on the staging server. login() then
 * signs in u1/v1 and drops its own result. Work posted to the main thread, including server
 * replies, runs only while waitFor idles the main looper.
 */
package com.daldavel.module.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleDelegate;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.R;
import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.standin.CouponStandIn;
import com.daldavel.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleEngagementManagerTest {
	/**
	 * The list is thread-safe, so the size checks in waitFor see appends made from any thread.
	 */
	private final List<String> results = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Cleared before Initialize, so that no state from a previous test's sign-in is left on
		// the social instance.
		C2SModule.social = null;
		Robolectric.buildActivity(C2SModuleUE4Activity.class);
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				results.add(api + " " + arg + " " + error);
			}
		};
		StandInServer.start();
		// Starting signed out lets the deep-link test see an event wait for sign-in.
		ModuleEngagement.setIsLoggedIn(false);
		C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\",\"hivePromotion\":{},\"engagement\":{}}");
	}

	private void login() {
		// The SnsLogin result is cleared, so each test's own results start at index 0.
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
	}

	/** Runs the main thread's work, delayed posts included, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds, each a 25 ms real sleep plus 100 ms of looper time: about 5 s of
		// wall time and 20 s of simulated time before the check below fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The condition is checked again after the loop, so a timeout fails the test instead of
		// returning quietly.
		assertTrue(done.getAsBoolean());
	}

	private void waitForResults(int count) throws InterruptedException {
		waitFor(() -> results.size() >= count);
		// Waiting for at least count and then asserting equality also catches extra results; the
		// failure message prints the whole list.
		assertEquals(results.toString(), count, results.size());
	}

	@Test
	public void aDeepLinkWaitsForSignInThenRunsAndTheGameIsStarted() throws Exception {
		// A view intent carrying the deep link is sent while signed out. The redirect activity
		// must start the game activity, and only one result is reported before sign-in.
		Robolectric.buildActivity(C2SModuleEngagementRedirectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://hive/socialcafe"))).create();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(C2SModuleUE4Activity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, results.size());

		// Signing in releases the waiting event. The delegate then sees EngagementStart, the cafe
		// SnsShow that the event triggers and only then SnsLogin, so the event runs inside Login,
		// before the login result is delivered.
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		assertTrue(results.get(1), results.get(1).startsWith("EngagementStart {\"engagementArg\":{") && results.get(1).contains("socialcafe"));
		assertTrue(results.get(2), results.get(2).startsWith("SnsShow {") && results.get(2).contains("\"type\":\"cafe\""));
		assertTrue(results.get(3), results.get(3).startsWith("SnsLogin"));
		assertFalse(C2SModuleEngagementManager.isInProgress());
	}

	@Test
	public void aPushActionForTheGameReachesItAsGameScheme() throws Exception {
		login();
		// A push intent carries its link in the action extra. With the host game, it reaches the
		// game as a single EngagementGameScheme result instead of being handled by the module.
		Intent push = new Intent().putExtra("action", "push://game/reward?item=gem");
		Robolectric.buildActivity(C2SModuleEngagementRedirectActivity.class, push).create();
		assertEquals(1, results.size());
		// The argument JSON is cut out of the string by removing the api prefix and the trailing "
		// null" error, then parsed back. The path keeps its leading slash, and the query becomes a
		// nested argument, so item=gem gives item "gem".
		C2SModuleArgument event = C2SModule.gson.fromJson(results.get(0).substring("EngagementGameScheme ".length(), results.get(0).length() - " null".length()), C2SModuleArgument.class);
		assertEquals("/reward", event.getString("path"));
		assertEquals("gem", ((C2SModuleArgument) event.get("query")).getString("item"));
	}

	@Test
	public void aRefusedSchemeOrHostAnswersInvalidArg() {
		login();
		// ProcessScheme refuses the http scheme and the shop host with InvalidArg, and malformed
		// JSON with InvalidJsonFormat. processHiveEngagement refuses the https link. None of these
		// reach the delegate.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleEngagement.ProcessScheme("{\"scheme\":\"http://hive/socialcafe\"}").code);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleEngagement.ProcessScheme("{\"scheme\":\"push://shop/socialcafe\"}").code);
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleEngagement.ProcessScheme("{\"scheme\"").code);
		assertFalse(ModuleEngagement.processHiveEngagement("mercury", "https://hive/socialcafe"));
		assertTrue(results.isEmpty());
	}

	@Test
	public void aCouponRedeemsOnceAndTheServerRejectsItAfter() throws Exception {
		login();
		// Each ProcessScheme call gives two results, with the coupon outcome second. That is why
		// the test waits for 2 and then 4 and reads indices 1 and 3.
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotioncoupon?couponid=WELCOME2027\"}");
		waitForResults(2);
		assertTrue(results.get(1), results.get(1).startsWith("EngagementConsumeCoupon {") && results.get(1).contains("Coupon WELCOME2027 redeemed"));
		assertTrue(results.get(1), results.get(1).endsWith(" null"));

		// The same coupon is sent again. The server now refuses it, and the refusal arrives as a
		// FailOperation error carrying the server's message.
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotioncoupon?couponid=WELCOME2027\"}");
		waitForResults(4);
		assertTrue(results.get(3), results.get(3).endsWith("FailOperation(Coupon already used: WELCOME2027)"));
	}

	@Test
	public void eventsQueuedBehindAShownBoardRunInTurnAfterItClosesAndReportTheirOwnResults() throws Exception {
		login();
		// The board must open through processHiveEngagement, and the test waits until its dialog
		// is showing before sending more events.
		assertTrue(ModuleEngagement.processHiveEngagement("mercury", "interwork://hive/promotionshow?type=100001"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Both events are queued behind the open board, so only the board's own result at index 0
		// exists before it closes.
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotioncoupon?couponid=A1\"}");
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotion/companion?tid=7&cid=9\"}");
		assertEquals(results.toString(), 1, results.size());

		WebView board = ShadowDialog.getLatestDialog().findViewById(R.id.promotion_view_full_webview);
		// The close URL is handed straight to the board's web view client, which ends the first
		// event and lets the queue run the other two in send order.
		shadowOf(board).getWebViewClient().shouldOverrideUrlLoading(board, "hive://close");
		// Six results are expected: the board's close, then a start and an outcome for the unknown
		// coupon A1, then a start and an end for the companion link.
		waitForResults(6);
		assertTrue(results.get(1), results.get(1).startsWith("HivePromotionShow {") && results.get(1).contains("\"state\":\"close\"") && results.get(1).contains("customBoard"));
		assertTrue(results.get(2), results.get(2).startsWith("EngagementStart {") && results.get(2).contains("A1"));
		assertTrue(results.get(3), results.get(3).startsWith("EngagementConsumeCoupon {") && results.get(3).contains("\"couponid\":\"A1\"") && results.get(3).endsWith("(No such coupon: A1)"));
		assertTrue(results.get(4), results.get(4).startsWith("EngagementStart {") && results.get(4).contains("companion"));
		assertTrue(results.get(5), results.get(5).startsWith("EngagementEnd {") && results.get(5).contains("\"type\":\"companion\"") && results.get(5).endsWith(" null"));
	}

	@Test
	public void eventsThatCannotRunEndWithAnErrorAndTheNextOneRuns() throws Exception {
		login();
		// The coupon submit route now answers busy, so the last coupon fails with a network error.
		// The finally block re-registers the normal coupon route even when the wait fails.
		StandInServer.route("test.event.vendor.example/ci/coupon_page/version2/submit", (method, uri, body) -> "{\"code\":\"busy\",\"msg\":\"?\"}");
		try {
			// Six events, each giving a start and an end, hence 12 results, with the ends at odd
			// indices.
			for (String path : new String[] {"promotionnews", "offerwallnews", "socialmessage", "promotionshow?type=abc", "promotioncoupon?id=A1", "promotioncoupon?couponid=A1"}) {
				C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/" + path + "\"}");
			}
			waitForResults(12);
		} finally {
			CouponStandIn.register();
		}
		// With hivePromotion cleared, the two promotionshow links add four more results, 16 in
		// all, and leave nothing in progress.
		C2SModule.hivePromotion = null;
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotionshow?id=1\"}");
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://hive/promotionshow?type=5\"}");
		waitForResults(16);
		assertFalse(C2SModuleEngagementManager.isInProgress());
		// Each entry is "api|end of error text" for one event's end, in send order. Entry i is
		// checked against results[2i+1], so entry 5, the busy coupon, is checked against index 11.
		String[] ends = {"EngagementEnd|Unknown Interwork api)", "EngagementEnd|Unknown Interwork api)", "SnsMessage|wrong parameter)",
				"HivePromotionShow|wrong parameter)", "EngagementConsumeCoupon|InvalidArg(couponId is missing)", "EngagementConsumeCoupon|NetworkError(Coupon result error.)",
				"HivePromotionShow|wrong parameter)", "HivePromotionShow|InvalidArg(no view type.)"};
		for (int i = 0; i < ends.length; i++) {
			String[] end = ends[i].split("\\|");
			String result = results.get(2 * i + 1);
			assertTrue(result, result.startsWith(end[0] + " {") && result.endsWith(end[1]));
		}
		// Calling the callback directly, with a null first argument and this events JSON, must end
		// with EngagementEnd and InvalidJsonFormat as the 17th result, at index 16.
		new C2SModuleEngagementManager().new FnModuleEngagementCB().onProcessHiveEngagement(null, "{\"events\":[{\"event\":{\"host\":\"hive\",\"path\":\"/socialcafe\"}}]}");
		assertEquals("EngagementEnd null InvalidJsonFormat(INVALID_JSON_FORMAT)", results.get(16));
	}
}
