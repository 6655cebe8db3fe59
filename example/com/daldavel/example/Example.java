package com.daldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleDelegate;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleHivePromotion;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.C2SModuleTracker;
import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.PromotionJNI;
import com.daldavel.module.useracquisition.UserAcquisition;
import com.daldavel.standin.PromotionJNIEngine;
import com.daldavel.standin.StandInServer;
import com.singular.sdk.Singular;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine's part: starts the host activity, receives every result, and calls the modules'
 * static JSON APIs. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromotionJNIEngine.class)
public class Example {

	/** Lets the stand-in servers answer and runs what the worker threads post to the main thread. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume().get();
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				System.out.println("result " + api + " " + arg + " error " + error);
			}
		};

		StandInServer.start();
		System.out.println("Initialize -> " + C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\","
				+ "\"tracking\":{\"MAT\":{\"advertiserId\":\"100\",\"conversionKey\":\"key\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}},"
				+ "\"Singular\":{\"apiKey\":\"api\",\"secretKey\":\"secret\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}}},"
				+ "\"hivePromotion\":{\"showLog\":false}}"));
		System.out.println("Login -> " + C2SModuleSns.Login("{\"uid\":\"1001\",\"uidSessionKey\":\"uk\",\"vid\":\"2001\",\"vidSessionKey\":\"vk\"}", null));

		System.out.println("Tracker.SendEvent -> " + C2SModuleTracker.SendEvent("{\"event\":\"Login\"}"));
		System.out.println("Tracker.SendEvent revenue -> " + C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\","
				+ "\"description\":\"100 gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"0.99\",\"transactionId\":\"T-1\"}}"));
		System.out.println("Tune events " + Tune.getInstance().events + ", Singular events " + Singular.events);

		settle();
		System.out.println("HivePromotion.GetOfferwallState -> " + C2SModuleHivePromotion.GetOfferwallState("{}"));
		System.out.println("HivePromotion.Info -> " + C2SModuleHivePromotion.Info("{\"type\":\"badge\"}"));
		System.out.println("HivePromotion.Show -> " + C2SModuleHivePromotion.Show("{\"type\":\"banner\"}"));
		UserAcquisition.getInstance(activity).requestUAData("2001", "1001", null, null, (result, data) -> System.out.println("requestUAData " + result + " " + data));
		Promotion.getAppInvitationData("1001", (result, data) -> System.out.println("getAppInvitationData " + result + data));
		PromotionJNI.init(activity);
		PromotionJNI.nativeGetBadgeInfo("1001");
		settle();
		System.out.println("PromotionJNI native callbacks " + PromotionJNIEngine.calls);
	}
}
