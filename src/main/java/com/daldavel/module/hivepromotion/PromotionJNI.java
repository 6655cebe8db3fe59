package com.daldavel.module.hivepromotion;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is internal APIs to use Promotion API in JNI environment. For detail please see {@link Promotion}
 */
public class PromotionJNI {

	public static final String TAG = PromotionJNI.class.getSimpleName();
	
	/**
	 * Set only after the native initialize call returns, so native code can read this flag to know
	 * that init has finished.
	 */
	public static boolean isPromotionJniOk = false;

	/**
	 * Initialize HIVE Module.
	 * @param activity main activity
	 */
	public static void init(final Activity activity) {
		// The activity must be stored before the native layer is set up, because native setup may
		// call back into Java that needs it.
		Configuration.setActivity(activity);
		nativeHivePromotionInitialize();

		isPromotionJniOk = true;
	}

	/**
	 * Function to call show Promotion.
	 * <P>This function will show Promotion view of type and use given callback. If Promotion will be executed properly, you will get result depends on each module</P>
	 * @param viewType The Promotion view type to open, 0: banner, 1: news, 2: notice.(for Java, refer {@link Promotion.PromotionViewType})
	 * @param isForced 1 to show the Promotion forced, any other value otherwise.
	 * @param uid User identifier.
	 */
	public static void nativeShowPromotion(int viewType, int isForced, String uid) { // Promotion.showPromotion
		// Any viewType other than 0, 1 or 2 leaves type null and the base result number at 0.
		Promotion.PromotionViewType type = null;
		int resultViewTypeBaseNum = 0;
		switch(viewType) {
			case 0:
				type = Promotion.PromotionViewType.BANNER;
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.BANNER_OPEN.getValue();
				break;

			case 1:
				type = Promotion.PromotionViewType.NEWS;
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.NEWS_OPEN.getValue();
				break;

			case 2:
				type = Promotion.PromotionViewType.NOTICE;
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.NOTICE_OPEN.getValue();
				break;
		}

		// Only the exact value 1 means forced; 2 or -1 both mean not forced.
		boolean forced = false;
		if(isForced == 1) {
			forced = true;
		}

		// Copied into a final local so the anonymous listener below can capture it.
		final int resultViewTypeNum = resultViewTypeBaseNum;
		Promotion.showPromotion(type, forced, uid, new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				// The native result number is the view's OPEN value for an open, and OPEN plus one
				// for CLOSED. For example, if BANNER_OPEN were 4, a close would report 5. This
				// relies on each CLOSED value directly following its OPEN value.
				int nativeResultNum = resultViewTypeNum;
				if(type == Promotion.PromotionViewResultType.CLOSED) {
					nativeResultNum += 1;
				}

				// Only the error code crosses to native code; the error message and latency in
				// result are dropped.
				nativeHivePromotionViewCallback(result.errorCode, nativeResultNum);
			}
		});
	}

	/**
	 * Function to call show Promotion-Custom contents.
	 * <P>This function will show personally designed contents of Promotion-Custom with given view type and execute given callback.
	 * If Promotion will be executed properly, you will get result depends on each module</P>
	 * @param promotionCustomType The Promotion custom content type to open, 0: view, 1: board, 2: spot, 3: direct.(for Java, refer {@link Promotion.PromotionCustomType})
	 * @param content_key Promotion custom content identifier.
	 * @param uid User identifier.
	 */
	public static void nativeShowCustomContents(int promotionCustomType, String content_key, String uid) { // Promotion.showCustomContents
		// Any type outside 0 to 3 leaves type null and the base result number at 0.
		Promotion.PromotionCustomType type = null;
		int resultViewTypeBaseNum = 0;
		switch(promotionCustomType) {
			case 0:
				type = Promotion.PromotionCustomType.VIEW;
				// VIEW and BOARD use custom result values, but SPOT and DIRECT use their own
				// values with no custom prefix.
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
				break;

			case 1:
				type = Promotion.PromotionCustomType.BOARD;
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
				break;

			case 2:
				type = Promotion.PromotionCustomType.SPOT;
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.SPOT_OPEN.getValue();
				break;

			case 3:
				type = Promotion.PromotionCustomType.DIRECT;
				resultViewTypeBaseNum = Promotion.PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
				break;
		}

		final int resultViewTypeNum = resultViewTypeBaseNum;
		Promotion.showCustomContents(type, content_key, uid, new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				// Same rule as for promotion views: OPEN for an open, OPEN plus one for CLOSED.
				int nativeResultNum = resultViewTypeNum;
				if(type == Promotion.PromotionViewResultType.CLOSED) {
					nativeResultNum += 1;
				}

				nativeHivePromotionViewCallback(result.errorCode, nativeResultNum);
			}
		});
	}

	/**
	 * Function to open Offerwall.
	 * <P>This function will show Offerwall with given callback. If Promotion will be executed properly, you will get result depends on each module</P>
	 * @param uid User identifier.
	 */
	public static void nativeShowOfferwall(String uid) { //Promotion.showOfferwall
		Promotion.showOfferwall(uid, new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				// The base number is read inside the callback because there is no view type to
				// choose in advance.
				int nativeResultNum = Promotion.PromotionWebviewNativeResult.OFFERWALL_OPEN.getValue();
				if(type == Promotion.PromotionViewResultType.CLOSED) {
					nativeResultNum += 1;
				}

				nativeHivePromotionViewCallback(result.errorCode, nativeResultNum);
			}
		});
	}

	/**
	 * Function to open Review.
	 * <P>This function will show Review with given callback. If Promotion will be executed properly, you will get result depends on each module</P>
	 * @param uid User identifier.
	 */
	public static void nativeShowReview(String uid) { // Promotion.showReview
		Promotion.showReview(uid, new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				int nativeResultNum = Promotion.PromotionWebviewNativeResult.REVIEW_OPEN.getValue();
				if(type == Promotion.PromotionViewResultType.CLOSED) {
					nativeResultNum += 1;
				}

				nativeHivePromotionViewCallback(result.errorCode, nativeResultNum);
			}
		});
	}

	/**
	 * Function to open Promotion on exiting status.
	 * <P>This function will show exit-Popup with given callback. If exit-Promotion will be executed properly, you will get result depends on each module</P>
	 * @param uid User identifier.
	 */
	public static void nativeShowExit(String uid) { // Promotion.showExit
		Promotion.showExit(uid, new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				// The exit popup reports through the MORE_GAMES values: OPEN for an open, plus one
				// for CLOSED, plus two for NEED_TO_EXIT. Any other result type reports the OPEN
				// value unchanged.
				int nativeResultNum = Promotion.PromotionWebviewNativeResult.MORE_GAMES_OPEN.getValue();
				switch(type) {
					case CLOSED:
						nativeResultNum++;
						break;

					case NEED_TO_EXIT:
						nativeResultNum += 2;
						break;

					default:
						break;
				}

				nativeHivePromotionViewCallback(result.errorCode, nativeResultNum);
			}
		});
	}

	/**
	 * Function to get Promotion view information.
	 * <P>If get Promotion view information is successfully done, you will receive it in callback</P>
	 * @param promotionCustomType The Promotion view type of information, 0: view, 1: board, 2: spot, 3: direct.(for Java, refer {@link Promotion.PromotionCustomType})
	 * @param content_key Promotion custom content identifier of the information.
	 * @param uid User identifier.
	 */
	public static void nativeGetViewInfo(int promotionCustomType, String content_key, String uid) { // Promotion.getViewInfo
		// Any type outside 0 to 3 leaves type null. No result number is needed here, because the
		// result comes back as JSON.
		Promotion.PromotionCustomType type = null;
		switch(promotionCustomType) {
			case 0:
				type = Promotion.PromotionCustomType.VIEW;
				break;

			case 1:
				type = Promotion.PromotionCustomType.BOARD;
				break;

			case 2:
				type = Promotion.PromotionCustomType.SPOT;
				break;

			case 3:
				type = Promotion.PromotionCustomType.DIRECT;
				break;
		}

		Promotion.getViewInfo(type, content_key, uid, new Promotion.PromotionViewInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> viewInfoList) {
				// Each element is placed at its own index, so the JSON array keeps the list order.
				// An empty list sends "[]".
				JSONArray jsonArr = new JSONArray();

				try {
					for(int i=0; viewInfoList != null && i<viewInfoList.size(); i++) {
						jsonArr.put(i, viewInfoList.get(i).toJSON());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				PromotionJNI.nativeHivePromotionInfoCallback(result.errorCode, jsonArr.toString());
			}
		});
	}

	/**
	 * Function to get Promotion state of badge status.
	 * <P>If get Promotion state of badge is successfully done, you will receive it in callback</P>
	 * @param uid User identifier.
	 */
	public static void nativeGetBadgeInfo(String uid) { // Promotion.getBadgeInfo
		Promotion.getBadgeInfo(uid, new Promotion.PromotionBadgeInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBadge> badgeList) {
				// Badges are converted the same way as view info: one JSON element per badge, in
				// list order.
				JSONArray jsonArr = new JSONArray();

				try {
					for(int i=0; badgeList != null && i<badgeList.size(); i++) {
						jsonArr.put(i, badgeList.get(i).toJSON());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				PromotionJNI.nativeHivePromotionBadgeCallback(result.errorCode, jsonArr.toString());
			}
		});
	}

	/**
	 * Function to get Offerwall's state.
	 * <P>Function will return Offerwall's state on this device</P>
	 * @return 0 if Offerwall is enabled, otherwise 1.
	 */
	public static int nativeGetOfferwallState() { // Promotion.getOfferwallState
		// Maps the enum to the int the native side expects. Every state except ENABLED becomes 1.
		final Promotion.OfferwallState offerwallState = Promotion.getOfferwallState();

		int offerwallStateToInteger;
		switch(offerwallState) {
			case ENABLED:
				offerwallStateToInteger = 0;
				break;

			default:
				offerwallStateToInteger = 1;
				break;
		}

		return offerwallStateToInteger;
	}

	/**
	 * Function to set additional infomation.
	 * <P>This additional infomation will be used in additional purpose</P>
	 * @param additionalInfo Additional infomation to set.
	 */
	public static void setAdditionalInfo(final String additionalInfo) { // Promotion.setAdditionalInfo
		Promotion.setAdditionalInfo(additionalInfo);
	}

	/**
	 * Callback method for callback result of Promotion show call.
	 * <P>Will be invoked when a Promotion view is opened or closed</P>
	 * @param errorCode errorCode of the callback result(for errorCode, refer {@link ResultAPI#errorCode})
	 * @param closedViewType result code number of Promotion view call
	 */
	public static native void nativeHivePromotionViewCallback(int errorCode, int closedViewType);

	/**
	 * Callback method for callback result of get Promotion view information.
	 * <P>Will be invoked when get Promotion view information is done</P>
	 * @param errorCode errorCode of the callback result(for errorCode, refer {@link ResultAPI#errorCode})
	 * @param strInfo JSON array string of the received information
	 */
	public static native void nativeHivePromotionInfoCallback(int errorCode, String strInfo);

	/**
	 * Callback method for callback result of get Promotion state of badge status.
	 * @param errorCode errorCode of the callback result(for errorCode, refer {@link ResultAPI#errorCode})
	 * @param strInfo JSON array string of the badge information
	 */
	public static native void nativeHivePromotionBadgeCallback(int errorCode, String strInfo);

	/**
	 * Function to call HIVE module setup.
	 * <P>For each platform, set-up HIVE module must be run.</P>
	 */
	public static native void nativeHivePromotionInitialize();
}
