/*
 * Runs the module APIs end to end in one Robolectric test. It builds the host activity and
 * installs a delegate that records which API each result answers. It then calls Initialize, Login
 * and the HiveIAP, engagement, tracker, inapp, promotion and UI pieces in turn. Asynchronous steps
 * are joined by polling: idleUntil runs the main looper and sleeps until a condition over the
 * answered list or a local flag array holds, or gives up after about five seconds without failing.
 * The last wait also covers the calls recorded by the PromotionJNIEngine shadow registered in
 * @Config.
 */
package com.daldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleDelegate;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleHiveIAP;
import com.daldavel.module.C2SModuleHivePromotion;
import com.daldavel.module.C2SModuleInapp;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.C2SModuleTracker;
import com.daldavel.module.R;
import com.daldavel.module.activeuser.checkpermission.CheckPermissionUILayoutV2;
import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.engagement.C2SModuleEngagementRedirectActivity;
import com.daldavel.module.hiveauth.adult.HiveAdultAuthorization;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.helper.HiveImageLoader;
import com.daldavel.module.hiveiap.helper.HiveImageLoadingListener;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.PromotionJNI;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHubDialog;
import com.daldavel.module.useracquisition.UserAcquisition;
import com.daldavel.module.util.EmulatorDetector;
import com.daldavel.standin.PromotionJNIEngine;
import com.daldavel.standin.StandInServer;
import com.singular.sdk.Singular;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The engine's part: starts the host activity, receives every result, and calls the modules'
 * static JSON APIs. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromotionJNIEngine.class)
public class Example {

	/**
	 * API tags that reached the delegate, in arrival order; the idleUntil conditions test
	 * membership to learn that an asynchronous call has answered. A result taken by a pushed
	 * completion handler never reaches the delegate, so it never appears here.
	 */
	private final List<C2SModuleApi> answered = new ArrayList<>();

	@Test
	public void run() throws Exception {
		StandInServer.start();
		// The host activity is built and resumed before any API call. Initialize dereferences
		// C2SModule.social, which VMInitialize creates, and later steps read
		// C2SModule.weakActivity, so the run relies on both being set by now.
		Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume();
		// Set before Initialize because the default completion handlers, and any Pop with no
		// handler waiting, call C2SModule.delegate directly, which throws NullPointerException
		// while it is null.
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				System.out.println("result " + api + " " + arg + " error " + error);
				answered.add(api);
			}
		};

		StandInServer.start();
		// Each top-level key besides serverState names a module to start, with that object as its
		// settings; the empty engagement object still creates the engagement manager. The printed
		// value reflects only parsing and the serverState check, while the SocialInitialize result
		// comes later through the delegate.
		System.out.println("Initialize -> " + C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\","
				+ "\"tracking\":{\"MAT\":{\"advertiserId\":\"100\",\"conversionKey\":\"key\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}},"
				+ "\"Singular\":{\"apiKey\":\"api\",\"secretKey\":\"secret\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}}},"
				+ "\"hiveIAP\":{\"showLog\":false},\"hivePromotion\":{\"showLog\":false},\"engagement\":{},"
				+ "\"inapp\":{\"target\":99,\"pidList\":[\"gems_100\"],\"useStaging\":true}}"));
		System.out.println("Login -> " + C2SModuleSns.Login("{\"uid\":\"1001\",\"uidSessionKey\":\"uk\",\"vid\":\"2001\",\"vidSessionKey\":\"vk\"}", null));

		// HiveIAP requests are issued only after its initialize result has reached the delegate.
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapInitialize));
		System.out.println("HiveIAP.Info shopInfo -> " + C2SModuleHiveIAP.Info("{\"type\":\"shopInfo\",\"locationCode\":\"main\"}"));
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapInfo));
		System.out.println("HiveIAP.Purchase -> " + C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\",\"additionalInfo\":\"example\"}"));
		// The system's part: it opens the store screen that the purchase starts.
		final Intent[] storeScreen = new Intent[1];
		// The purchase starts an activity instead of answering directly, so the loop polls the
		// application's queue of started intents; the one-element array lets the lambda hand the
		// intent out.
		idleUntil(() -> (storeScreen[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Building HiveIAPActivity from that same intent lets the purchase flow continue, and its
		// result is then awaited under HiveIapPurchase.
		Robolectric.buildActivity(HiveIAPActivity.class, storeScreen[0]).setup();
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapPurchase));
		System.out.println("HiveIAP.Restore -> " + C2SModuleHiveIAP.Restore(""));
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapRestore));

		// Both the success and the failure callback set the flag, so the wait ends on either
		// outcome; an array is used because the anonymous class can only capture effectively final
		// locals.
		final boolean[] loaded = new boolean[1];
		HiveImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadImage("http://test-iap.gateway.example/img/gem100.svg", new HiveImageLoadingListener() {
			@Override
			public void onLoadingComplete(String url, byte[] data) {
				System.out.println("image " + url + ": " + data.length + " bytes");
				loaded[0] = true;
			}

			@Override
			public void onLoadingFailed(String url, String reason) {
				System.out.println("image " + url + " failed: " + reason);
				loaded[0] = true;
			}
		});
		idleUntil(() -> loaded[0]);

		// A deep link: the system opens the redirect activity with it.
		Robolectric.buildActivity(C2SModuleEngagementRedirectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://hive/promotioncoupon?couponid=WELCOME2027"))).create();
		// The wait is for EngagementConsumeCoupon, the tag under which ConsumeCoupon's default
		// handler reports when no handler is given.
		idleUntil(() -> answered.contains(C2SModuleApi.EngagementConsumeCoupon));

		System.out.println("Tracker.SendEvent -> " + C2SModuleTracker.SendEvent("{\"event\":\"Login\"}"));
		System.out.println("Tracker.SendEvent revenue -> " + C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\","
				+ "\"description\":\"100 gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"0.99\",\"transactionId\":\"T-1\"}}"));
		System.out.println("Inapp.Purchase -> " + C2SModuleInapp.Purchase("{\"pid\":\"gems_100\"}"));
		System.out.println("Tune events " + Tune.getInstance().events + ", Singular events " + Singular.events);

		Activity activity = C2SModule.weakActivity.get();
		C2SModuleSnsHubDialog notice = new C2SModuleSnsHubDialog(activity, C2SModule.gson.fromJson("{\"block_title\":\"Notice\","
				+ "\"block_message\":\"Maintenance until 10:00.\",\"block_button\":\"OK\",\"block_action\":2}", C2SModuleNetwork.ResponseLoginData.class));
		notice.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
			@Override
			public void onFinish() {
				System.out.println("SnsHubDialog finished");
			}
		});
		notice.show();
		notice.findViewById(1003).performClick();

		// The layout object is not kept; the next lines reach its views through the activity,
		// count the children of the permission content view and press the OK button.
		new CheckPermissionUILayoutV2(activity, new CheckPermissionUILayoutV2.OnFinishedListener() {
			@Override
			public void onFinished() {
				System.out.println("CheckPermissionUILayoutV2 finished");
			}
		});
		System.out.println("CheckPermissionUILayoutV2 rows " + ((ViewGroup) activity.findViewById(R.id.permissionLayoutContentView)).getChildCount());
		activity.findViewById(R.id.permissionLayoutButtonOK).performClick();

		shadowOf(activity.getPackageManager()).addSystemAvailableFeature(new FeatureInfo()); // the device's OpenGL ES entry
		EmulatorDetector.Emulator emulator = new EmulatorDetector(activity).checkEmulator();
		System.out.println("EmulatorDetector -> " + (emulator == null ? "none" : emulator.getEmulatorName()));

		HiveAdultAuthorization adultAuth = HiveAdultAuthorization.getInstance(activity);
		adultAuth.show(new HiveIAPUser("1001", "uk", "2001", "vk"), "en", new HiveAdultAuthorization.OnHiveAdultAuthorizationListener() {
			@Override
			public void onHiveAdultAuthorizationListener(int result, String resultMsg) {
				System.out.println("HiveAdultAuthorization -> " + result + " " + resultMsg);
			}
		});
		// Waits up to 500 rounds of 10 ms for the authorization page to open, running all posted
		// main-thread work each round; the run goes on even if the page never opens, as the next
		// print shows.
		for (int i = 0; i < 500 && !adultAuth.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("HiveAdultAuthorization page open " + adultAuth.isShowing() + "; the user leaves it");
		// The Back key press acts as the user leaving the page, and the idle afterwards runs
		// whatever work the press posted.
		adultAuth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();

		// SocialInitialize is awaited here rather than right after Initialize, since with inapp
		// configured the result may come later from the inapp module.
		idleUntil(() -> answered.contains(C2SModuleApi.SocialInitialize));
		System.out.println("HivePromotion.GetOfferwallState -> " + C2SModuleHivePromotion.GetOfferwallState("{}"));
		System.out.println("HivePromotion.Info -> " + C2SModuleHivePromotion.Info("{\"type\":\"badge\"}"));
		idleUntil(() -> answered.contains(C2SModuleApi.HivePromotionInfo));
		System.out.println("HivePromotion.Show -> " + C2SModuleHivePromotion.Show("{\"type\":\"banner\"}"));
		idleUntil(() -> answered.contains(C2SModuleApi.HivePromotionShow));
		// One flag per callback below: the first for requestUAData, the second for
		// getAppInvitationData.
		final boolean[] received = new boolean[2];
		UserAcquisition.getInstance(activity).requestUAData("2001", "1001", null, null, (result, data) -> {
			System.out.println("requestUAData " + result + " " + data);
			received[0] = true;
		});
		Promotion.getAppInvitationData("1001", (result, data) -> {
			System.out.println("getAppInvitationData " + result + data);
			received[1] = true;
		});
		PromotionJNI.init(activity);
		PromotionJNI.nativeGetBadgeInfo("1001");
		// Ends once both callbacks have run and the PromotionJNIEngine shadow holds more than one
		// recorded call, or after the usual five-second limit.
		idleUntil(() -> received[0] && received[1] && PromotionJNIEngine.calls.size() > 1);
		System.out.println("PromotionJNI native callbacks " + PromotionJNIEngine.calls);
	}

	/** Runs the main thread's posted work until the condition holds (network answers come from other threads). */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Each of at most 500 rounds advances the main looper's clock by 10 ms and runs what falls
		// due, then sleeps 10 ms of real time so other threads can post answers. After 500 rounds
		// (about five seconds) it returns silently, so a missing answer does not fail the test; a
		// condition already true returns at once.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
