package com.daldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleDelegate;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleHiveIAP;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.C2SModuleTracker;
import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.helper.HiveImageLoader;
import com.daldavel.module.hiveiap.helper.HiveImageLoadingListener;
import com.daldavel.standin.StandInServer;
import com.singular.sdk.Singular;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The engine's part: starts the host activity, receives every result, and calls the modules'
 * static JSON APIs. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private final List<C2SModuleApi> answered = new ArrayList<>();

	@Test
	public void run() throws Exception {
		StandInServer.start();
		Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume();
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				System.out.println("result " + api + " " + arg + " error " + error);
				answered.add(api);
			}
		};

		System.out.println("Initialize -> " + C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\",\"hiveIAP\":{\"showLog\":false},"
				+ "\"tracking\":{\"MAT\":{\"advertiserId\":\"100\",\"conversionKey\":\"key\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}},"
				+ "\"Singular\":{\"apiKey\":\"api\",\"secretKey\":\"secret\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}}}}"));
		System.out.println("Login -> " + C2SModuleSns.Login("{\"uid\":\"1001\",\"uidSessionKey\":\"uk\",\"vid\":\"2001\",\"vidSessionKey\":\"vk\"}", null));

		System.out.println("Tracker.SendEvent -> " + C2SModuleTracker.SendEvent("{\"event\":\"Login\"}"));
		System.out.println("Tracker.SendEvent revenue -> " + C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\","
				+ "\"description\":\"100 gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"0.99\",\"transactionId\":\"T-1\"}}"));
		System.out.println("Tune events " + Tune.getInstance().events + ", Singular events " + Singular.events);

		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapInitialize));
		System.out.println("HiveIAP.Info shopInfo -> " + C2SModuleHiveIAP.Info("{\"type\":\"shopInfo\",\"locationCode\":\"main\"}"));
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapInfo));
		System.out.println("HiveIAP.Purchase -> " + C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\",\"additionalInfo\":\"example\"}"));
		// The system's part: it opens the store screen that the purchase starts.
		final Intent[] storeScreen = new Intent[1];
		idleUntil(() -> (storeScreen[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Robolectric.buildActivity(HiveIAPActivity.class, storeScreen[0]).setup();
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapPurchase));
		System.out.println("HiveIAP.Restore -> " + C2SModuleHiveIAP.Restore(""));
		idleUntil(() -> answered.contains(C2SModuleApi.HiveIapRestore));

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
	}

	/** Runs the main thread's posted work until the condition holds (network answers come from other threads). */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
