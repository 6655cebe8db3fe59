/*
 * Tests social initialization: server state, init status, whether results go to the delegate or to
 * a handler, argument checks, Gson mapping of arguments, login and lifecycle forwarding.
 * `C2SModule.social` and the login-user singleton are statics, so setUp resets both, and every
 * delegate result is written into `results` in order.
 */
package com.daldavel.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.manager.ModuleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleSocialTest {
	private final List<String> results = new ArrayList<>();
	private ActivityController<C2SModuleUE4Activity> controller;

	@Before
	public void setUp() {
		C2SModule.social = null;
		// The singleton keeps session keys between tests unless cleared.
		C2SModuleLoginUserInfo.getInstance().clear();
		controller = Robolectric.buildActivity(C2SModuleUE4Activity.class);
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				results.add(api + " " + arg + " " + error);
			}
		};
	}

	@Test
	public void initializeSetsServerStateAndCompletesToDelegateOrHandler() {
		// Called without a handler, so the result reaches the delegate.
		assertEquals(0, C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\"}").getCodeToInteger());
		assertEquals(ModuleManager.SERVER_STATE.STAGING_SERVER, ModuleManager.getInstance().getServerState());
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.Initted, C2SModule.social.initStatus);
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).startsWith("SocialInitialize {"));

		final C2SModuleArgument[] handled = new C2SModuleArgument[1];
		// With a handler the delegate gets nothing (results stays at one), and the handler gets
		// isAuthorized false.
		C2SModuleSocial.Initialize("{\"serverState\":\"LIVE_SERVER\"}", new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				handled[0] = arg;
			}
		});
		assertEquals(1, results.size());
		assertEquals(false, handled[0].get("isAuthorized"));
		assertEquals(ModuleManager.SERVER_STATE.LIVE_SERVER, ModuleManager.getInstance().getServerState());
	}

	@Test
	public void badArgumentsAnswerAtOnceAndCallNoHandler() {
		// Truncated JSON gives InvalidJsonFormat, and an unknown serverState or an empty Login
		// gives InvalidArg. All of these answer synchronously and report nothing.
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Initialize("{\"serverState\":").code);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSocial.Initialize("{\"serverState\":\"MOON\"}").code);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Login("{}", null).code);
		assertTrue(results.isEmpty());
	}

	@Test
	public void gsonTurnsNestedObjectsIntoArgumentsAndArraysIntoObjectArrays() {
		// Nested objects become `C2SModuleArgument`, arrays become `Object[]` and numbers become
		// Double (3 reads back as 3.0), yet `toJSONObject` writes 3 back without a fraction.
		C2SModuleArgument arg = C2SModule.gson.fromJson("{\"a\":{\"b\":[\"x\",3,true,null]}}", C2SModuleArgument.class);
		Object[] list = (Object[]) ((C2SModuleArgument) arg.getObject("a")).getObject("b");
		assertArrayEquals(new Object[] {"x", 3.0, true, null}, list);
		assertEquals("{\"a\":{\"b\":[\"x\",3,true,null]}}", arg.toJSONObject().toString());
	}

	@Test
	public void loginFillsTheSignedInUser() {
		// Login works without a prior Initialize. It fills social uid and vid, and puts the
		// session keys in the singleton.
		C2SModuleSns.Login("{\"uid\":\"u1\",\"uidSessionKey\":\"us\",\"vid\":\"v1\",\"vidSessionKey\":\"vs\"}", null);
		assertEquals("v1", C2SModule.social.vid);
		assertEquals("u1", C2SModule.social.uid);
		assertEquals("vs", C2SModuleLoginUserInfo.getInstance().getVidSessionKey());
		assertTrue(results.get(0), results.get(0).startsWith("SnsLogin {") && results.get(0).contains("\"vid\":\"v1\""));
	}

	@Test
	public void lifecycleReachesEveryLiveModule() {
		final List<String> calls = new ArrayList<>();
		// This instance is only constructed, never initialized, yet it still receives every
		// activity lifecycle call below, including permission results.
		new C2SModuleSocial() {
			@Override
			public void onStartInternal() { calls.add("start"); }
			@Override
			public void onResumeInternal() { calls.add("resume"); }
			@Override
			public void onPauseInternal() { calls.add("pause"); }
			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions " + requestCode); }
		};
		controller.start().resume().pause();
		controller.get().onRequestPermissionsResult(7, new String[0], new int[0]);
		assertEquals("[start, resume, pause, permissions 7]", calls.toString());

		// After Initialize with null, a further resume adds no call, so the anonymous module is no
		// longer reached. `C2SModule.social` then has no vid.
		C2SModuleSocial.Initialize((String) null);
		controller.resume();
		assertEquals(4, calls.size());
		assertNull(C2SModule.social.vid);
	}
}
