/*
 * Singleton that drives the promotion screens. Each show method first asks the server through
 * PromotionNetwork and parses the reply into a response object. Only after a success does it build
 * a dialog, reporting OPENED and then CLOSED to the caller's listener; a request or response
 * failure arrives as CLOSED with no OPENED. One boolean flag per dialog kind blocks a second
 * dialog of that kind while one is up; the flag is set when the dialog is created and cleared in
 * its close callbacks. The promotion and offerwall dialogs are kept in fields so the lifecycle
 * hooks can reach them, and the offerwall state and a one-time companion flag are persisted
 * through Property, loaded on demand. The info queries hand back data instead of showing UI.
 */
package com.daldavel.module.hivepromotion.impl;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.Promotion.AppInvitationData;
import com.daldavel.module.hivepromotion.Promotion.AppInvitationDataListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionBadge;
import com.daldavel.module.hivepromotion.Promotion.PromotionBadgeInfoListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionBadgeTarget;
import com.daldavel.module.hivepromotion.Promotion.PromotionCustomType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewInfo;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewInfoListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewResultType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewType;
import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewType;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.HttpClient;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.base.UrlManager;
import com.daldavel.module.hivepromotion.base.UrlManager.UrlKeys;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionBadgeManager;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionExitDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionKeys;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseInit;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseInit.WebviewInfo;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseMoregames;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseMoregamesClick;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseReview;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork.ResponseReviewClick;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionReviewDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state below lives in the one shared instance, so every caller in the process sees the same
 * flags and dialogs.
 */
public class PromotionImpl {
	/**
	 * Points at the callbacks of the open promotion dialog. It is assigned just before that dialog
	 * is shown and reset to null in needDialogClosed, so it is non-null only from show until
	 * close. It is public, so code outside this class can read it.
	 */
	public PromotionDialog.PromotionDialogListener mPromotionDialogListener = null;
	/**
	 * Offerwall counterpart of the field above, assigned and cleared in showOfferwall.
	 */
	public PromotionDialog.PromotionDialogListener mPromotionDialogOfferwallListener = null;

	/**
	 * Created eagerly when the class loads. The constructor is private, so getInstance is the only
	 * way to reach it.
	 */
	private final static PromotionImpl promotionImpl = new PromotionImpl();
	public static PromotionImpl getInstance() { 
		return promotionImpl;
	}
	
	/**
	 * Shared by showPromotion and showCustomContents and replaced on each new show, so only the
	 * latest dialog is reachable here. It stays set after close, because needDialogClosed does not
	 * reset it.
	 */
	private PromotionDialog mPromotionDialog = null;
	private PromotionDialog mPromotionDialogOfferwall = null;

	/** Closes the promotion and offerwall dialogs that are open, through their own close path. */
	public void closeAllDialog() {
		// Either field may still be null if that kind of dialog was never opened, so each one is
		// null-checked. closeAllViews is left to run the dialog's own close handling.
		for (PromotionDialog dialog : new PromotionDialog[] { mPromotionDialog, mPromotionDialogOfferwall }) {
			if (dialog != null && dialog.isShowing()) {
				dialog.closeAllViews();
			}
		}
	}

	/**
	 * mShowing guards mPromotionDialog for both showPromotion and showCustomContents. While one of
	 * them is open, a request from the other is treated as a duplicate. The other three flags each
	 * guard only their own dialog kind.
	 */
	private boolean mShowing = false;
	private boolean mShowingOfferwall = false;
	private boolean mShowingReview = false;
	private boolean mShowingExit = false;

	private PromotionImpl() { }

	/**
	 * Runs an offerwall init request and stores the offerwall state from the reply, so
	 * getOfferwallState can answer before showOfferwall has ever run. It shows no UI and reports
	 * nothing to any listener; failures are only logged.
	 */
	public void initialize()
	{
		Logger.getCallMethodName(2);
	
		HttpClient.HttpRequestListener apiInitListener = new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess()) {
					Logger.w(Promotion.TAG, "[apiInit] request failed : " + result.toString());
				} else {
					ResponseInit responseInit = new ResponseInit(response.content);
					// 200 is the server's success code inside the body. Any other code is only
					// logged, and the stored state is left unchanged.
					if (responseInit.result_code != 200) {
						Logger.w(Promotion.TAG, "[apiInit] response failed : " + responseInit.toString());
					} else {
						Logger.i(Promotion.TAG, "[apiInit] success : " + responseInit.toString());
						
						// Only the first webview entry, if any, is checked. The offerwall state is
						// stored only when that entry is of the offerwall type.
						if ( !responseInit.webview_infos.isEmpty() && responseInit.webview_infos.get(0).type_webview.equals(PromotionWebviewType.OFFERWALL.getValue() ) ) {

							// We have to read first, otherwise we may be reset to default value of properties
							if (!Property.getInstance().isLoaded()) {
								Property.getInstance().loadProperties(Configuration.getContext());
							}
							
							// Set OFFERWALL STATE global value
							Property.getInstance().setValue(PromotionKeys.OFFERWALL_STATE, Integer.toString(responseInit.webview_infos.get(0).state));
							// The write must follow setValue; without it the new state would exist
							// only in memory.
							Property.getInstance().writeProperties(Configuration.getContext());
						}
					}
				}
			}
		};

		// No content key and not forced; only the offerwall entry type matters to this listener.
		PromotionNetwork.getInstance().apiInit(null, PromotionWebviewType.OFFERWALL, false, apiInitListener);
	}

	/**
	 * Sends a companion init request at most until one succeeds. The flag is written only after an
	 * HTTP success with result_code 200. After a network or response failure nothing is stored, so
	 * the next call sends the request again.
	 */
	public void sendCompanion() {
		Logger.getCallMethodName(2);

		if ( !Property.getInstance().isLoaded() ) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		String storedFlag = Property.getInstance().getValue(PromotionKeys.IS_COMPANION_SENDED);
		// The flag is stored with the key string as its own value, so only that exact string
		// counts as sent. Example: a fresh install reads null, isCompanionSended is false, and the
		// request goes out.
		Boolean isCompanionSended = ( storedFlag != null ) && ( storedFlag.equals(PromotionKeys.IS_COMPANION_SENDED) );
		
		// Check if the send flag is turned on
		if (  isCompanionSended ) {
			Logger.i(Promotion.TAG, "sendCompanion log exist : skip sending..");
		} else {

			HttpClient.HttpRequestListener apiInitListener = new HttpClient.HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
					if (!result.isSuccess()) {
						Logger.w(Promotion.TAG, "[apiInit] request failed : " + result.toString());
					} else {
						ResponseInit responseInit = new ResponseInit(response.content);
						if (responseInit.result_code != 200) {
							Logger.w(Promotion.TAG, "[apiInit] response failed : " + responseInit.toString());
						} else {
							Logger.i(Promotion.TAG, "[apiInit] response success : " + responseInit.toString());

							if ( !Property.getInstance().isLoaded() ) {
								Property.getInstance().loadProperties(Configuration.getContext());
							}
							// Writing the key as its own value produces exactly what the check
							// above compares against.
							Property.getInstance().setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED);
							Property.getInstance().writeProperties(Configuration.getContext());

						}
					}
				}
			};

			PromotionNetwork.getInstance().apiInit(null, PromotionWebviewType.COMPANION, false, apiInitListener);
		}
	}

	/**
	 * Both dialogs can be visible at once, so each one is checked and resized on its own.
	 */
	public void resizePromotionView() {
		if ( mPromotionDialog != null && mPromotionDialog.isShowing() ) {
			mPromotionDialog.resizeLayout();
		}
		if ( mPromotionDialogOfferwall != null && mPromotionDialogOfferwall.isShowing() ) {
			mPromotionDialogOfferwall.resizeLayout();
		}
	}
	
	/**
	 * Maps the public view type to a webview type, then requests init data. A successful reply
	 * opens the promotion dialog; a failure reaches the listener as CLOSED. For NEWS and NOTICE it
	 * also records a contents request with PromotionBadgeManager before any network call, whatever
	 * the outcome.
	 */
	public void showPromotion(final PromotionViewType viewType, final Boolean isForced, final PromotionViewListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		PromotionWebviewType promotionType = null;
		// Unboxing happens here, so a null isForced throws NullPointerException before any request
		// is made.
		boolean forced = isForced;
		switch (viewType) {
		case BANNER:
			promotionType = PromotionWebviewType.BANNER;
			// Only the dialog sees this cleared value. The network request at the end of the
			// method still receives the caller's isForced.
			forced = false;
			break;
		case NEWS:
			promotionType = PromotionWebviewType.NEWS;
			// getBadgeInfo compares PromotionBadgeManager.getTimeContentsRequested for this target
			// with each badge's start date, so this call affects which badges are reported later.
			PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NEWS);
			break;
		case NOTICE:
			promotionType = PromotionWebviewType.NOTICE;
			PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NOTICE);
			break;
		}
	
		//Dialog callback listener declare
		final boolean fIsForced = forced;
		// Built up front but used only if a dialog is actually created. A failed request never
		// attaches it.
		final PromotionDialog.PromotionDialogListener dialogListener = new PromotionDialog.PromotionDialogListener() {

			@Override
			public void needDialogClosed(ResultAPI result) {
				// Steps run in order: dismiss, clear the listener field, clear mShowing, then
				// notify the caller. Because the flag is cleared before onPromotionView, a caller
				// that reopens from inside that callback is not refused as a duplicate.
				mPromotionDialog.dismissMercury();
				mPromotionDialogListener = null;

				mShowing = false;
				Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
				listener.onPromotionView(result, PromotionViewResultType.CLOSED);
			}

			@Override
			public void onDialogShow()
			{
				// OPENED is sent when the dialog reports that it is shown, not when the HTTP reply
				// arrives.
				ResultAPI result = new ResultAPI();
				Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
				listener.onPromotionView(result, PromotionViewResultType.OPENED);
			}
		};

		//HTTP POST request callback listener declare
		HttpClient.HttpRequestListener apiRequestListener = new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess()) {
					Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + result.toString());
					// The codes used here are NETWORK (-5) when the HTTP request itself failed and
					// RESPONSE_FAIL (-8) when the server answered with a result_code other than
					// 200. Both reach the caller as CLOSED, and no OPENED is sent first.
					ResultAPI callbackResult = new ResultAPI(ResultAPI.NETWORK, response.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
					listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
				} else {
					// response.content is parsed into ResponseInit; result_code and webview_infos
					// below come from that parse.
					ResponseInit responseInit = new ResponseInit(response.content);
					if (responseInit.result_code != 200) {
						Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
						ResultAPI callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
						listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
					} else {
						Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());
						
						// Show view if only mShowing is false
						if (mShowing) {
							// On a duplicate the caller's listener gets no callback at all; only
							// the toast appears.
							Toast.makeText(Configuration.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
						} else {
							// Set before the dialog is built, so a second successful reply
							// arriving later sees the flag.
							mShowing = true;
							// without title & fullscreen
							if (Configuration.getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								if (Configuration.getActivity().isInMultiWindowMode()) {
									mPromotionDialog = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar);
								} else {
									mPromotionDialog = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
								}
							} else {
								mPromotionDialog = new PromotionDialog(Configuration.getContext(),
										android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							}
							// Assigned before show(), so the public field is in place for any
							// callback the dialog makes.
							mPromotionDialogListener = dialogListener;
							// Show Dialog
							mPromotionDialog.show(responseInit, fIsForced, dialogListener);
						}
					}
				}
			}
		};

		//HTTP POST request
		PromotionNetwork.getInstance().apiInit(null, promotionType, isForced, apiRequestListener);
	}
	
	/**
	 * Shows custom content identified by content_key. A null or empty key only logs a warning and
	 * returns, with no listener callback. DIRECT needs no network: it builds its init response
	 * locally from the promotion URL and opens the dialog at once. The other types go through
	 * apiInit like showPromotion.
	 */
	public void showCustomContents(final PromotionCustomType promotionType, final String content_key, final PromotionViewListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		
		if (TextUtils.isEmpty(content_key))
		{
			Logger.w(Promotion.TAG, "[Mercury::init] request failed : content_key is empty");
			return;
		}
		
		PromotionWebviewType promotionWebviewType = null;
		// SPOT and DIRECT map to webview types too, although DIRECT never uses the result because
		// it skips the request.
		switch (promotionType) {
		case VIEW:
			promotionWebviewType = PromotionWebviewType.CUSTOM_VIEW;
			break;
		case BOARD:
			promotionWebviewType = PromotionWebviewType.CUSTOM_BOARD;
			break;
		case SPOT:
			promotionWebviewType = PromotionWebviewType.SPOT;
			break;
		case DIRECT:
			promotionWebviewType = PromotionWebviewType.DIRECT;
			break;
		default:
			break;
		}

		// Only VIEW and BOARD have badge targets; SPOT and DIRECT leave badgeTarget null.
		PromotionBadgeTarget badgeTarget = null;
		switch (promotionType) {
		case VIEW:
			badgeTarget = PromotionBadgeTarget.CUSTOMVIEW;
			break;
		case BOARD:
			badgeTarget = PromotionBadgeTarget.CUSTOMBOARD;
			break;
		}

		// Records the contents request for VIEW and BOARD only, matching the targets set just
		// above. It runs before the request, whether or not anything is shown.
		switch (promotionType) {
		case VIEW:
			PromotionBadgeManager.memorizeContentsRequest(badgeTarget);
			break;
		case BOARD:
			PromotionBadgeManager.memorizeContentsRequest(badgeTarget);
			break;
		}

		//Dialog callback listener declare
		final PromotionDialog.PromotionDialogListener dialogListener = new PromotionDialog.PromotionDialogListener() {
			
			@Override
			public void needDialogClosed(ResultAPI result) {
				mPromotionDialog.dismissMercury();
				mPromotionDialogListener = null;
				mShowing = false;
				Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
				listener.onPromotionView(result, PromotionViewResultType.CLOSED);
			}

			@Override
			public void onDialogShow()
			{
				ResultAPI result = new ResultAPI();
				Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
				listener.onPromotionView(result, PromotionViewResultType.OPENED);
			}
		};

		//HTTP POST request callback listener declare
		HttpClient.HttpRequestListener apiRequestListener = new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				
				if (!result.isSuccess())
				{
					Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + result.toString());
					ResultAPI callbackResult = new ResultAPI(ResultAPI.NETWORK, response.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
					listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
				} 
				else 
				{
					ResponseInit responseInit = new ResponseInit(response.content);
					if (responseInit.result_code != 200) {
						Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
						ResultAPI callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
						listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
					} else {
						Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

						// Show view if only mShowing is false
						if (mShowing) {
							// Duplicate handling matches showPromotion: a toast and no listener
							// callback.
							Toast.makeText(Configuration.getContext(), "API Call Duplicated : " + fApiName, Toast.LENGTH_LONG).show();
						} else {
							mShowing = true;
							// without title & fullscreen
							if (Configuration.getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								if (Configuration.getActivity().isInMultiWindowMode()) {
									mPromotionDialog = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar);
								} else {
									mPromotionDialog = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
								}
							} else {
								mPromotionDialog = new PromotionDialog(Configuration.getContext(),
										android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							}
							mPromotionDialogListener = dialogListener;
							// Show Dialog
							mPromotionDialog.show(responseInit, false, dialogListener);
						}
					}
				}
			}
		};

		//HTTP POST request
		if (promotionType == PromotionCustomType.DIRECT)
		{
			// direct url case
			final ResponseInit responseInit = new ResponseInit("{result_code:200, result_message:\"Success\", count:1,webview:[{url:\"" + UrlManager.getInstance().getUrl(UrlKeys.NEW_PROMOTION )+ "/news/direct" + "\", type_webview:\"direct\", content_key:\"" + content_key + "\", style:\"fullscreen\"}]}");

			// Show view if only mShowing is false
			if (mShowing) {
				// The DIRECT branch runs on the calling thread and needs the activity both to post
				// UI work and to check multi-window mode. Without an activity it only logs, and
				// the listener is never called.
				if (Configuration.getActivity() == null)
				{
					Logger.w(Promotion.TAG, "[Mercury::init] direct request failed : activity is null.");
				}
				else
				{
					// The toast goes through runOnUiThread because this branch is not inside an
					// HTTP callback and may run on any thread.
					Configuration.getActivity().runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(Configuration.getContext(), "API Call Duplicated : " + fApiName, Toast.LENGTH_LONG).show();
						};
					});
				}
			} else {
				if (Configuration.getActivity() == null)
				{
					Logger.w(Promotion.TAG, "[Mercury::init] direct request failed : activity is null.");
				}
				else
				{
					// The flag is set before the task is posted, so a second direct request made
					// before the task runs sees it and opens no second dialog.
					mShowing = true;
					// Dialog creation and show also run on the UI thread, for the same reason as
					// the toast above.
					Configuration.getActivity().runOnUiThread(new Runnable() {

						public void run() {
							// Same theme choice as in the network path. The activity was checked
							// for null before the task was posted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { 
								if (Configuration.getActivity().isInMultiWindowMode()) {
									mPromotionDialog = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar);
								} else {
									mPromotionDialog = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
								}
							} else {
								mPromotionDialog = new PromotionDialog(Configuration.getContext(),
										android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							}
							mPromotionDialogListener = dialogListener;
							// Show Dialog
							mPromotionDialog.show(responseInit, false, dialogListener);
						};
					});
				}
			}
		}
		else 
		{
			// The content key is sent to the server for VIEW, BOARD and SPOT.
			PromotionNetwork.getInstance().apiInit(content_key, promotionWebviewType, false, apiRequestListener);
		}
	}

	/**
	 * Opens the offerwall using its own dialog field, listener field and flag, so it can be open
	 * at the same time as a promotion dialog. Each successful show also persists the offerwall
	 * state.
	 */
	public void showOfferwall(final PromotionViewListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		
		final PromotionDialog.PromotionDialogListener offerwallDialogListener = new PromotionDialog.PromotionDialogListener() {
			
			@Override
			public void needDialogClosed(ResultAPI result) {
				// Offerwall dialogs close through dismissOfferwall, not dismissMercury as the
				// promotion dialogs do.
				mPromotionDialogOfferwall.dismissOfferwall();
				mPromotionDialogOfferwallListener = null;
				mShowingOfferwall = false;
				Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
				listener.onPromotionView(result, PromotionViewResultType.CLOSED);
			}

			@Override
			public void onDialogShow()
			{
				ResultAPI result = new ResultAPI();
				Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
				listener.onPromotionView(result, PromotionViewResultType.OPENED);
			}
		};

		HttpClient.HttpRequestListener apiRequestListener = new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess()) {
					Logger.w(Promotion.TAG, "[Offerwall::apiInit] request failed : " + result.toString());
					ResultAPI callbackResult = new ResultAPI(ResultAPI.NETWORK, response.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
					listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
				} else {
					ResponseInit responseInit = new ResponseInit(response.content);
					if (responseInit.result_code != 200) {
						Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
						ResultAPI callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
						listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
					} else {
						Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());
						
						// Show view if only mShowingOfferwall is false
						if (mShowingOfferwall) {
							Toast.makeText(Configuration.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
						} else {
							// The flag is set before the property write and before the dialog is
							// built, so a duplicate reply is refused even while these steps run.
							mShowingOfferwall = true;

							if ( !Property.getInstance().isLoaded() ) {
								Property.getInstance().loadProperties(Configuration.getContext());
							}
							// set Offerwall state global value
							if ( !responseInit.webview_infos.isEmpty() ) {
								Property.getInstance().setValue(PromotionKeys.OFFERWALL_STATE, Integer.toString(responseInit.webview_infos.get(0).state));
								Property.getInstance().writeProperties(Configuration.getContext());
							}

							// without title & fullscreen
							if (Configuration.getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								if (Configuration.getActivity().isInMultiWindowMode()) {
									mPromotionDialogOfferwall = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar);
								} else {
									mPromotionDialogOfferwall = new PromotionDialog(Configuration.getContext(),
											android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
								}
							} else {
								mPromotionDialogOfferwall = new PromotionDialog(Configuration.getContext(),
										android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							}
							mPromotionDialogOfferwallListener = offerwallDialogListener;
							// Show Dialog
							mPromotionDialogOfferwall.show(responseInit, false, offerwallDialogListener);
						}
					}
				}
			}
		};

		PromotionNetwork.getInstance().apiInit(null, PromotionWebviewType.OFFERWALL, false, apiRequestListener);
	}
	
	/**
	 * Fetches review prompt data and shows the review dialog only if the reply passes every check.
	 * A network failure or a non-200 code gives NETWORK or RESPONSE_FAIL. A state other than 1
	 * means no prompt and is reported as SUCCESS with CLOSED. An empty url, title or message gives
	 * RESPONSE_FAIL. In none of these cases is OPENED sent.
	 */
	public void showReview(final PromotionViewListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		
		HttpClient.HttpRequestListener apiReviewListener = new HttpClient.HttpRequestListener() {
			
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess())
				{
					Logger.w(Promotion.TAG, "[apiReview] request failed : " + result.toString());
					ResultAPI callbackResult = new ResultAPI(ResultAPI.NETWORK, response.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
					listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
				}
				else
				{
					final ResponseReview responseReview = new ResponseReview(response.content);
					// Logged as success before result_code is checked; this line only means the
					// HTTP call itself worked.
					Logger.i(Promotion.TAG, "[apiReview] request success : " + responseReview.toString());
					if(responseReview.result_code != 200)
					{
						Logger.w(Promotion.TAG, "[apiReview] response error : " + responseReview.toString());
						ResultAPI callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
						listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
					}
					else if(responseReview.state != 1)
					{
						Logger.w(Promotion.TAG, "[apiReview] response state is not 1(true) : " + responseReview.toString());
						ResultAPI callbackResult = new ResultAPI(ResultAPI.SUCCESS, response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
						listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
					}
					else if("".equals(responseReview.url) || "".equals(responseReview.label_title) || "".equals(responseReview.label_msg))
					{
						Logger.w(Promotion.TAG, "[apiReview] response data error : " + responseReview.toString());
						ResultAPI callbackResult = new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
						listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
					}
					else
					{
						if(mShowingReview) {
							//already showing
							Toast.makeText(Configuration.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
						} else {
							mShowingReview = true;

							// Each user choice clears mShowingReview, reports it to the server
							// through logReview, and gives the listener SUCCESS with CLOSED. The
							// messages are OK for review, NEXT for next and NO for cancel.
							PromotionReviewDialog promotionReviewDialog = new PromotionReviewDialog(Configuration.getContext(), responseReview, new PromotionReviewDialog.PromotionReviewDialogListener() {
								
								@Override
								public void onReview() {
									mShowingReview = false;
									logReview("ok");
									ResultAPI result = new ResultAPI(ResultAPI.SUCCESS, "OK");
									Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
									listener.onPromotionView(result, PromotionViewResultType.CLOSED);									
								}
								
								@Override
								public void onNext() {
									mShowingReview = false;
									logReview("next");
									ResultAPI result = new ResultAPI(ResultAPI.SUCCESS, "NEXT");
									Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
									listener.onPromotionView(result, PromotionViewResultType.CLOSED);
								}
								
								@Override
								public void onCancel() {
									mShowingReview = false;
									logReview("no");
									ResultAPI result = new ResultAPI(ResultAPI.SUCCESS, "NO");
									Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
									listener.onPromotionView(result, PromotionViewResultType.CLOSED);
								}
								
								@Override
								public void onDialogShow() {
									ResultAPI result = new ResultAPI();
									Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
									listener.onPromotionView(result, PromotionViewResultType.OPENED);
								}
							});
							promotionReviewDialog.show();
						}
					}
				}
			}
		};
		
		PromotionNetwork.getInstance().apiReview(apiReviewListener);
	}
	
	/**
	 * Records the user's review choice on the server. The outcome is only logged and never reaches
	 * the caller's listener.
	 */
	private void logReview(String userSelected)
	{
		PromotionNetwork.getInstance().apiReviewClick(userSelected, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess())
				{
					Logger.w(Promotion.TAG, "[Mercury::loggingReview] request failed : " + result.toString());
				}
				else
				{
					ResponseReviewClick responseLoggingReview = new ResponseReviewClick(response.content);
					Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingReview] " + responseLoggingReview.toString());
				}
			}
		});
	}
	
	/**
	 * Fetches more-games data and, on any HTTP success, shows the exit dialog built from it. Only
	 * a network failure is reported as CLOSED without opening anything.
	 */
	public void showExit(final PromotionViewListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		
		HttpClient.HttpRequestListener apiExitListener = new HttpClient.HttpRequestListener() {
			
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess())
				{
					Logger.w(Promotion.TAG, "[Mercury::apiMoregames] request failed : " + result.toString());
					ResultAPI callbackResult = new ResultAPI(ResultAPI.NETWORK, response.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, callbackResult.toString());
					listener.onPromotionView(callbackResult, PromotionViewResultType.CLOSED);
				}
				else
				{
					final ResponseMoregames responseApiMoregames = new ResponseMoregames(response.content);
					Logger.i(Promotion.TAG, "[Mercury::ResponseApiMoregames] " + responseApiMoregames.toString());
					if(responseApiMoregames.result_code != 200)
					{
						//error
					}

					// Same guard pattern as the other dialogs: a duplicate gets only a toast and
					// no callback.
					if(mShowingExit) {
						Toast.makeText(Configuration.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
					} else {
						mShowingExit = true;
						PromotionExitDialog promotionExitDialog = new PromotionExitDialog(Configuration.getContext(), responseApiMoregames, new PromotionExitDialog.PromotionExitDialogListener() {
							
							@Override
							public void onMoreGames() {
								mShowingExit = false;
								logExit("more");
								ResultAPI result = new ResultAPI(ResultAPI.SUCCESS, "MORE");
								Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
								listener.onPromotionView(result, PromotionViewResultType.CLOSED);	
							}
							
							@Override
							public void onExit() {
								mShowingExit = false;
								logExit("close");
								ResultAPI resultClose = new ResultAPI(ResultAPI.SUCCESS, "CLOSE");
								Logger.apiCallbackLog(Promotion.TAG, fApiName, resultClose.toString());
								listener.onPromotionView(resultClose, PromotionViewResultType.CLOSED);
								
								ResultAPI resultExit = new ResultAPI(ResultAPI.SUCCESS, "EXIT");
								Logger.apiCallbackLog(Promotion.TAG, fApiName, resultExit.toString());
								listener.onPromotionView(resultExit, PromotionViewResultType.NEED_TO_EXIT);
							}
							
							@Override
							public void onCancel() {
								mShowingExit = false;
								logExit("cancel");
								ResultAPI result = new ResultAPI(ResultAPI.SUCCESS, "CANCEL");
								Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
								listener.onPromotionView(result, PromotionViewResultType.CLOSED);	
							}
							
							@Override
							public void onDialogShow() {
								ResultAPI result = new ResultAPI();
								Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
								listener.onPromotionView(result, PromotionViewResultType.OPENED);
							}
						});
						promotionExitDialog.show();
					}
				}
			}
		};
		
		PromotionNetwork.getInstance().apiMoregames(apiExitListener);
	}
	
	/**
	 * Fire-and-forget report of the exit dialog choice; the reply is only logged.
	 */
	private void logExit(String userSelected)
	{
		PromotionNetwork.getInstance().apiMoregamesClick(userSelected, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess())
				{
					Logger.w(Promotion.TAG, "[Mercury::loggingMoregames] request failed : " + result.toString());
				}
				else
				{
					ResponseMoregamesClick responseLoggingMoregames = new ResponseMoregamesClick(response.content);
					Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingMoregames] " + responseLoggingMoregames.toString());
				}
			}
		});
	}

	/**
	 * Returns, for each webview entry, its URL plus a request payload, without showing anything.
	 * The content key is passed as given, with no empty check. Success is posted to the main
	 * thread through a Handler. Both failure paths call the listener directly on the thread that
	 * ran the HTTP callback, with a null list.
	 */
	public void getViewInfo(final PromotionCustomType promotionType, String content_key, final PromotionViewInfoListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		PromotionWebviewType promotionWebviewType = null;
		switch (promotionType) {
		case VIEW:
			promotionWebviewType = PromotionWebviewType.CUSTOM_VIEW;
			break;
		case BOARD:
			promotionWebviewType = PromotionWebviewType.CUSTOM_BOARD;
			break;
		case SPOT:
			promotionWebviewType = PromotionWebviewType.SPOT;
			break;
		case DIRECT:
			promotionWebviewType = PromotionWebviewType.DIRECT;
			break;
		}

		PromotionNetwork.getInstance().apiInit(content_key, promotionWebviewType, false, new HttpClient.HttpRequestListener() {

			@Override
			public void onHttpRequest(final ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess()) 
				{
					Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + result.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.NETWORK, response.toString()).toString());
					listener.onReceiveInfo(new ResultAPI(ResultAPI.NETWORK, response.toString()), null);
				}
				else 
				{
					final ResponseInit responseInit = new ResponseInit(response.content);
					if (responseInit.result_code != 200)
					{
						Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString()).toString());
						listener.onReceiveInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString()), null);
					}
					else
					{
						Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

						// Declared without final but never reassigned, so the Runnable below can
						// capture it.
						ArrayList<PromotionViewInfo> viewInfoList = new ArrayList<PromotionViewInfo>();
						// An exception partway through ends the loop. The entries added so far are
						// still delivered, together with the success result.
						try
						{
							for (int i = 0; i < responseInit.webview_infos.size(); i++)
							{
								WebviewInfo webviewInfo = responseInit.webview_infos.get(i);
								
								JSONObject data = new JSONObject();
								// A JSONException here only prints a stack trace. The entry is
								// still added with whatever fields were set.
								try {
									data.put("content_key", webviewInfo.content_key);
									data.put("pid", webviewInfo.pid);
									data.put("type_webview", webviewInfo.type_webview);
									// Every payload marks forced as on, whatever the entry's own
									// settings.
									data.put("forced", "on");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// The payload is wrapped by PromotionNetwork.generateRequestObject
								// into the request object stored in PromotionViewInfo with the
								// URL.
								JSONObject param = PromotionNetwork.getInstance().generateRequestObject(data);
								PromotionViewInfo promotionViewInfo = new PromotionViewInfo(webviewInfo.url, param);
								viewInfoList.add(promotionViewInfo);
							}
						} 
						catch (Exception e)
						{
							e.printStackTrace();
						}

						Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());

						// A Handler on the main Looper delivers the success callback on the UI
						// thread.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onReceiveInfo(result, viewInfoList);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Asks for all webview types and builds the list of badges the caller should show. A badge is
	 * listed when now is in [startdate, startdate + expire hours) and the target's contents were
	 * last requested before startdate. Example: startdate 1000, expire 2, window 1000 to 8199.
	 * With now 5000 and the last request at 900 the badge is added; a request at 1200 suppresses
	 * it.
	 */
	public void getBadgeInfo(final PromotionBadgeInfoListener listener)
	{
		final String fApiName = Logger.getCallMethodName(2);
		PromotionNetwork.getInstance().apiInit(null, PromotionWebviewType.ALL, false, new HttpClient.HttpRequestListener() {
			
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				
				// Created for each reply. On either failure path null is sent, not this empty
				// list.
				ArrayList<PromotionBadge> badgeList = new ArrayList<PromotionBadge>();
				if (!result.isSuccess())
				{
					Logger.w(Promotion.TAG, "[Mercury::initAll] request failed : " + result.toString());
					Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.NETWORK, response.toString()).toString());
					listener.onReceiveInfo(new ResultAPI(ResultAPI.NETWORK, response.toString()), null);
				} 
				else 
				{
					ResponseInit responseInit = new ResponseInit(response.content);
					if (responseInit.result_code != 200) {
						Logger.w(Promotion.TAG, "[Mercury::initAll] response failed : " + response.toString());
						Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString()).toString());
						listener.onReceiveInfo(new ResultAPI(ResultAPI.RESPONSE_FAIL, response.toString()), null);
					}
					else 
					{
						Logger.i(Promotion.TAG, "[Mercury::initAll] success : " + responseInit.toString());

						try {

							for (int i = 0 ; i < responseInit.webview_infos.size() ; i++)
							{

								WebviewInfo webviewInfo = responseInit.webview_infos.get(i);

								WebviewInfo.Badge badge = webviewInfo.badge;
								if (badge != null)
								{

									PromotionBadgeTarget target = null;
									// A null type_webview would make this String switch throw
									// NullPointerException. The catch below would then end the
									// loop and deliver the badges gathered so far.
									switch (webviewInfo.type_webview) {
										case "news":
											target = PromotionBadgeTarget.NEWS;
											break;
										case "notice":
											target = PromotionBadgeTarget.NOTICE;
											break;
										case "custom_board":
											target = PromotionBadgeTarget.CUSTOMBOARD;
											break;
										case "custom_view":
											target = PromotionBadgeTarget.CUSTOMVIEW;
											break;
										default:
											// Inside the for loop, continue skips to the next
											// entry, so unrecognised webview types never produce a
											// badge.
											continue;
									}

									String content_key = webviewInfo.content_key;
									// Current time in whole seconds since the epoch; startdate is
									// compared in the same unit.
									long now = System.currentTimeMillis() / 1000L;
									long startdate = badge.startdate;
									// expire counts hours and is converted to seconds; for
									// example, 24 becomes 86400.
									long expire = badge.expire * 3600;

									Logger.i(Promotion.TAG, "[Mercury::initBadge] onHttpRequest() : ");
									Logger.i(Promotion.TAG, " :: now....is = " + now);
									Logger.i(Promotion.TAG, " :: startdate = " + startdate);
									Logger.i(Promotion.TAG, " :: expire at = " + (startdate + expire));
									Logger.i(Promotion.TAG, " :: showed at = " + PromotionBadgeManager.getTimeContentsRequested(target));

									if (startdate <= now && now < (startdate + expire)) {
										// A target that was never requested must report a time
										// earlier than startdate for its badge to appear.
										if (PromotionBadgeManager.getTimeContentsRequested(target) < startdate) {
											badgeList.add(new PromotionBadge(target, content_key, badge.type_badge));
										}
									}

								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());

						// Success is delivered on the main thread; the failures above are
						// delivered on the callback's thread.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								listener.onReceiveInfo(result, badgeList);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Reads the persisted offerwall state written by initialize or showOfferwall. "0" maps to
	 * DISABLED and "1" to ENABLED. Anything else, including a value never written, maps to
	 * UNKNOWN.
	 */
	public Promotion.OfferwallState getOfferwallState() {
		// We have to read first, otherwise we may be reset to default value of properties
		if ( ! Property.getInstance().isLoaded() ) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}

		String storedState = Property.getInstance().getValue(PromotionKeys.OFFERWALL_STATE);
		// A switch on a null String throws NullPointerException, so null is replaced before the
		// switch.
		if ( storedState == null )
			storedState = ""; // Then go to unknown

		// String to ENUM
		Promotion.OfferwallState offerwallState;

		switch (storedState) {
		case "0":
			offerwallState = Promotion.OfferwallState.DISABLED;
			break;
		case "1":
			offerwallState = Promotion.OfferwallState.ENABLED;
			break;
		default:
			offerwallState = Promotion.OfferwallState.UNKNOWN;
		}

		return offerwallState;
	}

	/**
	 * Fetches app invitation data for a non-null listener; with a null listener it only logs and
	 * sends no request. When the HTTP call succeeds, the body decides the result: a non-200 code
	 * gives RESPONSE_FAIL with null data, and 200 gives SUCCESS with AppInvitationData built from
	 * the whole body. A missing key, bad JSON or null content gives RESPONSE_FAIL carrying the
	 * exception text.
	 */
	public void getAppInvitationData(AppInvitationDataListener listener) {
		final String fApiName = Logger.getCallMethodName(2);
		if(listener != null)
		{
			PromotionNetwork.getInstance().appInvitationData(new HttpClient.HttpRequestListener()
			{
				@Override
				public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response)
				{
					if(result.isSuccess() && response != null)
					{
						Logger.i(Promotion.TAG, "[getAppInvitationData] acquisition network : " + result + ", HttpClientResponse : " + response);
						
						try {
							if(response.content == null)
							{
								// Throwing routes a null body into the same catch as a parse
								// error, so the caller gets RESPONSE_FAIL.
								throw new JSONException("response acquisition data is null");
							}
							JSONObject root = new JSONObject(response.content);
							int resultCode = root.getInt("result_code");
							String resultMessage = root.getString("result_message");
							
							AppInvitationData data;
							if(resultCode != 200)
							{
								// The parameter result is reassigned here, replacing the transport
								// result with one built from the body's code and message.
								result = new ResultAPI(ResultAPI.RESPONSE_FAIL, resultMessage);
								data = null;
							}
							else 
							{
								result = new ResultAPI(ResultAPI.SUCCESS, resultMessage);
								data = new AppInvitationData(response.content);
							}
							Logger.d(Promotion.TAG, "[getAppInvitationData] result : " + result + ", AppInvitationData : "+ data);
							
							Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
							listener.onAppInvitationData(result, data);
							
						} catch (Exception e) {
							String errorMessage = "[getAppInvitationData] error : " + e.toString();
							Logger.w(Promotion.TAG, errorMessage);
							
							Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.RESPONSE_FAIL, errorMessage).toString());
							listener.onAppInvitationData(new ResultAPI(ResultAPI.RESPONSE_FAIL, errorMessage), null);
						}
					}
					else
					{
						Logger.w(Promotion.TAG,"[getAppInvitationData] acquisition network fail : " + result);
						Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
						
						// Only this failure path, which includes a null response, posts to the
						// main thread. The success and parse-error paths call the listener
						// directly on the callback's thread.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						// result is assigned elsewhere in this method, so it is not effectively
						// final and cannot be captured by the Runnable. This final copy is
						// captured instead.
						final ResultAPI finalResultAPI = result;
						mainHandler.post(new Runnable() {
							@Override
							public void run()
							{
								listener.onAppInvitationData(finalResultAPI, null);
							}
						});
					}
				}
			});
		}
		else
		{
			Logger.w(Promotion.TAG, "getAppInvitationData listener is null");
		}
	}

	/**
	 * Stored through PromotionNetwork's static setter, so the value is shared by every request
	 * PromotionNetwork builds.
	 */
	public void setAdditionalInfo(String info) {
		PromotionNetwork.setAddtionalInfo(info);
	}

	public String getAdditionalInfo() {
		return PromotionNetwork.getAddtionalInfo();
	}

	/**
	 * Reapplies system UI visibility to the promotion dialog only, and only while it is showing;
	 * the offerwall dialog is not touched.
	 */
	public void onResume(Activity activity)
	{
		if ( mPromotionDialog != null && mPromotionDialog.isShowing() ) {
			mPromotionDialog.setSystemUiVisibility();
		}
	}

	public void onWindowFocusChanaged(boolean hasFocus)
	{
		// Re-apply immersive fullscreen flags when focus returns
		if (mPromotionDialog!=null && hasFocus && Configuration.getActivity()!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			// Hides the status and navigation bars and lays content out behind them.
			// IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and then hide again.
			// KITKAT is the first level with IMMERSIVE_STICKY, hence the version check.
			int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			// The flags are applied to the activity's focused view, if any, not to the dialog window.
			View focusedView = Configuration.getActivity().getCurrentFocus();
			// The activity may have no focused view, in which case nothing is applied.
			if (focusedView != null) {
				focusedView.setSystemUiVisibility(uiOption);
			}
		}
	}
}
