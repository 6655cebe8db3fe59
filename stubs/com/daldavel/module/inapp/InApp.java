package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.lebi.LebiBilling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * STAND-IN for the in-app billing hub, a billing service that is not part of this build. It pays
 * nothing: a purchase of a product it was initialized with is canceled (BUY_CANCELED) unless a
 * test's own call sets its receipt in {@link #receipt}; any other purchase fails (BUY_FAILED); on the
 * Lebi market (8) a purchase waits for WeChat's pay result (see LebiBilling), whatever a test sets.
 * The balance is 0; the licence check always refuses, and once it has, every purchase fails
 * (BUY_FAILED), whatever a test sets. A paid purchase stays unfinished, in the
 * preferences C2SModuleInappHelper.RESTORE_DATA under its market, until iapBuyFinish; a restore or
 * a store start sends it again (RESTORE_SUCCESS), and a restore with none sends an empty pid.
 * Events are sent on the calling thread.
 */
public class InApp {

	/** The receipt slots that the market gives the next purchase; set only by a test, used once. */
	public static String[] receipt = null;
	/** The market that the player picks when the hub asks (iapSelectTarget); 0 keeps the current one. */
	public static int choice = 0;

	public final InAppCallback callback;
	private final Activity activity;
	private final SharedPreferences restoreData;
	private boolean licenceRefused = false;
	/** The market of the last iapInitialize; -1 when not initialized. */
	public int target = -1;
	public String[] pids = null;
	public String appId = null;
	public boolean autoVerify = false;
	public boolean testServer = false;

	public InApp(Activity activity, InAppCallback callback) {
		this.callback = callback;
		this.activity = activity;
		restoreData = activity.getSharedPreferences(C2SModuleInappHelper.RESTORE_DATA, Context.MODE_PRIVATE);
	}

	public void setLogged(boolean logged) {
	}

	public void iapUseTestServer() {
		testServer = true;
	}

	public void iapAuthorizeLicense(LicenseCallback licenseCallback) {
		licenceRefused = true;
		licenseCallback.AUTHORIZE_LICENSE_FAILED("licence refused");
	}

	/** Answers with the item list of the given pids; this stand-in has no store listing to add. */
	public void iapInitialize(int target, String[] pids, String appId, boolean autoVerify) {
		this.target = target;
		this.pids = pids;
		this.appId = appId;
		this.autoVerify = autoVerify;
		InAppCallback.ItemList[] items = new InAppCallback.ItemList[pids.length];
		for (int i = 0; i < pids.length; i++) {
			items[i] = new InAppCallback.ItemList();
			items[i].productID = pids[i];
		}
		callback.GET_ITEM_LIST(null, 0, null, null, items);
	}

	public void iapUninitialize() {
		target = -1;
	}

	public void iapSelectTarget(SelectTargetCallback selectTargetCallback) {
		if (target == -1) {
			selectTargetCallback.TARGETING_FAILED(-1);
		} else {
			selectTargetCallback.TARGETING_SUCCESS(choice != 0 ? choice : target);
		}
	}

	public int iapRequestBalance(String uid) {
		return 0;
	}

	public void iapStoreStart() {
		sendRestoreData();
	}

	public void iapStoreEnd() {
	}

	public void iapRestoreItem(String vid) {
		if (!sendRestoreData()) {
			callback.RESTORE_SUCCESS("", 0, vid, null, null);
		}
	}

	public void iapBuyItem(String pid, int count, String uid, String hubTransactionId) {
		String[] paid = receipt;
		receipt = null;
		if (licenceRefused) {
			callback.BUY_FAILED(pid, count, "BUY_FAILED", hubTransactionId, new InAppCallback.ErrorStateValue("licence refused", "-1", pid));
		} else if (target == -1 || !Arrays.asList(pids).contains(pid)) {
			callback.BUY_FAILED(pid, count, "BUY_FAILED", hubTransactionId, new InAppCallback.ErrorStateValue("unknown product", "-1", pid));
		} else if (target == 8) {
			LebiBilling.pay(this, activity, pid, count, uid, hubTransactionId);
		} else if (paid == null) {
			callback.BUY_CANCELED(pid, count, "BUY_CANCELED", hubTransactionId, "not paid");
		} else {
			bought(pid, count, uid, hubTransactionId, paid);
		}
	}

	/** Keeps the paid purchase unfinished and sends it (BUY_SUCCESS); paid[0] becomes the market. */
	public void bought(String pid, int count, String uid, String hubTransactionId, String[] paid) {
		paid[0] = String.valueOf(target);
		try {
			restoreData.edit().putString(String.valueOf(target), new JSONObject().put("pid", pid).put("count", count)
					.put("uid", uid).put("transactionId", hubTransactionId).put("receipt", new JSONArray(Arrays.asList(paid))).toString()).commit();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		callback.BUY_SUCCESS(pid, count, uid, hubTransactionId, paid);
	}

	public void iapBuyFinish() {
		restoreData.edit().remove(String.valueOf(target)).commit();
	}

	/** Sends the unfinished purchase of the current market, if there is one. */
	private boolean sendRestoreData() {
		String data = restoreData.getString(String.valueOf(target), null);
		if (data == null) {
			return false;
		}
		try {
			JSONObject purchase = new JSONObject(data);
			JSONArray slots = purchase.getJSONArray("receipt");
			String[] paid = new String[slots.length()];
			for (int i = 0; i < paid.length; i++) {
				paid[i] = slots.isNull(i) ? null : slots.getString(i);
			}
			callback.RESTORE_SUCCESS(purchase.getString("pid"), purchase.getInt("count"), purchase.optString("uid", null),
					purchase.getString("transactionId"), paid);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	public void onActivityResumed() { }

	public void onActivityPaused() { }

	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	public void onActivityStarted() { }

	public void onActivityStopped() { }

	public void onActivityRestarted() { }

	public void onWindowFocusChanged(boolean hasFocus) { }

	public void onNewIntent(Intent intent) { }

	public void onActivityDestroyed() { }
}
