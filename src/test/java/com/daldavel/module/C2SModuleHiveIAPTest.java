/*
 * Drives the HiveIAP module end to end under Robolectric, against gateway routes that
 * StandInServer serves. Each test initializes the modules, signs in and reads the shop, then
 * purchases, restores or shows store screens and checks what reaches C2SModule.delegate. Answers
 * come from other threads, so results are collected in a list and awaited by idling the main
 * looper in a polling loop. setUp clears the IAP singletons and the market, payment and balance
 * switches, so each test starts with a fresh module. Store screens arrive as started intents,
 * which the test opens itself as the system would.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.module.activity.C2SModuleUE4Activity;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveDialog;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreHelper;
import com.daldavel.module.hiveiap.helper.HiveImageLoader;
import com.daldavel.module.hiveiap.helper.HiveImageLoadingListener;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.lebi.LebiStoreHelper;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.standin.IapGatewayStandIn;
import com.daldavel.standin.StandInServer;
import com.skplanet.dodo.IapPlugin;
import com.tune.Tune;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleHiveIAPTest {
	/**
	 * Route key that tests replace to make the gateway stall, refuse or fail.
	 * IapGatewayStandIn.register puts the usual answers back.
	 */
	private static final String GATEWAY = "test-iap.gateway.example/api/call";
	/**
	 * Each entry is {api, argument, error} as the delegate received it. result removes the entry
	 * it returns, so later waits see only newer results.
	 */
	private final List<Object[]> results = new ArrayList<>();
	/**
	 * Built but not started in setUp; tests that need pause and resume start it themselves.
	 */
	private ActivityController<C2SModuleUE4Activity> host;

	@Before
	public void setUp() throws Exception {
		// The IAP singletons outlive a test; each test starts with none.
		for (Class<?> type : new Class<?>[] {HiveIAP.class, PlayStore.class, LebiStore.class, OneStore.class, HiveIAPProperties.class}) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// Reset to 0 so a market chosen in one test does not carry into the next.
		Field selectedMarket = HiveIAP.class.getDeclaredField("selectedMarket");
		selectedMarket.setAccessible(true);
		selectedMarket.setInt(null, 0);
		// With these off and the balance at 0, store screens end unpaid unless a test switches
		// them on.
		PlayStoreHelper.paid = false;
		IapPlugin.paid = false;
		LebiStoreHelper.balance = 0;
		// Registering the routes anew also undoes any override that an earlier test left behind.
		StandInServer.start();
		IapGatewayStandIn.register();

		// Cleared so no social module from a previous test is reused.
		C2SModule.social = null;
		host = Robolectric.buildActivity(C2SModuleUE4Activity.class);
		// Records every result without filtering, so result and the isEmpty checks see all APIs.
		C2SModule.delegate = new C2SModuleDelegate() {
			@Override
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				results.add(new Object[] {api, arg, error});
			}
		};
	}

	/** Starts the modules, waits for HiveIAP's markets and signs in. */
	private C2SModuleArgument initialize() throws Exception {
		// The MAT entry starts a Tune tracker, which lets the purchase tests inspect the events
		// Tune received.
		C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\",\"hiveIAP\":{\"showLog\":true},"
				+ "\"tracking\":{\"MAT\":{\"advertiserId\":\"a1\",\"conversionKey\":\"k1\"}}}");
		// Initialize answers asynchronously once the gateway's markets are known, so the wait
		// comes before Login.
		C2SModuleArgument markets = result(C2SModuleApi.HiveIapInitialize, null);
		C2SModuleSns.Login("{\"uid\":\"u1\",\"uidSessionKey\":\"uk\",\"vid\":\"v1\",\"vidSessionKey\":\"vk\"}", null);
		// Drops the Login result so each test starts with an empty list.
		results.clear();
		return markets;
	}

	private C2SModuleArgument shopInfo() throws Exception {
		C2SModuleHiveIAP.Info("{\"type\":\"shopInfo\",\"locationCode\":\"main\"}");
		return result(C2SModuleApi.HiveIapInfo, null);
	}

	/** Waits for the next result of api, checks its error code (null: none) and returns its argument. */
	private C2SModuleArgument result(C2SModuleApi api, C2SModuleError.Code code) throws Exception {
		// Up to 400 rounds of idling the looper and sleeping 10 ms, about four seconds, before
		// failing.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] result : results) {
				if (result[0] == api) {
					// The method returns right after removing the entry, so the iteration never
					// continues past the change.
					results.remove(result);
					C2SModuleError error = (C2SModuleError) result[2];
					// A Success code counts as no error, so callers pass null for both. The
					// message shows the whole error.
					assertEquals(String.valueOf(error), code, error == null || error.code == C2SModuleError.Code.Success ? null : error.code);
					return (C2SModuleArgument) result[1];
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + api + " result");
	}

	/** Opens the store screen that the module started, as the system does. */
	private HiveIAPActivity storeScreen() throws Exception {
		// setup runs create, start and resume, so the screen acts on the intent just as a launched
		// activity would.
		return Robolectric.buildActivity(HiveIAPActivity.class, storeScreenIntent()).setup().get();
	}

	/** Waits for the module to start the store screen and returns its intent, leaving it unopened. */
	private static Intent storeScreenIntent() throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Taking the intent consumes it, so a later call waits for the next started screen.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no store screen");
	}

	private static void idle(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Has the gateway fail every purchase verification and answer the rest as usual. */
	private static void refusePurchaseVerification() {
		final IapGatewayStandIn gateway = new IapGatewayStandIn();
		// Only bodies naming the purchase api get result 1; every other call is answered by a new
		// IapGatewayStandIn as usual.
		StandInServer.route(GATEWAY, (method, uri, body) -> body.contains("\"api\":\"purchase\"")
				? "{\"result\":1,\"result_msg\":\"gateway down\"}" : gateway.answer(method, uri, body));
	}

	@SuppressWarnings("unchecked")
	private static String pids(Object products) {
		// Joins the pids with spaces; for example, gem100 and vip30 give "gem100 vip30".
		StringBuilder pids = new StringBuilder();
		for (C2SModuleArgument product : (List<C2SModuleArgument>) products) {
			pids.append(product.getString("pid")).append(' ');
		}
		return pids.toString().trim();
	}

	@Test
	public void initializeReportsTheGatewaysMarkets() throws Exception {
		// The gateway offers the single market 2, and tracking takes it as the current market.
		assertEquals("[2]", initialize().getObject("marketIds").toString());
		assertEquals(2, C2SModule.tracking.getCurrentMarket());
	}

	@Test
	public void initializeAnswersWhenPlaysBillingServiceRefusesTheBind() throws Exception {
		// Installs a Play Store package whose billing service resolves but cannot be bound.
		// initialize must still answer with the gateway's markets.
		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
		ResolveInfo billing = new ResolveInfo();
		billing.serviceInfo = new ServiceInfo();
		billing.serviceInfo.packageName = "com.android.vending";
		billing.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, billing);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(bind.getAction());
		assertEquals("[2]", initialize().getObject("marketIds").toString());
	}

	@Test
	public void aSecondInitializeForwardsEachPlayBroadcastOnce() throws Exception {
		final List<Intent> forwarded = new ArrayList<>();
		// Counts the forwarded Play broadcasts. A second initialize must not add another receiver,
		// so one broadcast arrives once.
		HiveIAP.setGooglePlayBroadcastListener((context, intent) -> forwarded.add(intent));
		initialize();
		HiveIAP.getInstance(RuntimeEnvironment.getApplication()).initialize((result, marketIds) -> results.add(new Object[] {result}));
		// Lets the second initialize finish before the broadcast goes out.
		idle(100);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle(1);
		HiveIAP.setGooglePlayBroadcastListener(null);
		assertEquals(1, forwarded.size());
	}

	@Test
	public void aStalledGatewayAnswerFailsAfterTheReadTimeout() throws Exception {
		initialize();
		// The route sleeps 30 s. idle(1700) sleeps at least 17 s, so Info must report Unknown
		// through its read timeout before the answer ever comes.
		StandInServer.route(GATEWAY, (method, uri, body) -> {
			Thread.sleep(30000);
			return "{\"result\":0}";
		});
		C2SModuleHiveIAP.Info("{\"type\":\"shopInfo\",\"locationCode\":\"main\"}");
		idle(1700);
		result(C2SModuleApi.HiveIapInfo, C2SModuleError.Code.Unknown);
	}

	@Test
	public void shopInfoListsTheShopAndItsBadgeGoesOnceOpened() throws Exception {
		initialize();
		// The badge exists before the shop is opened and is gone after shopInfo has read the shop.
		C2SModuleHiveIAP.Info("{\"type\":\"badge\",\"locationCode\":\"main\"}");
		assertEquals(true, result(C2SModuleApi.HiveIapInfo, null).getObject("isBadgeExist"));

		C2SModuleArgument shop = shopInfo();
		// The code sent as main comes back as MAIN, but PlayStore keeps the shop under main.
		assertEquals("MAIN", shop.getString("locationCode"));
		assertEquals("gem100 vip30", pids(shop.getObject("products")));
		assertEquals(0, shop.getObject("balance"));
		assertNotNull(PlayStore.getInstance(RuntimeEnvironment.getApplication(), null).getShop("main"));

		C2SModuleHiveIAP.Info("{\"type\":\"badge\",\"locationCode\":\"main\"}");
		assertEquals(false, result(C2SModuleApi.HiveIapInfo, null).getObject("isBadgeExist"));
		C2SModuleHiveIAP.Info("{\"type\":\"balance\"}");
		// The Play market has no balance to give, so a balance request answers NotSupported.
		result(C2SModuleApi.HiveIapInfo, C2SModuleError.Code.NotSupported);
	}

	@Test
	public void purchaseNeedsASignedInUser() throws Exception {
		C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\",\"hiveIAP\":{}}");
		result(C2SModuleApi.HiveIapInitialize, null);
		// Without a Login, Purchase returns NeedLogin directly rather than through the delegate.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}").code);
	}

	@Test
	public void aPaidPlayPurchaseIsVerifiedAndCounted() throws Exception {
		initialize();
		shopInfo();
		// Makes the store screen end paid, so verification at the gateway follows.
		PlayStoreHelper.paid = true;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\",\"additionalInfo\":\"a1\"}");
		storeScreen();
		C2SModuleArgument purchase = result(C2SModuleApi.HiveIapPurchase, null);
		C2SModuleArgument product = (C2SModuleArgument) purchase.getObject("gameProduct");
		assertEquals("gem100", product.getString("pid"));
		assertEquals("a1", product.getString("additionalInfo"));
		assertEquals("T-1", purchase.getString("gameTransactionId"));
		// Tune must have received a revenue event that carries the order id PlayStoreHelper
		// produced.
		assertTrue(Tune.getInstance().events.toString(), Tune.getInstance().events.toString().contains("GPA.STANDIN-"));

		// The verified item has been consumed, so nothing is left to restore.
		C2SModuleHiveIAP.Restore("");
		result(C2SModuleApi.HiveIapRestore, C2SModuleError.Code.RestoreNotOwnedItem);
	}

	@Test
	public void anUnpaidPurchaseEndsCancelled() throws Exception {
		initialize();
		shopInfo();
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		storeScreen();
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.CancelOperation);
	}

	@Test
	public void aRefusedPurchaseCheckOpensNoStore() throws Exception {
		initialize();
		shopInfo();
		// The purchase check answering result 1000008 must end as PurchaseStateUnavilable, with no
		// store screen started.
		StandInServer.route(GATEWAY, (method, uri, body) -> "{\"result\":1000008,\"result_msg\":\"sold out\"}");
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.PurchaseStateUnavilable);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anUnverifiedPurchaseLocksPurchasesUntilRestored() throws Exception {
		initialize();
		shopInfo();
		// Payment succeeds but verification fails. The purchase is left unverified, and new
		// purchases get NeedRestore until it is restored.
		refusePurchaseVerification();
		PlayStoreHelper.paid = true;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		storeScreen();
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.ServerResponseFail);

		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.NeedRestore);

		// With the usual routes back, restore verifies gem100 and returns it. A second restore
		// then finds nothing.
		IapGatewayStandIn.register();
		C2SModuleHiveIAP.Restore("");
		C2SModuleArgument restored = result(C2SModuleApi.HiveIapRestore, null);
		assertEquals("gem100", pids(restored.getObject("gameProducts")));
		C2SModuleHiveIAP.Restore("");
		result(C2SModuleApi.HiveIapRestore, C2SModuleError.Code.RestoreNotOwnedItem);
	}

	@Test
	public void theServersPopupComesBeforeThePurchaseResult() throws Exception {
		initialize();
		shopInfo();
		PlayStoreHelper.paid = true;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"vip30\"}");
		storeScreen();
		// Waits up to about four seconds for the server's popup to appear.
		for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// No purchase result may arrive while the popup is open.
		assertTrue(results.isEmpty());

		// Pressing the left button closes the popup and releases the held purchase result.
		popup.findViewById(R.id.hivedialog_3button_1_left).performClick();
		assertEquals("vip30", ((C2SModuleArgument) result(C2SModuleApi.HiveIapPurchase, null).getObject("gameProduct")).getString("pid"));
		assertFalse(popup.isShowing());
	}

	@Test
	public void aResultThatComesWhilePausedArrivesOnResumeOnce() throws Exception {
		host.start().resume();
		initialize();
		shopInfo();
		PlayStoreHelper.paid = true;
		pausedPurchaseArrivesOnResumeOnce();
	}

	/** Buys gem100 with the game paused, then resumes while buying vip30, which must not bring gem100 again. */
	private void pausedPurchaseArrivesOnResumeOnce() throws Exception {
		results.clear();
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		// Pausing before the store screen opens makes the result wait until resume.
		host.pause();
		storeScreen();
		idle(50);
		// Fifty idle rounds while paused must still deliver nothing.
		assertTrue(results.isEmpty());
		host.resume();
		result(C2SModuleApi.HiveIapPurchase, null);

		C2SModuleHiveIAP.Purchase("{\"pid\":\"vip30\"}");
		// The vip30 screen is left unopened, so the pause and resume cycle could only redeliver
		// the gem100 result, which must not come again.
		storeScreenIntent();
		host.pause();
		host.resume();
		idle(50);
		assertTrue(String.valueOf(results.size()), results.isEmpty());
	}

	@Test
	public void aTimedDialogClosedByItsButtonStopsItsCountdown() throws Exception {
		// After five idles the button closes the dialog. The timer text must then stay the same
		// through 120 more idles.
		HiveDialog dialog = new HiveDialog.Builder(RuntimeEnvironment.getApplication()).setTimer(100).setButton1("OK", null).create();
		dialog.show();
		idle(5);
		TextView timer = (TextView) dialog.findViewById(R.id.hivedialog_timer);
		dialog.findViewById(R.id.hivedialog_3button_1_left).performClick();
		idle(1);
		assertFalse(dialog.isShowing());
		String shown = timer.getText().toString();
		idle(120);
		assertEquals(shown, timer.getText().toString());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void theStoreChoiceSelectsLebiWhoseChargeRereadsTheBalance() throws Exception {
		host.start().resume();
		// Under zh-rCN the gateway offers markets 3 and 2, and a payment show lets the page choose
		// between them.
		assertEquals("[3, 2]", initialize().getObject("marketIds").toString());
		C2SModuleHiveIAP.Show("{\"type\":\"payment\"}");
		WebView page = (WebView) ((ViewGroup) storeScreen().findViewById(android.R.id.content)).getChildAt(0);
		// The selection page must contain the lebi link. Following it must make 3 the current
		// market.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("c2s://marketSelectResult?result=lebi"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "c2s://marketSelectResult?result=lebi");
		result(C2SModuleApi.HiveIapShow, null);
		assertEquals(3, C2SModule.tracking.getCurrentMarket());

		C2SModuleHiveIAP.Show("{\"type\":\"charge\"}");
		// Paused while the charge screen runs. The balance changes meanwhile, and on resume Show
		// reports the reread 30.
		host.pause();
		storeScreen();
		LebiStoreHelper.balance = 30;
		host.resume();
		assertEquals(30, result(C2SModuleApi.HiveIapShow, null).getObject("balance"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aShortLebiBalanceOffersTheChargeFirst() throws Exception {
		initialize();
		C2SModuleHiveIAP.Show("{\"type\":\"payment\"}");
		WebView page = (WebView) ((ViewGroup) storeScreen().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "c2s://marketSelectResult?result=lebi");
		result(C2SModuleApi.HiveIapShow, null);
		shopInfo();

		// A balance of 5 opens the charge dialog instead of buying, and cancelling it cancels the
		// purchase. With 10 the purchase goes through and leaves 0, so gem100 costs 10 here.
		LebiStoreHelper.balance = 5;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Dialog charge = ShadowDialog.getLatestDialog();
		assertEquals("乐币余额 : 5", ((TextView) charge.findViewById(R.id.hivedialog_message)).getText().toString());
		charge.findViewById(R.id.hivedialog_3button_1_left).performClick();
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.CancelOperation);

		LebiStoreHelper.balance = 10;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		assertEquals("T-1", result(C2SModuleApi.HiveIapPurchase, null).getString("gameTransactionId"));
		assertEquals(0, LebiStoreHelper.balance);
	}

	/** Starts the modules in Korea, where the gateway offers ONE store only, signs in and reads the shop. */
	private void initializeOneStore() throws Exception {
		C2SModuleSocial.Initialize("{\"serverState\":\"STAGING_SERVER\",\"hiveIAP\":{},\"tracking\":{\"MAT\":{\"advertiserId\":\"a1\",\"conversionKey\":\"k1\"}}}");
		// Under ko-rKR, initialize starts a store screen that has to be opened before the market
		// list comes back.
		storeScreen();
		assertEquals("[4]", result(C2SModuleApi.HiveIapInitialize, null).getObject("marketIds").toString());
		C2SModuleSns.Login("{\"uid\":\"u1\",\"uidSessionKey\":\"uk\",\"vid\":\"v1\",\"vidSessionKey\":\"vk\"}", null);
		shopInfo();
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void aOneStorePaymentIsVerifiedAndCounted() throws Exception {
		initializeOneStore();
		IapPlugin.paid = true;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		storeScreen();
		// For pid gem100 the product reports the market pid onestore.gem100.
		assertEquals("onestore.gem100", ((C2SModuleArgument) result(C2SModuleApi.HiveIapPurchase, null).getObject("gameProduct")).getString("marketPid"));
		assertTrue(Tune.getInstance().events.toString(), Tune.getInstance().events.toString().contains("TX-STANDIN-"));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void anUnverifiedOneStorePaymentIsCountedWhenRestored() throws Exception {
		initializeOneStore();
		// The payment is unverified at first. Once restored with the usual routes, Tune still gets
		// its revenue event.
		refusePurchaseVerification();
		IapPlugin.paid = true;
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		storeScreen();
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.ServerResponseFail);

		IapGatewayStandIn.register();
		C2SModuleHiveIAP.Restore("");
		assertEquals("gem100", pids(result(C2SModuleApi.HiveIapRestore, null).getObject("gameProducts")));
		assertTrue(Tune.getInstance().events.toString(), Tune.getInstance().events.toString().contains("TX-STANDIN-"));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void aOneStoreResultThatComesWhilePausedArrivesOnResumeOnce() throws Exception {
		host.start().resume();
		initializeOneStore();
		IapPlugin.paid = true;
		// The same paused-result check as the Play path, run through the ONE store.
		pausedPurchaseArrivesOnResumeOnce();
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void aCancelledOneStorePaymentEndsCancelled() throws Exception {
		// IapPlugin.paid stays false, so the payment ends cancelled.
		initializeOneStore();
		C2SModuleHiveIAP.Purchase("{\"pid\":\"gem100\"}");
		storeScreen();
		result(C2SModuleApi.HiveIapPurchase, C2SModuleError.Code.CancelOperation);
	}

	@Test
	public void loadImageKeepsTheDownloadInMemoryAndOnDisk() throws Exception {
		final List<String> loaded = new ArrayList<>();
		HiveImageLoadingListener listener = new HiveImageLoadingListener() {
			@Override
			public void onLoadingComplete(String url, byte[] data) {
				// Keeps the first four characters, which are <svg for the served images.
				loaded.add(new String(data).substring(0, 4));
			}

			@Override
			public void onLoadingFailed(String url, String reason) {
				loaded.add("failed");
			}
		};
		String url = "http://test-iap.gateway.example/img/gem100.svg";
		HiveImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadImage(url, listener);
		waitFor(loaded, 1);
		// After the first load the route throws, so the second load can succeed only from memory.
		StandInServer.route("test-iap.gateway.example/img/gem100.svg", (method, uri, body) -> {
			throw new Exception("offline");
		});
		HiveImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadImage(url, listener);
		waitFor(loaded, 2);
		// Nulling the loader singleton drops its memory cache, so the third load can come only
		// from disk.
		Field instance = HiveImageLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HiveImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadImage(url, listener);
		waitFor(loaded, 3);
		// An image the server does not have reaches onLoadingFailed.
		HiveImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadImage("http://test-iap.gateway.example/img/none.svg", listener);
		waitFor(loaded, 4);
		assertEquals("[<svg, <svg, <svg, failed]", loaded.toString());

		// Asked for in a row, without waiting, while the workers are draining the queue.
		loaded.clear();
		for (int i = 0; i < 40; i++) {
			HiveImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadImage("http://test-iap.gateway.example/img/vip30.svg", listener);
		}
		// Waits for 41, one more than expected, so the full wait runs and the size check catches
		// any extra callback.
		waitFor(loaded, 41);
		assertEquals(40, loaded.size());
	}

	private static void waitFor(List<String> loaded, int count) throws Exception {
		// Returns without failing when the count is not reached; the callers' assertions catch
		// that.
		for (int i = 0; i < 400 && loaded.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
