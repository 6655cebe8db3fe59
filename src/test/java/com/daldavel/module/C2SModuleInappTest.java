/*
 * Tests the in-app payment bridge against the store hub `InApp`: Initialize with an "inapp" block,
 * Prepare retargeting, balance, Purchase, Restore and Finish, store callbacks and WeChat pay
 * responses. Results arrive either through `C2SModule.delegate` or through a per-call completion
 * handler, and both are written into one ordered `results` list. `InApp.receipt` and
 * `InApp.choice` are statics the tests set before a call to change what the hub answers. The calls
 * must come in order: initialize first, then Login, then Purchase, and a paid purchase must be
 * finished before the next one.
 */
package com.daldavel.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.lebi.WeChatPayActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleInappTest {
	/**
	 * Market config used by most tests. The test at 59 expects it to turn `googlePlay_Lebi` on,
	 * and that the target 99 given here is read back as 15.
	 */
	private static final String LEBI = "{\"target\":99,\"pidList\":[\"p1\",\"p2\"],\"useStaging\":true,\"autoVerify\":true,\"inappId\":\"app7\"}";
	/**
	 * Each delegate or handler call is appended as "api arg error", so assertions check both
	 * content and order.
	 */
	private final List<String> results = new ArrayList<>();
	/**
	 * Its entries start with "handler", which tells them apart from delegate entries in the same
	 * list.
	 */
	private final C2SModuleCompletionHandler handler = new C2SModuleCompletionHandler() {
		@Override
		public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
			results.add("handler " + arg + " " + error);
		}
	};

	@Before
	public void setUp() {
		// These are statics shared by all tests. Without this reset, a purchase left paid and
		// unfinished by one test would make the next Purchase answer OperationPending, as the
		// assertion at 180 shows.
		C2SModule.social = null;
		C2SModuleInapp.completionHandler = null;
		InApp.receipt = null;
		InApp.choice = 0;
		// Only builds the activity; no lifecycle callback is run here.
		Robolectric.buildActivity(C2SModuleUE4Activity.class);
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				results.add(api + " " + arg + " " + error);
			}
		};
	}

	/**
	 * Clears earlier output so each call is checked on its own; the test at 73 calls this three
	 * times in a row and relies on that.
	 */
	private void initialize(String inapp) {
		results.clear();
		C2SModuleSocial.Initialize("{\"inapp\":" + inapp + "}");
	}

	@Test
	public void initializeSetsTheMarketPidsAndStagingAndListsTheItems() {
		initialize(LEBI);
		InApp hub = C2SModule.inapp.libInApp;
		assertEquals(15, hub.target);
		assertArrayEquals(new String[] {"p1", "p2"}, hub.pids);
		assertEquals("app7", hub.appId);
		assertTrue(hub.testServer && hub.autoVerify && C2SModule.inapp.googlePlay_Lebi);
		// Initialize reports twice: the item list first, then the social result with no error.
		assertEquals(2, results.size());
		assertTrue(results.get(0), results.get(0).startsWith("InappDescription {\"list\":[{") && results.get(0).contains("\"pid\":\"p2\""));
		assertTrue(results.get(1), results.get(1).startsWith("SocialInitialize {") && results.get(1).endsWith("} null"));
	}

	@Test
	public void initializeNeedsATargetAndAPidList() {
		// The target is checked before the pid list. An empty pidList array passes both checks but
		// fails the item description, while SocialInitialize still ends with no error.
		initialize("{\"pidList\":[\"p1\"]}");
		assertEquals("[SocialInitialize null InvalidArg(target is empty)]", results.toString());
		initialize("{\"target\":2}");
		assertEquals("[SocialInitialize null InvalidArg(pid list is empty)]", results.toString());
		initialize("{\"target\":2,\"pidList\":[]}");
		assertEquals("InappDescription null InvalidArg(item list is empty)", results.get(0));
		assertTrue(results.get(1), results.get(1).endsWith("} null"));
	}

	@Test
	public void theRefusedLicenceOfTarget11FailsSocialInitialize() {
		// With target 11, the refusal is reported first, the item description still follows, and
		// the social init status stays None.
		initialize("{\"target\":11,\"pidList\":[\"p1\"]}");
		assertEquals("SocialInitialize null FailInitialization(AUTHORIZE_LICENSE_FAILED)", results.get(0));
		assertEquals(2, results.size());
		assertTrue(results.get(1), results.get(1).startsWith("InappDescription {"));
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.None, C2SModule.social.initStatus);
	}

	@Test
	public void requestBalanceAnswersFromAWorkerThread() throws InterruptedException {
		initialize(LEBI);
		final CountDownLatch done = new CountDownLatch(1);
		final C2SModuleArgument[] balance = new C2SModuleArgument[1];
		// Returns code 0 at once, but the answer comes later on another thread, so the latch waits
		// up to ten seconds. The expected balance for u1 is 0.
		assertEquals(0, C2SModuleInapp.RequestBalance("{\"uid\":\"u1\"}", new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				balance[0] = arg;
				done.countDown();
			}
		}).getCodeToInteger());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("{\"uid\":\"u1\",\"value\":0}", balance[0].toString());
	}

	@Test
	public void balanceAndPrepareNeedGooglePlayLebi() {
		// Without the market fields of `LEBI`, `googlePlay_Lebi` stays off, so both calls answer
		// NotSupported synchronously.
		initialize("{\"target\":2,\"pidList\":[\"p1\"]}");
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.RequestBalance("{\"uid\":\"u1\"}").code);
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.Prepare("{}").code);
	}

	@Test
	public void prepareRetargetsToLebi() {
		initialize(LEBI);
		results.clear();
		// With choice 8, Prepare switches the target to 8 and replaces pids and appId with its own
		// arguments. Only the item description reaches the delegate; the handler gets no entry.
		InApp.choice = 8;
		assertEquals(0, C2SModuleInapp.Prepare("{\"pidList\":[\"w1\"],\"inappId\":\"wx\"}", handler).getCodeToInteger());
		InApp hub = C2SModule.inapp.libInApp;
		assertEquals(8, hub.target);
		assertArrayEquals(new String[] {"w1"}, hub.pids);
		assertEquals("wx", hub.appId);
		assertTrue(results.toString(), results.size() == 1 && results.get(0).startsWith("InappDescription {"));
	}

	@Test
	public void prepareReportsAnotherMarketAnEmptyPidListAndAFailedChoice() {
		initialize(LEBI);
		results.clear();
		// With choice 0 the handler gets target mismatch; with choice 8 and no pidList it gets an
		// empty pid list. The identical third call gets a different error, so the result depends
		// on state left by the previous call.
		C2SModuleInapp.Prepare("{}", handler);
		InApp.choice = 8;
		C2SModuleInapp.Prepare("{}", handler);
		C2SModuleInapp.Prepare("{}", handler);
		assertEquals("[handler {} FailOperation(target mismatch), handler {} InvalidArg(pid list is empty), "
				+ "handler {} FailOperation(targeting failed (-1))]", results.toString());
	}

	@Test
	public void anUnpaidPurchaseIsCanceled() {
		initialize(LEBI);
		// Login is needed before Purchase. With `InApp.receipt` left null by setUp, the purchase
		// returns 0 but is reported canceled as not paid, and the transactionId copies
		// additionalInfo.
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
		assertEquals(0, C2SModuleInapp.Purchase("{\"pid\":\"p1\",\"additionalInfo\":\"t1\",\"quantity\":2}").getCodeToInteger());
		assertEquals("[InappPurchase {\"quantity\":2,\"additionalInfo\":\"t1\",\"pid\":\"p1\",\"transactionId\":\"t1\"} "
				+ "CancelOperation(BUY_CANCELED : not paid)]", results.toString());
	}

	@Test
	public void purchaseNeedsLoginAndAPidAndFallsBackOnTheTransactionId() {
		initialize(LEBI);
		results.clear();
		// The login check comes before the pid check, and neither failure reports anything.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleInapp.Purchase("{\"pid\":\"p1\"}").code);
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleInapp.Purchase("{}").code);
		assertTrue(results.isEmpty());

		// Here transactionId is copied into additionalInfo. p9 is not in the pid list, so it fails
		// as an unknown product.
		C2SModuleInapp.Purchase("{\"pid\":\"p9\",\"transactionId\":\"t2\"}");
		assertEquals("InappPurchase {\"quantity\":1,\"additionalInfo\":\"t2\",\"pid\":\"p9\",\"transactionId\":\"t2\"} "
				+ "FailOperation(unknown product (-1: p9))", results.get(0));
		// With neither field given, a 13-digit transactionId is generated.
		C2SModuleInapp.Purchase("{\"pid\":\"p1\"}");
		assertTrue(results.get(1), results.get(1).matches(".*\"transactionId\":\"\\d{13}\".*"));
	}

	@Test
	public void aPaidPurchaseBlocksTheNextUntilRestoredAndFinished() {
		initialize(LEBI);
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
		// Slots 35 and 36 of this array come back as GOOGLEPLAY_RECEIPT and GOOGLEPLAY_SIGNATURE
		// in the paid receipt.
		InApp.receipt = new String[37];
		InApp.receipt[35] = "order-1";
		InApp.receipt[36] = "sig-1";
		C2SModuleInapp.Purchase("{\"pid\":\"p2\",\"additionalInfo\":\"t3\"}");
		String paid = "{\"quantity\":1,\"additionalInfo\":\"t3\",\"pid\":\"p2\",\"receipt\":{\"GOOGLEPLAY_SIGNATURE\":\"sig-1\","
				+ "\"GOOGLEPLAY_RECEIPT\":\"order-1\"},\"transactionId\":\"t3\"}";
		assertEquals("InappPurchase " + paid + " null", results.get(0));

		// The paid purchase stays pending: the next Purchase is refused and Restore reports it
		// again until Finish. After Finish, Restore reports null and Purchase is accepted.
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleInapp.Purchase("{\"pid\":\"p1\"}").code);
		C2SModuleInapp.Restore("{}");
		assertEquals("InappRestore " + paid + " null", results.get(1));
		C2SModuleInapp.Finish("{}");
		assertEquals("InappFinish null null", results.get(2));
		C2SModuleInapp.Restore("{}");
		assertEquals("InappRestore null null", results.get(3));
		assertEquals(0, C2SModuleInapp.Purchase("{\"pid\":\"p1\"}").getCodeToInteger());
	}

	@Test
	public void theStoresEventsReachTheDelegate() {
		initialize(LEBI);
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		C2SModuleInapp.Purchase("{\"pid\":\"p1\"}", handler);
		results.clear();
		// Calls the hub's store callback directly. The update goes to the delegate as
		// InappUpdated, with transactionId t4 reused as additionalInfo.
		C2SModule.inapp.libInApp.callback.PURCHASE_UPDATED("p1", 1, null, "t4", null);
		assertEquals("[InappUpdated {\"quantity\":1,\"additionalInfo\":\"t4\",\"pid\":\"p1\",\"transactionId\":\"t4\"} null]", results.toString());
	}

	@Test
	public void aLebiPurchaseCompletesFromWeChatsPayResponse() {
		initialize(LEBI);
		// Retargets to w1 before login, so the purchase below goes through the WeChat pay path.
		InApp.choice = 8;
		C2SModuleInapp.Prepare("{\"pidList\":[\"w1\"],\"inappId\":\"wxapp1\"}");
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
		C2SModuleInapp.Purchase("{\"pid\":\"w1\",\"additionalInfo\":\"t5\"}", handler);
		// Nothing is reported at purchase time; the result waits for the pay response.
		assertTrue(results.toString(), results.isEmpty());
		// errCode 0 completes the pending purchase with the transaction as LEBI_BILLINGNUM, and
		// the activity finishes itself.
		assertTrue(weChatPays(0, "tx1").isFinishing());
		assertEquals("[handler {\"quantity\":1,\"additionalInfo\":\"t5\",\"pid\":\"w1\",\"receipt\":{\"LEBI_BILLINGNUM\":\"tx1\"},"
				+ "\"transactionId\":\"t5\"} null]", results.toString());
		// Finish clears the pending purchase, so the second one is accepted. Its errCode -2 is
		// reported as a cancel carrying errStr.
		C2SModuleInapp.Finish("{}");
		C2SModuleInapp.Purchase("{\"pid\":\"w1\",\"additionalInfo\":\"t6\"}", handler);
		weChatPays(-2, "tx2");
		assertEquals("handler {\"quantity\":1,\"additionalInfo\":\"t6\",\"pid\":\"w1\",\"transactionId\":\"t6\"} "
				+ "CancelOperation(BUY_CANCELED : canceled)", results.get(results.size() - 1));
	}

	/** Opens WeChatPayActivity as the WeChat app does with its pay response: a signed message. */
	private WeChatPayActivity weChatPays(int errCode, String transaction) {
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		resp.errStr = "canceled";
		resp.transaction = transaction;
		resp.openId = "o1";
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		// The checksum is computed from the same content, SDK version and package values passed in
		// the `_mmessage` extras, so changing any of them needs the checksum arguments changed to
		// match.
		Intent intent = new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", "weixin://").putExtra("_mmessage_sdkVersion", 1)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("weixin://", 1, "com.tencent.mm"))
				.putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
		// `create()` runs onCreate, which handles the intent, so the result is recorded before
		// this returns.
		return Robolectric.buildActivity(WeChatPayActivity.class, intent).create().get();
	}

	@Test
	public void afterTheLicenceRefusalAPurchaseFails() {
		initialize("{\"target\":11,\"pidList\":[\"p1\"]}");
		C2SModuleSns.Login("{\"uid\":\"u1\",\"vid\":\"v1\"}", null);
		results.clear();
		// Under target 11 with this 27-slot receipt, the purchase of p1 is expected to fail as
		// licence refused.
		InApp.receipt = new String[27];
		C2SModuleInapp.Purchase("{\"pid\":\"p1\",\"additionalInfo\":\"t7\"}");
		assertEquals("[InappPurchase {\"quantity\":1,\"additionalInfo\":\"t7\",\"pid\":\"p1\",\"transactionId\":\"t7\"} "
				+ "FailOperation(licence refused (-1: p1))]", results.toString());
	}
}
