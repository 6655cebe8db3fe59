/*
 * Connects the in-app purchase module to Google Play billing through one shared instance.
 * initialize creates a billing helper and then, on the main thread, registers a receiver for
 * purchase-update broadcasts. It runs the helper's setup and an inventory query that fills
 * playStoreProducts in the order of the market's pid list. purchase checks isPurchasing, builds a
 * developer payload and starts HiveIAPActivity; the listener it stores, exposed by
 * getOnPurchaseFinishedListener, hands a finished purchase to finishPurchaseTransaction, which
 * reports to the server, consumes the item and notifies HiveIAP. restore sends each owned purchase
 * to the server on a worker thread and consumes the accepted ones, while pause and resume hold
 * back purchase results and broadcasts until the app is active again.
 */
package com.daldavel.module.hiveiap.google;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPNetwork;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends BaseMarketAPI {

    protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");

    /**
     * Single instance returned by both getInstance overloads; it is created once and nothing in
     * this class sets it back to null.
     */
    private static PlayStore mPlayStore = null;

    // GooglePlay
    PlayStoreHelper mHelper = null; // for google play
    /**
     * Products at the same indexes as market.getMarketPidList(), built by the inventory query in
     * initialize; null until that query reaches the building step, and used by shopInfo, purchase,
     * restore and finishPurchaseTransaction to match market pids.
     */
    PlayStoreProduct[] playStoreProducts;
    /**
     * Receiver for the purchases-updated broadcast; registered and unregistered inside posts to
     * the main looper, and replaced on each initialize.
     */
    PlayStoreBroadcastReceiver mBroadcastReceiver = null;

    /**
     * Set by pause and cleared by resume; while true, a purchase result is parked in
     * purchaseHandler and a broadcast is kept in savedPurchaseUpdatedIntent instead of being
     * delivered.
     */
    boolean isPause = false;
    /**
     * Lets only one purchase or restore run at a time: set when either starts, cleared where a
     * result is reported, by destroy, and by resume when no parked result exists; a call made
     * while it is true fails at once with -1000.
     */
    boolean isPurchasing = false;

    /**
     * Set only when a purchase result arrives while paused; resume sends it message 0 to run the
     * parked finishPurchaseTransaction and then drops it.
     */
    PurchaseHandler purchaseHandler = null;
    /**
     * Created anew by each purchase call, so it carries that call's user, listener and main-thread
     * handler.
     */
    OnPlayStorePurchaseFinishedListener internalOnPlayStorePurchaseFinishedListener = null;

    /**
     * A broadcast that arrived while paused stays here until resume; a later broadcast overwrites
     * an earlier one, so only the latest is delivered.
     */
    boolean isPurchaseUpdated = false;
    Intent savedPurchaseUpdatedIntent = null;

    /**
     * Keys of the developer payload JSON that purchase passes to the billing activity.
     */
    protected static final String JSONTOKEN_PID = "pid";
    protected static final String JSONTOKEN_SERVER_ID = "server_id";
    protected static final String JSONTOKEN_VID = "vid";
    protected static final String JSONTOKEN_UID = "uid";
    protected static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
    protected static final String JSONTOKEN_MARKET_PRICE = "market_price";
    protected static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
    protected static final String JSONTOKEN_GAME_PRICE = "game_price";
    protected static final String JSONTOKEN_ADDITIONAL_INFO = "additionalinfo";

    /**
     * Keeps the application context rather than the one given, so the long-lived singleton holds
     * no reference to a shorter-lived activity context.
     */
    private PlayStore(Context context, Market market) {
        logger.v("[HiveIAP] create PlayStore");

        this.context = context.getApplicationContext();
        this.market = market;
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore both
     * arguments, so a different Market passed afterwards is not applied.
     */
    public static PlayStore getInstance(Context context, Market market) {
        logger.v("[HiveIAP] PlayStore getInstance");

        if (null == mPlayStore)
            mPlayStore = new PlayStore(context, market);

        return mPlayStore;
    }

    /**
     * Returns the shared instance without creating it, so it is null until the public overload has
     * run once.
     */
    protected static PlayStore getInstance() {
        logger.v("[HiveIAP] PlayStore getProtectedInstance");

        return mPlayStore;
    }

    /**
     * Reports only through listener, calling it once on each path with MARKET_ID_GOOGLE_PLAYSTORE:
     * a bad response at once when the pid list is missing or empty, otherwise after the
     * asynchronous setup and inventory query. isInitialized follows the last outcome, and when it
     * is already true a successful setup reports success without querying the inventory again.
     * Every call still replaces the helper and the broadcast receiver.
     */
    @Override
    public void initialize(HiveIAPInterface.OnMarketListener listener) {
        logger.v("[HiveIAP] PlayStore initialize");

        // The helper is created before the pid check, so it exists even when initialization fails
        // here. A helper from an earlier initialize is disposed first.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = new PlayStoreHelper(context);

        // check pid
        if (null == market || market.getMarketPidList().length <= 0) {
            logger.e("[HiveIAP] PlayStore pids is nothing.");
            isInitialized = false;
            listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
                    "[HiveIAP] PlayStore pids is nothing"), HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
            return;
        }

        final String[] pids = market.getMarketPidList();
        for (String pid : pids) {
            logger.i("[HiveIAP] PlayStore pid : " + pid);
        }

        // google play get inventory listener
        final PlayStoreHelper.QueryInventoryFinishedListener gotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {

            // A failed query leaves isInitialized false and reports HIVEIAP_RESULT_FAIL; the pid
            // list is read again here rather than reusing pids.
            @Override
            public void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory) {
                logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                // Is it a failure?
                if (result.isFailure()) {
                    logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    isInitialized = false;
                    listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                            "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result),
                            HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                    return;
                }

                logger.i("[HiveIAP] PlayStore Query inventory was successful.");

                // Exist item list data?
                if (null != market.getMarketPidList()) {
                    try {
                        // A pid with details becomes a product built from its SkuDetails, and one
                        // without becomes a product built from the pid alone. Example: pids [a, b,
                        // c] with details only for a and c give playStoreProducts[1] built from
                        // the string b. An exception part way through leaves the array partly
                        // filled and reports failure.
                        playStoreProducts = new PlayStoreProduct[market.getMarketPidList().length];
                        for (int i = 0; i < market.getMarketPidList().length; i++) {
                            if (inventory.hasDetails(market.getMarketPidList()[i])) {
                                SkuDetails skuDetails = inventory.getSkuDetails(market.getMarketPidList()[i]);
                                playStoreProducts[i] = new PlayStoreProduct(skuDetails);
                            } else {
                                playStoreProducts[i] = new PlayStoreProduct(market.getMarketPidList()[i]);
                            }
                            logger.i("[HiveIAP] PlayStore playStoreProducts[" + i + "]: " + playStoreProducts[i].toString());
                        }

                        logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                        isInitialized = true;
                        listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] PlayStore success"),
                                HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                    } catch (Exception e) {
                        logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                        isInitialized = false;
                        listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()),
                                HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                    }
                } else {
                    logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                    isInitialized = false;
                    listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                            "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"),
                            HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                }
            }
        };

        // Registration and setup are posted to the main looper, so initialize returns before they
        // run; the mHelper read inside the post is whatever the field holds when the post runs.
        logger.i("[HiveIAP] PlayStore starting setup");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                // BroadcastReceiver; one from an earlier initialize is unregistered first.
                if (mBroadcastReceiver != null) {
                    // Unregistering the old receiver before making a new one keeps a repeated
                    // initialize from leaving two receivers registered for the same broadcast.
                    context.unregisterReceiver(mBroadcastReceiver);
                }
                mBroadcastReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {

                    // Always saves the intent first; when not paused it forwards it at once and
                    // clears the saved state, otherwise resume delivers it later. If HiveIAP holds
                    // no broadcast listener the intent is dropped.
                    public void receivedBroadcast(final Context context, final Intent intent) {

                        logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());

                        isPurchaseUpdated = true;
                        savedPurchaseUpdatedIntent = intent;

                        if (!isPause) {

                            logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

                            // This local listener is the broadcast listener held by HiveIAP and
                            // shadows the market listener passed to initialize.
                            PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener = HiveIAP.getGooglePlayBroadcastListener();
                            if (listener != null) {
                                listener.receivedBroadcast(context, savedPurchaseUpdatedIntent);
                            }

                            isPurchaseUpdated = false;
                            savedPurchaseUpdatedIntent = null;
                        }

                    }
                });

                // intent filter
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Registered with only a filter, so onReceive runs on the main thread and the
                // saved-intent fields are written there.
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // An exception from startSetup is reported as HIVEIAP_NOT_SUPPORTED rather than a
                // plain failure, with a message saying billing is unavailable on the device.
                try {
                    // start setup. This is asynchronous and the specified listener
                    // will be called once setup completes.
                    mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {

                        // A failed setup, or a helper nulled by destroy in the meantime, ends
                        // initialization with a failure; a successful setup either queries the
                        // inventory or, when already initialized, reports success at once.
                        @Override
                        public void onIabSetupFinished(PlayStoreResult result) {
                            logger.i("[HiveIAP] PlayStore setup finished");

                            if (!result.isSuccess()) {
                                // Oh no, there was a problem.
                                logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + result);
                                isInitialized = false;

                                listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                        "[HiveIAP] PlayStore Start Setup Error"), HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                                return;
                            }

                            // Have we been disposed of in the meantime? If so, quit.
                            if (null == mHelper) {
                                logger.i("[HiveIAP] PlayStore helper been disposed.");
                                isInitialized = false;

                                listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                        "[HiveIAP] PlayStore helper been disposed"), HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                                return;
                            }

                            // non initialized
                            if (!isInitialized) {
                                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                                ArrayList<String> itemList = new ArrayList<String>();
                                // Passing the pid list asks the helper for those pids' details,
                                // which the inventory listener needs to build products; without a
                                // list the listener reports failure because it finds no pid list.
                                if (market.getMarketPidList() != null) {
                                    for (String pid : market.getMarketPidList()) {
                                        itemList.add(pid);
                                    }

                                    mHelper.queryInventoryAsync(true, itemList, gotInventoryForItemListListener);
                                } else {
                                    mHelper.queryInventoryAsync(gotInventoryForItemListListener);
                                }

                                logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
                            } else {
                                logger.i("[HiveIAP] PlayStore was isInitialized, skip.");

                                isInitialized = true;
                                listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] PlayStore success (skip)"),
                                        HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                            }
                        }
                    });
                } catch (Exception e) {
                    logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());
                    isInitialized = false;

                    listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED,
                            "PlayStore Start Setup Error: Billing service unavailable on device."), HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                    return;
                }
            }
        });

    }

    /**
     * Passes the current playStoreProducts to the shared base implementation, so the shop info
     * reflects the last inventory query.
     */
    @Override
    public void shopInfo(HiveIAPUser user, String locationCode, HiveIAPInterface.OnShopInfoListener listener) {
        logger.v("[HiveIAP] PlayStore shopInfo");

        internalShopInfo(logger, "PlayStore", playStoreProducts, user, locationCode, listener);
    }

    /**
     * Synchronized so two callers cannot both pass the isPurchasing check; the lock covers only
     * this method, and the flag is also changed outside it by restore, resume and the result
     * callbacks. Nothing is returned: failures before the activity starts go through
     * HiveIAP.onPurchaseFinish, later results through the stored listener.
     */
    @Override
    public synchronized void purchase(final HiveIAPUser user, String pid, String additionalInfo, HiveIAPInterface.OnPurchaseListener listener) {
        logger.v("[HiveIAP] PlayStore purchase");

        // Captured by the listener below so finishPurchaseTransaction is always posted to the main
        // thread, whichever thread delivers the result.
        final Handler handler = new Handler(Looper.getMainLooper());

        // -1000 means a purchase or restore is still in progress; it is reported with no product
        // and isPurchasing is left set.
        if (isPurchasing) {
            logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");
            HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1000,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
            return;
        }

        String marketPid = null;
        PlayStoreProduct playStoreProduct = null;

        // Finds the game product for pid, then the Play product whose id equals its market pid.
        // This lookup compares getProductId, while restore and finishPurchaseTransaction compare
        // getMarketPid. Example: pid gem100 with market pid m.gem100 needs an entry whose product
        // id is m.gem100, or the call fails with -1001.
        final Product product = getProductInfo(pid);
        if (null != product) {
            marketPid = product.getMarketPid();
            logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);

            for (PlayStoreProduct temp : playStoreProducts) {
                if (TextUtils.equals(marketPid, temp.getProductId())) {
                    playStoreProduct = temp;
                    break;
                }
            }
        }

        // -1001 covers a pid unknown to the product info, an empty market pid, or a market pid
        // that has no entry in the inventory products.
        if ((TextUtils.isEmpty(marketPid) || null == product || null == playStoreProduct)) {
            logger.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);
            HiveIAP.getInstance(context).onPurchaseFinish(new HiveIAPResult(-1001,
                    "[HiveIAP] PlayStore purchase error: need shop info for market pid"), null, listener);
            return;
        }

        logger.i("[HiveIAP] PlayStore Purchasing");
        // Set only after every check has passed, so an early failure leaves the flag as it was.
        isPurchasing = true;

        // When the result arrives while paused it is parked in a PurchaseHandler for resume to
        // release; otherwise it is posted straight to the main thread. Only one parked result is
        // kept, a newer one replacing it.
        internalOnPlayStorePurchaseFinishedListener = new OnPlayStorePurchaseFinishedListener() {

            @Override
            public void onPurchaseFinishedListener(final HiveIAPResult result, final String pid, final String marketPid, final Purchase purchase) {
                if (isPause) {
                    purchaseHandler = new PurchaseHandler() {

                        public void handleMessage(Message msg) {
                            // Only message 0 runs the transaction, and resume sends exactly that.
                            if (msg.what == 0) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        finishPurchaseTransaction(result, user, pid, marketPid, purchase, listener);
                                    }
                                });
                            }

                            super.handleMessage(msg);
                        }
                    };
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            finishPurchaseTransaction(result, user, pid, marketPid, purchase, listener);
                        }
                    });
                }
            }
        };

        // purchase
        JSONObject developerPayload = new JSONObject();
        // Empty vid or uid become JSON null, and a null additionalInfo leaves that key out, since
        // org.json removes a key put with a null value. A put failure is only logged, so the
        // activity may receive a partial payload.
        try {
            developerPayload.put(JSONTOKEN_PID, pid);
            developerPayload.put(JSONTOKEN_VID, TextUtils.isEmpty(user.getVid()) ? JSONObject.NULL : user.getVid());
            developerPayload.put(JSONTOKEN_UID, TextUtils.isEmpty(user.getUid()) ? JSONObject.NULL : user.getUid());
            developerPayload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
            developerPayload.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.getPriceAmountMicros());
            developerPayload.put(JSONTOKEN_GAME_CURRENCY, product.getCurrency());
            developerPayload.put(JSONTOKEN_GAME_PRICE, product.getPrice());
            developerPayload.put(JSONTOKEN_ADDITIONAL_INFO, additionalInfo);

        } catch (Exception e) {
            logger.w("[HiveIAP] PlayStore developer payload exception: " + e.toString());
        }
        logger.i("[HiveIAP] PlayStore developer payload " + developerPayload.toString());

        // start activity
        Intent inappIntent = new Intent(context, HiveIAPActivity.class);
        // NEW_TASK is needed because context is the application context, and starting an activity
        // from a non-activity context without it throws. The activity receives pid, market pid and
        // the payload string as extras.
        inappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        inappIntent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue());
        inappIntent.putExtra("hiveiap_pid", pid);
        inappIntent.putExtra("hiveiap_marketPid", marketPid);
        inappIntent.putExtra("hiveiap_developer_payload", developerPayload.toString());
        context.startActivity(inappIntent);
    }

    /**
     * Runs in stages: an inventory query on the main thread, one blocking server request per owned
     * purchase on a new thread, then a multi consume on the main thread whose callback builds the
     * restored arrays. Each failure clears isPurchasing and reports through onRestoreFinish with
     * no products: -1009 for an inventory failure or when the server accepts nothing, -1000 for an
     * exception, and 10 when nothing is owned.
     */
    @Override
    public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
        logger.v("[HiveIAP] PlayStore restore");

        if (isPurchasing) {
            logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");
            HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000,
                    "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
            return;
        }

        // Set before the asynchronous work starts, so a purchase or another restore begun
        // meanwhile is refused.
        isPurchasing = true;

        // Filled by the worker thread in the same order as consumItemList, so index i in the
        // consume callback matches index i here; the worker finishes adding before it posts the
        // consume.
        final List<HiveIAPNetwork.ResponsePurchase> list = new ArrayList<HiveIAPNetwork.ResponsePurchase>();

        final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {

            // Receives purchases and results in matching order, the order of consumItemList. The
            // stored transaction markers are reset before the arrays are built, whatever the
            // consume results are.
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<PlayStoreResult> results) {
                logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);

                logger.i("[HiveIAP] PlayStore Restore End consumption flow.");

                // Reset transaction
                HiveIAPProperties.getInstance(context).loadProperties();
                HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
                HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
                HiveIAPProperties.getInstance(context).storeProperties();

                List<MarketProduct> marketProductList = new ArrayList<MarketProduct>();
                List<Product> productList = new ArrayList<Product>();
                List<String> iapTransactionList = new ArrayList<String>();
                List<String> iapAdditionalInfoList = new ArrayList<String>();

                // Stops at the first failed consume, so later purchases are left out even if their
                // consume succeeded; a purchase whose sku matches no product is skipped without
                // stopping. Example: three accepted purchases whose second consume fails give one
                // restored product, and the result still has code 0 with a count of 1 in its
                // message.
                for (int i = 0; i < purchases.size(); i++) {
                    PlayStoreResult rs = results.get(i);
                    if (rs.isFailure())
                        break;

                    for (PlayStoreProduct psp : playStoreProducts) {
                        if (TextUtils.equals(purchases.get(i).getSku(), psp.getMarketPid())) {
                            psp.setReceipt(purchases.get(i).getOriginalJson());
                            marketProductList.add(psp);
                            // list.get(i) is the server response for purchases.get(i), since the
                            // worker added both together.
                            productList.add(list.get(i).mProduct);
                            iapTransactionList.add(list.get(i).mIapTransactionId);
                            iapAdditionalInfoList.add(purchases.get(i).mAdditionalInfo);
                            break;
                        }
                    }
                }

                // Cleared before onRestoreFinish, so a new purchase or restore can start from
                // inside the restore callback.
                isPurchasing = false;

                logger.i("[HiveIAP] PlayStore restore success: " + purchases.size());
                HiveIAP.getInstance(context).onRestoreFinish(
                        new HiveIAPResult(0, "[HiveIAP] PlayStore restore success: " + marketProductList.size()),
                        marketProductList.toArray(new MarketProduct[marketProductList.size()]),
                        productList.toArray(new Product[productList.size()]),
                        iapTransactionList.toArray(new String[iapTransactionList.size()]),
                        iapAdditionalInfoList.toArray(new String[iapAdditionalInfoList.size()]), listener);
            }

        };

        // A null or empty purchase list counts as nothing to restore and reports code 10; an
        // exception while reading it reports -1000.
        final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory) {
                logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

                // Is it a failure?
                if (result.isFailure()) {
                    logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);

                    isPurchasing = false;
                    HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1009,
                            "[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()), null, listener);
                    return;
                }

                logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");

                try {
                    final List<Purchase> purchasedItemList = inventory.getAllPurchases();

                    if (null != purchasedItemList && !purchasedItemList.isEmpty()) {
                        logger.i("[HiveIAP] PlayStore Restore owned.");

                        // The server requests block until they return, so they run on a new
                        // thread; each purchase is tried on its own, and an exception only skips
                        // that purchase.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                final List<Purchase> consumItemList = new ArrayList<Purchase>();
                                String failedMsg = null;

                                for (Purchase purchase : purchasedItemList) {
                                    JSONObject receipt = new JSONObject();
                                    try {
                                        JSONObject jsonReceipt = new JSONObject();
                                        jsonReceipt.put("purchase_data", purchase.getOriginalJson());
                                        jsonReceipt.put("signature", purchase.getSignature());

                                        receipt.put("receipt", jsonReceipt);
                                        receipt.put("pid", purchase.getPid());
                                        // Restore sends request_type 2 on the REQUEST_PURCHASE
                                        // call, where finishPurchaseTransaction sends 1.
                                        receipt.put("request_type", 2);
                                        receipt.put("additionalinfo", TextUtils.isEmpty(purchase.getAdditionalInfo()) ? JSONObject.NULL
                                                : purchase.getAdditionalInfo());

                                        HiveIAPNetwork.Response response = HiveIAPNetwork.synchronizedRequestNetworkTask(context,
                                                Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, receipt);
                                        logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: " + response);

                                        if (null == response) {
                                            logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
                                        } else if (response.isSuccess()) {
                                            logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response success");
                                            // Only purchases the server accepted are consumed, and
                                            // their responses are kept at matching positions.
                                            // Example: of owned p1, p2 and p3, if the server
                                            // accepts p1 and p3 then consumItemList is [p1, p3]
                                            // and list is [r1, r3].
                                            consumItemList.add(purchase);
                                            list.add((HiveIAPNetwork.ResponsePurchase) response);
                                        } else {
                                            logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response: " + response.mResult);
                                            failedMsg = response.mResult.toString();
                                        }
                                    } catch (Exception e) {
                                        logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: " + e.toString());
                                    }
                                }

                                // The whole restore fails only when no purchase was accepted;
                                // failedMsg holds the last rejection and stays null when every
                                // request ended in a null response or an exception.
                                if (consumItemList.isEmpty() || (consumItemList.size() <= 0)) {

                                    logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed. : " + failedMsg);

                                    isPurchasing = false;
                                    HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1009,
                                            "[HiveIAP] PlayStore restore synchronizedRequestNetworkTask response failed. : " + failedMsg), null,
                                            listener);
                                    return;
                                }

                                // consume Multi item
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    // The consume goes back to the main thread through a new
                                    // handler, like the other asynchronous helper calls in this
                                    // class; an exception from consumeAsync reports -1000.
                                    @Override
                                    public void run() {

                                        // Start consume
                                        logger.i("[HiveIAP] PlayStore Restore Starting Multi consumption.");
                                        try {
                                            mHelper.consumeAsync(consumItemList, mConsumeMultiFinishedListener);
                                        } catch (Exception e) {
                                            logger.w("[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString());

                                            isPurchasing = false;
                                            HiveIAP.getInstance(context).onRestoreFinish(
                                                    new HiveIAPResult(-1000,
                                                            "[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString()), null, listener);
                                        }
                                    }
                                });

                            }
                        }).start();

                    } else {
                        logger.i("[HiveIAP] PlayStore restore not owned.");

                        isPurchasing = false;
                        HiveIAP.getInstance(context).onRestoreFinish(
                                new HiveIAPResult(10,
                                        "[HiveIAP] PlayStore restore not owned"), null, listener);
                    }
                } catch (Exception e) {
                    logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());

                    isPurchasing = false;
                    HiveIAP.getInstance(context).onRestoreFinish(new HiveIAPResult(-1000,
                            "[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
                }
            }
        };

        // Posted to the main looper, so restore returns at once and the rest runs from callbacks;
        // if destroy has nulled the helper the call throws, and that is reported as -1000.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
                } catch (Exception e) {
                    logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());

                    isPurchasing = false;
                    HiveIAP.getInstance(context).onRestoreFinish(
                            new HiveIAPResult(-1000,
                                    "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
                }
            }
        });
    }

    /**
     * Not offered on this store: the listener is called at once with HIVEIAP_NOT_SUPPORTED and a
     * balance of 0.
     */
    @Override
    public void balance(HiveIAPUser user, HiveIAPInterface.OnBalanceListener listener) {
        logger.v("[HiveIAP] PlayStore balance");

        logger.w("[HiveIAP] PlayStore balance not supported api");
        listener.onBalanceListener(
                new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] PlayStore balance not supported api"), 0);
    }

    /**
     * Passes this request to the shared base implementation under the PlayStore name.
     */
    @Override
    public void badge(HiveIAPUser user, String locationCode, HiveIAPInterface.OnBadgeListener listener) {
        logger.v("[HiveIAP] PlayStore badge");

        internalBadge(logger, "PlayStore", user, locationCode, listener);
    }

    /**
     * Reports HIVEIAP_NOT_SUPPORTED at once, passing 0 as the market id where initialize passes
     * MARKET_ID_GOOGLE_PLAYSTORE.
     */
    @Override
    public void showPayment(HiveIAPInterface.OnMarketListener listener) {
        logger.v("[HiveIAP] PlayStore showPayment");

        logger.w("[HiveIAP] PlayStore showPayment not supported api");
        listener.onMarketListener(
                new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] PlayStore showPayment not supported api"),
                0);
    }

    /**
     * Reports HIVEIAP_NOT_SUPPORTED at once with a balance of 0, like balance.
     */
    @Override
    public void showCharge(HiveIAPUser user, HiveIAPInterface.OnBalanceListener listener) {
        logger.v("[HiveIAP] PlayStore showCharge");

        logger.w("[HiveIAP] PlayStore showCharge not supported api");
        listener.onBalanceListener(
                new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] PlayStore showCharge not supported api"), 0);
    }

    /**
     * Clears the pause flag first, so results arriving from then on pass straight through, then
     * delivers a held broadcast and releases a parked purchase result. When a purchase is in
     * progress but no result was parked, isPurchasing is cleared, so a new purchase can start even
     * if the earlier one reports later.
     */
    @Override
    public void resume() {
        super.resume();

        logger.v("[HiveIAP] PlayStore resume");

        isPause = false;

        if (isPurchaseUpdated) {

            // isPurchaseUpdated and savedPurchaseUpdatedIntent are set and cleared together, so
            // the intent is non-null here.
            logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());

            PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener = HiveIAP.getGooglePlayBroadcastListener();
            if (listener != null) {
                listener.receivedBroadcast(context, savedPurchaseUpdatedIntent);
            }

            isPurchaseUpdated = false;
            savedPurchaseUpdatedIntent = null;
        }

        if (isPurchasing) {
            logger.i("[HiveIAP] PlayStore isPurchasing, finish market transaction");

            if (purchaseHandler != null) {
                // Message 0 makes the parked handler post finishPurchaseTransaction to the main
                // thread; nulling the field stops a later resume from releasing the same result
                // twice.
                purchaseHandler.sendEmptyMessage(0);
                purchaseHandler = null;
            } else {
                logger.e("[HiveIAP] PlayStore purchaseHandler error");
                isPurchasing = false;
            }
        }
    }

    /**
     * The flag is set before the base pause runs; a purchase result or broadcast arriving after
     * this is held until resume.
     */
    @Override
    public void pause() {
        logger.v("[HiveIAP] PlayStore pause");
        isPause = true;

        super.pause();
    }

    /**
     * Resets both flags, unregisters the receiver in a post to the main looper and disposes the
     * helper. The helper is nulled before the posted unregister runs, and an error from
     * unregistering is only logged.
     */
    @Override
    public void destroy() {
        logger.v("[HiveIAP] PlayStore destroy");

        isInitialized = false;
        isPurchasing = false;

        if (null != mBroadcastReceiver) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.unregisterReceiver(mBroadcastReceiver);
                    } catch (Exception e) {
                        logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
                    } finally {
                        // Cleared in finally, so a failed unregister does not make a later
                        // initialize try to unregister the same receiver again.
                        mBroadcastReceiver = null;
                    }
                }
            });
        }

        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;

        super.destroy();
    }

    /**
     * Returns the current helper, which is null after destroy and replaced on each initialize.
     */
    public PlayStoreHelper getGooglePlayHelper() {
        return mHelper;
    }

    /**
     * Returns the listener from the latest purchase call, or null before any purchase.
     */
    public OnPlayStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        return internalOnPlayStorePurchaseFinishedListener;
    }

    /**
     * finishPurchaseTransaction handles a null purchase only when result is a failure; on success
     * it reads the receipt, signature and sku from purchase.
     */
    public interface OnPlayStorePurchaseFinishedListener {

        void onPurchaseFinishedListener(HiveIAPResult result, String pid, String marketPid, Purchase purchase);
    }

    /**
     * The anonymous subclass in purchase uses the no-argument constructor, so it binds to the
     * looper of the thread that delivers the purchase result and needs one there.
     */
    static class PurchaseHandler extends Handler {

    }

    /**
     * Reports a purchase to the server with request_type 1 and then to HiveIAP. A failed result is
     * sent to the server with market_purchase_status 0 and reported at once without waiting for
     * the reply. A success is sent with its receipt and status 1; the purchase is consumed only
     * after the server accepts it, and the consume result decides the final report. Every report
     * clears isPurchasing first.
     */
    private void finishPurchaseTransaction(final HiveIAPResult result, final HiveIAPUser user, final String pid, final String marketPid,
            final Purchase purchase, final HiveIAPInterface.OnPurchaseListener purchaseListener) {

        logger.d("[HiveIAP] PlayStore finish purchase transaction: " + result);

        // Set only for outcomes reported right here at the end; the success path leaves it null
        // and reports from the network callback instead.
        HiveIAPResult _result = null;

        if (result.isFailure()) {
            _result = result;

            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("receipt", JSONObject.NULL);
                jsonData.put("pid", pid);
                jsonData.put("market_pid", marketPid);
                jsonData.put("market_purchase_status", 0);
                jsonData.put("market_fail_msg", result.getResultMsg());
                jsonData.put("request_type", 1);

                if (null != purchase)
                    jsonData.put("additionalinfo", (TextUtils.isEmpty(purchase.getAdditionalInfo()) ? JSONObject.NULL
                            : purchase.getAdditionalInfo()));
                else
                    jsonData.put("additionalinfo", JSONObject.NULL);

                HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, jsonData,
                        new HiveIAPNetwork.OnRequestNetworkTaskListener() {

                            @Override
                            public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd,
                                    HiveIAPNetwork.Response response) {
                                logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                            }
                        });
            } catch (JSONException e) {
                logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        } else {
            JSONObject jsonData = new JSONObject();

            try {
                JSONObject jsonReceipt = new JSONObject();
                jsonReceipt.put("purchase_data", purchase.getOriginalJson());
                jsonReceipt.put("signature", purchase.getSignature());

                jsonData.put("receipt", jsonReceipt);
                // Uses the pid and sku read from the purchase itself rather than the pid and
                // marketPid arguments.
                jsonData.put("pid", purchase.getPid());
                jsonData.put("market_pid", purchase.getSku());
                jsonData.put("market_purchase_status", 1);
                jsonData.put("request_type", 1);
                jsonData.put("additionalinfo", (TextUtils.isEmpty(purchase.getAdditionalInfo()) ? JSONObject.NULL : purchase
                        .getAdditionalInfo()));

                HiveIAPNetwork.requestNetworkTask(context, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, user, jsonData,
                        new HiveIAPNetwork.OnRequestNetworkTaskListener() {

                            @Override
                            public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd,
                                    HiveIAPNetwork.Response response) {
                                logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);

                                // Stays null only on the consume path, which reports from its own
                                // callback; the null check below keeps the purchase from being
                                // reported twice.
                                HiveIAPResult finalResult = null;

                                if (null == response) {
                                    logger.w("[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");
                                    finalResult = new HiveIAPResult(-1011,
                                            "[HiveIAP] PlayStore purchase response error");
                                } else if (response.isSuccess()) {

                                    if (response instanceof HiveIAPNetwork.ResponsePurchase) {
                                        final HiveIAPNetwork.ResponsePurchase responsePurchase = (HiveIAPNetwork.ResponsePurchase) response;

                                        logger.d("[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);

                                        // reset transaction
                                        HiveIAPProperties.getInstance(context).loadProperties();
                                        // The stored transaction markers are cleared as soon as
                                        // the server accepts the receipt and before consuming; a
                                        // later consume failure does not put them back.
                                        HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
                                        HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
                                        HiveIAPProperties.getInstance(context).storeProperties();

                                        // consume
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {

                                                // Start consume
                                                try {
                                                    // A consume failure still reports with the server
                                                    // response attached, but with -1011 and no product.
                                                    mHelper.consumeAsync(purchase, new PlayStoreHelper.OnConsumeFinishedListener() {

                                                        @Override
                                                        public void onConsumeFinished(Purchase purchase, PlayStoreResult result) {

                                                            MarketProduct playStoreProduct = null;
                                                            HiveIAPResult finalResult = null;

                                                            if (result.isSuccess()) {
                                                                logger.i("[HiveIAP] PlayStore purchase successful");

                                                                finalResult = new HiveIAPResult(0,
                                                                        "[HiveIAP] PlayStore purchase successful");

                                                                // Attaches the receipt to the matching product; if
                                                                // no product's market pid equals the sku, success is
                                                                // reported with a null product.
                                                                for (PlayStoreProduct product : playStoreProducts) {
                                                                    if (TextUtils.equals(purchase.getSku(), product.getMarketPid())) {
                                                                        playStoreProduct = product;
                                                                        playStoreProduct.setReceipt(purchase.getOriginalJson());
                                                                        break;
                                                                    }
                                                                }

                                                            } else {
                                                                logger.w("[HiveIAP] PlayStore finish purchase transaction consume error");
                                                                finalResult = new HiveIAPResult(-1011,
                                                                        "[HiveIAP] PlayStore finish purchase transaction consume error");
                                                            }

                                                            isPurchasing = false;
                                                            HiveIAP.getInstance(context).onPurchaseFinish(finalResult, playStoreProduct,
                                                                    purchase.getAdditionalInfo(), responsePurchase, purchaseListener);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    logger.w("[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());

                                                    isPurchasing = false;

                                                    HiveIAPResult result = new HiveIAPResult(
                                                            -1011,
                                                            "[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
                                                    HiveIAP.getInstance(context).onPurchaseFinish(result, null, purchaseListener);
                                                }
                                            }
                                        });

                                    } else {
                                        logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");

                                        finalResult = new HiveIAPResult(-1011,
                                                "[HiveIAP] PlayStore ResponsePurchase instance error");
                                    }

                                } else {
                                    logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: " + response.mResult);

                                    // A server rejection passes the server's own result through
                                    // unchanged.
                                    finalResult = response.mResult;
                                }

                                if (null != finalResult) {
                                    isPurchasing = false;
                                    HiveIAP.getInstance(context).onPurchaseFinish(finalResult, null, purchaseListener);
                                }
                            }
                        });

            } catch (JSONException e) {
                // A JSON error here comes before the request is made, so nothing is sent to the
                // server and -1011 is reported below.
                logger.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());

                _result = new HiveIAPResult(-1011, "[HiveIAP] PlayStore purchase Error : " + e.toString());
            }
        }

        if (_result != null) {
            isPurchasing = false;
            HiveIAP.getInstance(context).onPurchaseFinish(_result, null, purchaseListener);
        }
    }
}
