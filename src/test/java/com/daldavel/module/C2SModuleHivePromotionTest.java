/*
 * Drives the HivePromotion module under Robolectric. JNI calls go to the PromotionJNIEngine
 * shadow, and promotion server routes are served by StandInServer. setUp deletes saved properties,
 * initializes with the staging server and waits until the offerwall state is known, so each test
 * begins initialized with no results. Tests sign in and ask for info or views. They act on the
 * shown dialogs by passing page links to the WebViewClient or pressing HiveDialog buttons, and
 * check results as "api argument error" strings.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.PlatformHelper;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.PromotionJNI;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionExitDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork;
import com.daldavel.module.useracquisition.UAData;
import com.daldavel.module.useracquisition.UAResult;
import com.daldavel.module.useracquisition.UserAcquisition;
import com.daldavel.module.useracquisition.UserAcquisitionInterface;
import com.daldavel.standin.PromotionJNIEngine;
import com.daldavel.standin.PromotionStandIn;
import com.daldavel.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromotionJNIEngine.class)
public class C2SModuleHivePromotionTest {
	/**
	 * A copy-on-write list, since results arrive from network threads while the test thread reads
	 * them.
	 */
	private final List<String> results = new CopyOnWriteArrayList<>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		C2SModule.social = null;
		// Deletes the stored property file, so no state saved by an earlier test is read.
		Property.getInstance().deletePropertyFile();
		activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).get();
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				results.add(api + " " + arg + " " + error);
			}
		};
		StandInServer.start();
		C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\",\"hivePromotion\":{\"showLog\":true}}");
		// Initialize learns the offerwall state asynchronously, so setUp waits until it is no
		// longer UNKNOWN.
		waitFor(() -> Promotion.getOfferwallState() != Promotion.OfferwallState.UNKNOWN);
		results.clear();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 tries of 25 ms, about five seconds, then fails if the condition still does
		// not hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void waitForResults(int count) throws InterruptedException {
		waitFor(() -> results.size() >= count);
	}

	private void login() {
		// Logs in with a null callback and clears its result, so counts start at zero.
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
	}

	/** What a page of the shown view sends when the user follows one of its links. */
	private static void pageCommand(int webViewId, String url) {
		// Has the client of the latest dialog's WebView handle the URL as a followed link would.
		// The idle runs what that posts.
		WebView webView = ShadowDialog.getLatestDialog().findViewById(webViewId);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initializeFollowsTheServerStateAndSavesTheOfferwallStateAnsweredAtOnce() {
		// STAGING_SERVER selects the TEST zone, and the property file carries the test_ prefix.
		assertEquals(Configuration.ZoneType.TEST, Configuration.getZone());
		assertTrue(activity.getFileStreamPath("test_Hivev2Prop.dat").exists());
		assertTrue(Property.getInstance().loadProperties());
		// GetOfferwallState returns code 0 and sends the saved state -14 to the delegate.
		assertEquals(0, C2SModuleHivePromotion.GetOfferwallState((String) null).getCodeToInteger());
		assertEquals("[HivePromotionGetOfferwallState {\"offerwallState\":-14} null]", results.toString());

		final C2SModuleArgument[] answer = new C2SModuleArgument[1];
		// A saved "0" reads back as -15. The callback overload hands the argument to the callback
		// instead of the delegate.
		Property.getInstance().setValue("promotion.offerwall_state", "0");
		C2SModuleHivePromotion.GetOfferwallState("{}", (arg, error) -> answer[0] = arg);
		assertEquals(-15, answer[0].get("offerwallState"));
		Property.getInstance().setValue("promotion.offerwall_state", "");
		C2SModuleHivePromotion.GetOfferwallState("{}", (arg, error) -> answer[0] = arg);
		assertEquals(-1, answer[0].get("offerwallState"));
	}

	@Test
	public void anEmptyViewListFromTheServerIsNoOfferwallToShow() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<>();
		// Counts init requests and answers with an empty view list. The finally block puts the
		// usual routes back.
		StandInServer.route("test-promotion.gateway.example/api/init", (method, uri, body) -> {
			asked.add(body);
			return "{\"result_code\":200,\"result_message\":\"success\",\"count\":0,\"webview\":[]}";
		});
		try {
			PromotionImpl.getInstance().initialize();
			waitFor(() -> asked.size() == 1);
			login();
			// With no views, showing the offerwall reports close at once instead of open.
			C2SModuleHivePromotion.Show("{\"type\":\"offerwall\"}");
			waitForResults(1);
			assertEquals("[HivePromotionShow {\"state\":\"close\",\"type\":\"offerwall\"} null]", results.toString());
		} finally {
			PromotionStandIn.register();
		}
	}

	@Test
	public void infoAndShowNeedALoginAndAKnownType() {
		// Login is checked before the type, and a rejected call sends nothing to the delegate.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleHivePromotion.Info("{\"type\":\"badge\"}").code);
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleHivePromotion.Show("{\"type\":\"news\"}").code);
		login();
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleHivePromotion.Info("{\"type\":\"news\"}").code);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleHivePromotion.Show("{\"type\":\"moon\"}").code);
		// spot is a type Info accepts but Show rejects.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleHivePromotion.Show("{\"type\":\"spot\"}").code);
		assertTrue(results.isEmpty());
	}

	@Test
	public void infoGivesTheViewInfoWithTheAdditionalInfoSetBefore() throws Exception {
		login();
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleHivePromotion.SetAdditionalInfo("{}").code);
		// additionalInfo is itself a JSON string; without it the call is InvalidArg. It later
		// appears under game.additionalinfo in the post data.
		assertEquals(0, C2SModuleHivePromotion.SetAdditionalInfo("{\"additionalInfo\":\"{\\\"server\\\":\\\"s1\\\"}\"}").getCodeToInteger());
		C2SModuleHivePromotion.Info("{\"type\":\"customView\",\"contentKey\":\"event1\"}");
		waitForResults(1);
		assertTrue(results.get(0), results.get(0).startsWith("HivePromotionInfo {") && results.get(0).endsWith("} null"));

		C2SModuleArgument[] answer = new C2SModuleArgument[1];
		C2SModuleHivePromotion.Info("{\"type\":\"spot\",\"contentKey\":\"event2\"}", (arg, error) -> answer[0] = arg);
		waitFor(() -> answer[0] != null);
		assertEquals("spot", answer[0].get("type"));
		JSONObject info = new JSONArray(answer[0].getString("data")).getJSONObject(0);
		assertEquals("http://test-promotion.gateway.example/page?type=spot", info.getString("url"));
		JSONObject post = info.getJSONObject("postString");
		// The promotion field is a JSON string with the content key, the view type and forced on.
		assertEquals("{\"content_key\":\"event2\",\"pid\":1,\"type_webview\":\"spot\",\"forced\":\"on\"}", post.getString("promotion"));
		assertEquals("u1", post.getJSONObject("user").getString("uid"));
		assertEquals("{\"server\":\"s1\"}", post.getJSONObject("game").getString("additionalinfo"));
	}

	@Test
	public void badgesShowInTheirTimeWindowUntilTheirBoardIsOpened() throws Exception {
		login();
		C2SModuleHivePromotion.Info("{\"type\":\"badge\"}", (arg, error) -> results.add(arg.getString("data")));
		waitForResults(1);
		// The news board has a new badge until it is opened; afterwards the badge list is empty.
		assertEquals("[{\"target\":\"NEWS\",\"content_key\":\"\",\"badgeType\":\"new\"}]", results.get(0));

		C2SModuleHivePromotion.Show("{\"type\":\"news\"}");
		waitForResults(2);
		C2SModuleHivePromotion.Info("{\"type\":\"badge\"}", (arg, error) -> results.add(arg.getString("data")));
		waitForResults(3);
		assertEquals("[]", results.get(2));
		// Closes the news view left open by Show.
		pageCommand(R.id.promotion_view_full_webview, "hive://close");
	}

	@Test
	public void showOpensTheViewsInTurnAndClosesWhenThePagesCloseThem() throws Exception {
		login();
		C2SModuleHivePromotion.Show("{\"type\":\"banner\"}");
		waitForResults(1);
		assertEquals("[HivePromotionShow {\"state\":\"open\",\"type\":\"banner\"} null]", results.toString());
		// Window focus is reported before the pages send close.
		PromotionImpl.getInstance().onWindowFocusChanaged(true);
		// The banner views are shown in turn. The first close leaves one open and sends nothing;
		// the second sends the close result.
		pageCommand(R.id.promotion_view_custom_webview, "hive://close");
		assertEquals(1, results.size());
		pageCommand(R.id.promotion_view_custom_webview, "hive://close");
		assertEquals("HivePromotionShow {\"state\":\"close\",\"type\":\"banner\"} null", results.get(1));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		C2SModuleHivePromotion.Show("{\"type\":\"direct\",\"contentKey\":\"k1\"}");
		shadowOf(Looper.getMainLooper()).idle();
		pageCommand(R.id.promotion_view_full_webview, "interwork://hive/promotion");
		assertEquals("HivePromotionShow {\"state\":\"close\",\"type\":\"direct\"} null", results.get(3));
	}

	@Test
	public void aServerThatDoesNotAnswerInFiveSecondsGivesAnError() throws Exception {
		login();
		StandInServer.route("test-promotion.gateway.example/api/init", (method, uri, body) -> {
			// The init route sleeps 10 s. After 3 s plus up to 5 s of polling, Show must already
			// have failed with FailOperation.
			Thread.sleep(10000);
			return "{}";
		});
		try {
			C2SModuleHivePromotion.Show("{\"type\":\"news\"}");
			Thread.sleep(3000);
			waitForResults(1);
			assertEquals("HivePromotionShow null FailOperation(UNKNOWN)", results.get(0));
		} finally {
			PromotionStandIn.register();
		}
	}

	@Test
	public void anOffautoCommandHidesThatBannerForTheDay() throws Exception {
		login();
		C2SModuleHivePromotion.Show("{\"type\":\"banner\"}");
		waitForResults(1);
		// commands lacking their parts are ignored
		pageCommand(R.id.promotion_view_custom_webview, "hive://offauto?banner");
		pageCommand(R.id.promotion_view_custom_webview, "hive://gobrowser");
		pageCommand(R.id.promotion_view_custom_webview, "about:blank");
		// banner|1 hides that banner. The second Show then needs a single close, where the first
		// needed two.
		pageCommand(R.id.promotion_view_custom_webview, "hive://offauto?banner|1");
		pageCommand(R.id.promotion_view_custom_webview, "hive://close");
		waitForResults(2);

		C2SModuleHivePromotion.Show("{\"type\":\"banner\"}");
		waitForResults(3);
		pageCommand(R.id.promotion_view_custom_webview, "hive://close");
		assertEquals("HivePromotionShow {\"state\":\"close\",\"type\":\"banner\"} null", results.get(3));
	}

	@Test
	public void theBannerCloseBoxClosesItWhenOnlyTheContextIsConfigured() throws Exception {
		// Clears the activity held by Configuration and sets only the context, so the close box
		// must work from the context alone.
		Field configured = Configuration.class.getDeclaredField("activity");
		configured.setAccessible(true);
		configured.set(null, null);
		Configuration.setContext(activity);
		login();
		C2SModuleHivePromotion.Show("{\"type\":\"banner\"}");
		waitForResults(1);
		// One tap on the lower right outline per banner view; after two, the close result is sent.
		for (int i = 0; i < 2; i++) {
			ShadowDialog.getLatestDialog().findViewById(R.id.iv_promotion_view_custom_lower_right_outline)
					.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("HivePromotionShow {\"state\":\"close\",\"type\":\"banner\"} null", results.get(1));
	}

	@Test
	public void aPageThatDoesNotLoadInTimeGivesTheErrorPageWhoseRetryLoadsItAgain() throws Exception {
		login();
		C2SModuleHivePromotion.Show("{\"type\":\"notice\"}");
		waitForResults(1);
		String page = "http://test-promotion.gateway.example/page?type=event";
		// The fullscreen link loads the URL that follows the ?.
		pageCommand(R.id.promotion_view_full_webview, "hive://fullscreen?" + page);
		WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.promotion_view_full_webview);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());

		// Twenty seconds of looper time pass without the load finishing, so the view switches to
		// the bundled error page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file:///android_res/raw/hive_error_embed.html?lang="));
		// The error page's retry, exposed to JavaScript as Android, loads the original page again.
		Object android = shadowOf(webView).getJavascriptInterface("Android");
		Method retry = android.getClass().getMethod("retry");
		retry.setAccessible(true);
		retry.invoke(android);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());

		// showOfferwall closes the notice view with its close result and opens another dialog.
		pageCommand(R.id.promotion_view_full_webview, "hive://showOfferwall");
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals("HivePromotionShow {\"state\":\"close\",\"type\":\"notice\"} null", results.get(1));
		pageCommand(R.id.promotion_view_full_webview, "hive://close");
	}

	/** Checks the texts of the open HiveDialog (title|message|button) and presses that button. */
	private static Dialog press(String texts, int buttonId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog.findViewById(R.id.hivedialog_title), message = dialog.findViewById(R.id.hivedialog_message);
		TextView button = dialog.findViewById(buttonId);
		// Joins the texts as title|message|button; an empty part means that view has no text.
		assertEquals(texts, title.getText() + "|" + message.getText() + "|" + button.getText());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void theExitPopupOpensWithTheServerTextsAndItsExitButtonEndsTheGame() throws Exception {
		login();
		C2SModuleHivePromotion.Show("{\"type\":\"moreGames\"}");
		waitForResults(1);
		assertEquals("[HivePromotionShow {\"state\":\"open\",\"type\":\"moreGames\"} null]", results.toString());
		assertFalse(press("Leave the game?||Exit", R.id.hivedialog_3button_1_left).isShowing());
		// The exit button reports close to the moregames click api, and the close and exit results
		// follow in that order.
		waitFor(() -> PromotionStandIn.clicks.contains("/api/moregames/click close"));
		assertEquals("[HivePromotionShow {\"state\":\"close\",\"type\":\"moreGames\"} null, HivePromotionShow {\"state\":\"exit\",\"type\":\"moreGames\"} null]",
				results.subList(1, results.size()).toString());
	}

	@Test
	public void theExitPopupShowsWithoutAListener() {
		// A null listener must still let the exit dialog show and be dismissed.
		new PromotionExitDialog(activity, new PromotionNetwork.ResponseMoregames("{}"), null).show();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theReviewDialogOpensWithTheServerTextsAndClosesOnAChoice() throws Exception {
		login();
		C2SModuleHivePromotion.Show("{\"type\":\"review\"}");
		waitForResults(1);
		assertEquals("[HivePromotionShow {\"state\":\"open\",\"type\":\"review\"} null]", results.toString());
		// The centre button reads No thanks; pressing it reports no to the review click api.
		assertFalse(press("Enjoying the game?|Please leave a review.|No thanks", R.id.hivedialog_3button_2_center).isShowing());
		waitFor(() -> PromotionStandIn.clicks.contains("/api/review/click no"));
		assertEquals("HivePromotionShow {\"state\":\"close\",\"type\":\"review\"} null", results.get(1));
	}

	@Test
	public void theNativePathShowsAndInformsThroughTheNativeCallbacks() throws Exception {
		PromotionJNIEngine.calls.clear();
		PromotionJNI.init(activity);
		assertEquals(0, PromotionJNI.nativeGetOfferwallState());
		// PromotionJNIEngine records each native callback in order: initialize, the view opening
		// and closing, view info with -8 and an empty list, then the badge.
		PromotionJNI.nativeShowPromotion(2, 0, "u1");
		waitFor(() -> PromotionJNIEngine.calls.size() == 2);
		pageCommand(R.id.promotion_view_full_webview, "hive://close");
		PromotionJNI.nativeGetViewInfo(1, null, "u1");
		waitFor(() -> PromotionJNIEngine.calls.size() == 4);
		PromotionJNI.nativeGetBadgeInfo("u1");
		waitFor(() -> PromotionJNIEngine.calls.size() == 5);
		assertEquals("[initialize, view 0 2, view 0 3, info -8 [], badge 0 [{\"target\":\"NEWS\",\"content_key\":\"\",\"badgeType\":\"new\"}]]",
				PromotionJNIEngine.calls.toString());
	}

	@Test
	public void aShareResultReachesItsListenerThroughTheModule() {
		// The chooser is started for a result, and receiving RESULT_OK calls the listener with
		// true.
		PlatformHelper.shareText("come and play", isSuccess -> results.add("shared " + isSuccess));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("come and play", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("[shared true]", results.toString());
	}

	@Test
	public void invitationDataComeFromTheUaServerOnBothPaths() throws Exception {
		login();
		// Both the Promotion path and the UserAcquisition path read the invite data from the UA
		// route. Here the qrcode bytes equal the invite link.
		Promotion.getAppInvitationData("u1", (ResultAPI result, Promotion.AppInvitationData data) ->
				results.add(result.errorCode + " " + data.inviteCommonLink + " " + new String(data.qrcode, StandardCharsets.UTF_8)
						+ " " + data.toJson().optJSONArray("eachCampaignList").optJSONObject(0).optInt("limit")));
		UserAcquisition.getInstance(activity).requestUAData("v1", "u1", "d1", null, new UserAcquisitionInterface.OnRequestUADataListener() {
			@Override
			public void onRequestUADataListener(UAResult result, UAData data) {
				results.add(result.getResultCode() + " " + data.getInviteHivemsgLink() + " " + data.getStageCampaignList()[0].getTitle());
			}
		});
		waitForResults(2);
		String link = "http://test-promotion.gateway.example/invite?vid=v1";
		assertTrue(results.toString(), results.contains("0 " + link + " " + link + " 10"));
		assertTrue(results.toString(), results.contains("0 " + link + "&via=hivemsg Invite 5 friends"));
	}

	@Test
	public void aStalledUaAnswerTimesOutAndTheRetryAnswers() throws Exception {
		CountDownLatch stall = new CountDownLatch(1);
		// The first request stalls after putting the usual route back for the retry.
		StandInServer.route("test-promotion.gateway.example/ua/user", (method, uri, body) -> {
			PromotionStandIn.register();
			// The latch holds the first request until the finally block, so only the retry can
			// answer.
			stall.await();
			return "{}";
		});
		try {
			UserAcquisition.getInstance(activity).requestUAData("v1", "u1", "d1", null, (result, data) -> results.add("" + result.getResultCode()));
			Thread.sleep(5000); // the first attempt's read timeout
			waitForResults(1);
			// The retry that follows the timeout answers with result code 0.
			assertEquals("[0]", results.toString());
		} finally {
			stall.countDown();
		}
	}
}
