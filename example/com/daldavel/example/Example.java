package com.daldavel.example;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleDelegate;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleInapp;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.C2SModuleTracker;
import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.singular.sdk.Singular;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's part: starts the host activity, receives every result, and calls the modules'
 * static JSON APIs. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		Robolectric.buildActivity(C2SModuleUE4Activity.class).start().resume();
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				System.out.println("result " + api + " " + arg + " error " + error);
			}
		};

		System.out.println("Initialize -> " + C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\","
				+ "\"tracking\":{\"MAT\":{\"advertiserId\":\"100\",\"conversionKey\":\"key\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}},"
				+ "\"Singular\":{\"apiKey\":\"api\",\"secretKey\":\"secret\",\"showLog\":true,\"eventTable\":{\"Login\":\"login\"}}},"
				+ "\"inapp\":{\"target\":99,\"pidList\":[\"gems_100\"],\"useStaging\":true}}"));
		System.out.println("Login -> " + C2SModuleSns.Login("{\"uid\":\"1001\",\"uidSessionKey\":\"uk\",\"vid\":\"2001\",\"vidSessionKey\":\"vk\"}", null));

		System.out.println("Tracker.SendEvent -> " + C2SModuleTracker.SendEvent("{\"event\":\"Login\"}"));
		System.out.println("Tracker.SendEvent revenue -> " + C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\","
				+ "\"description\":\"100 gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"0.99\",\"transactionId\":\"T-1\"}}"));
		System.out.println("Inapp.Purchase -> " + C2SModuleInapp.Purchase("{\"pid\":\"gems_100\"}"));
		System.out.println("Tune events " + Tune.getInstance().events + ", Singular events " + Singular.events);
	}
}
