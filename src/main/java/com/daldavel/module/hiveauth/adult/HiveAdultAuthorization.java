package com.daldavel.module.hiveauth.adult;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog that hosts the verification page with a bar above it holding a back button
 * and a close button; a new instance can only be obtained through getInstance.
 */
public class HiveAdultAuthorization extends Dialog {
	private static final Logger logger = LoggerGroup.createLogger("HiveAdultAuth");

	public static final int HIVEADULT_AUTHORIZATION_FAIL = -1000;
	public static final int HIVEADULT_AUTHORIZATION_RESULT_OK = 0;

	/**
	 * Callback for the outcome: result is HIVEADULT_AUTHORIZATION_RESULT_OK (0) or
	 * HIVEADULT_AUTHORIZATION_FAIL (-1000), with a message taken from the server, the result link
	 * or a built-in default.
	 */
	public interface OnHiveAdultAuthorizationListener
	{
		void onHiveAdultAuthorizationListener(int result, String result_msg);
	}

	/**
	 * Holds the latest dialog handed out by getInstance; volatile so a replacement written by one
	 * thread is seen by others.
	 */
	private static volatile HiveAdultAuthorization mInstance = null;

	Handler mHandler = null;
	Activity activity = null;
	WebView mWebView = null;
	ImageView mBackButton = null;
	ImageView mCloseButton = null;

	/**
	 * Filled by shouldOverrideUrlLoading from the result link and consumed by the dismiss
	 * listener, which resets both to null after reporting, so one flow's values do not carry into
	 * the next.
	 */
	String queryParameterResult = null;
	String queryParameterResultMsg = null;

	private HiveAdultAuthorization(Activity activity) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		logger.v("[HiveAdultAuth] create");
		this.activity = activity;
	}

	/**
	 * Each call dismisses any dialog from an earlier call before creating a fresh one for the
	 * given activity, so at most one verification dialog stays on screen through this method.
	 */
	public static HiveAdultAuthorization getInstance(Activity activity)
	{
		logger.v("[HiveAdultAuth] getInstance");
		if(HiveAdultAuthorization.mInstance != null) {
			mInstance.dismiss();
			mInstance = null;
		}

		synchronized(HiveAdultAuthorization.class) {
			HiveAdultAuthorization.mInstance = new HiveAdultAuthorization(activity);
		}
		return mInstance;
	}

	public static void setLogged(boolean logged)
	{
		logger.setLogged(logged);
	}

	public static String getVersion()
	{
		return Constants.Version;
	}

	/**
	 * The back key first walks back through the page history and only closes the dialog once there
	 * is nothing left to go back to; other keys fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			logger.v("[HiveAdultAuth] onKeyDown: ACTION_DOWN");

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				if(mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					this.dismiss();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The plain Dialog.show() is overridden to only log a warning, so callers must go through
	 * show(user, gameLanguage, listener), which sets up the listener and content before
	 * displaying.
	 */
	@Deprecated
	@Override
	public void show() {
		logger.w("[HiveAdultAuth] deprecated default show(). use HiveAdultAuthorization.show(~)");
	}

	/**
	 * Reaches the real Dialog.show() past the overridden no-op; it is called only after the
	 * content view has been set.
	 */
	protected void internalShow()
	{
		logger.v("[HiveAdultAuth] internal show()");
		super.show();
	}

	/**
	 * Keeps the language from the most recent show call, shared across all instances.
	 */
	static String gameLanguage = null;
	/**
	 * A null listener makes the call return silently because there is nowhere to report to, and an
	 * invalid user is reported synchronously on the calling thread rather than through the
	 * Handler.
	 */
	public synchronized void show(final HiveIAPUser user, String gameLanguage, final OnHiveAdultAuthorizationListener listener)
	{
		logger.v("[HiveAdultAuth] show - user: "+user+", gameLanguage: "+gameLanguage+", server state: "+ ModuleManager.getInstance().getServerState());

		if(listener == null) {
			logger.w("[HiveAdultAuth] show - listener is null");
			return;
		}

		if(user == null || !user.isValid()) {
			logger.w("[HiveAdultAuth] show - invalid user.");
			listener.onHiveAdultAuthorizationListener(HIVEADULT_AUTHORIZATION_FAIL, "[HiveAdultAuth] show - invalid user.");
			return;
		}

		// Created before the request so that every later callback, including the dismiss listener,
		// can post results back to the main thread.
		mHandler = new Handler(Looper.getMainLooper());

		HiveAdultAuthorization.gameLanguage = gameLanguage;
		HiveAdultAuthNetwork.setStaging(ModuleManager.getInstance().getServerState());
		HiveAdultAuthNetwork.requestNetworkTask(activity, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_ADULTAUTH_CHECK, user, null,
				new HiveAdultAuthNetwork.OnRequestNetworkTaskListener() {
			public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, String result, final String resultMsg, final String auth_url) {
				logger.d("[HiveAdultAuth] onRequestNetworkTaskListener result: "+result+", resultMsg: "+resultMsg+", auth_url: "+auth_url);

				int integerResult = HIVEADULT_AUTHORIZATION_FAIL;
				if(TextUtils.isEmpty(result)) {
					logger.w("[HiveAdultAuth] onRequestNetworkTaskListener error");
					integerResult = HIVEADULT_AUTHORIZATION_FAIL;
				} else if(TextUtils.equals("Y", result.toUpperCase(Locale.US))) {
					logger.d("[HiveAdultAuth] onRequestNetworkTaskListener success");

					final Bitmap backImg = BitmapFactory.decodeResource(activity.getResources(),
							android.R.drawable.ic_media_rew);

					// Only the close icon is passed through convertBlackNWhite; the back icon
					// keeps its colours and is later greyed by a colour filter when there is no
					// history.
					final Bitmap closeImg = convertBlackNWhite(BitmapFactory.decodeResource(activity.getResources(),
							android.R.drawable.ic_menu_close_clear_cancel));

					final JSONObject jsonBody = new JSONObject();
			    	try {
			    		jsonBody.put("appid", ModuleManager.getDatas(activity).getAppID());
						jsonBody.put("vid", user.getVid());
						jsonBody.put("vid_sessionkey", user.getVidSessionkey());
					} catch (JSONException e) {
						logger.w("[HiveAdultAuth] show - invalid user.");
						mHandler.post(new Runnable(){
							public void run() {
								listener.onHiveAdultAuthorizationListener(HIVEADULT_AUTHORIZATION_FAIL, "[HiveAdultAuth] show - invalid user.");
							}
						});
						if(backImg != null) backImg.recycle();
						if(closeImg != null) closeImg.recycle();
						return;
					}
			    	
			    	// Registered before the dialog is shown so that every way of closing it
			    	// (result link, close button, back key) ends in exactly one report built from
			    	// the stored query values.
			    	setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mHandler.post(new Runnable(){
								public void run() {
									int result = HIVEADULT_AUTHORIZATION_FAIL;
									// Only an exact "Y" in the result link counts as success; this
									// comparison is case-sensitive, unlike the check on the server
									// answer, so "y" here is reported as a failure.
									if(TextUtils.equals("Y", queryParameterResult)) {
										logger.d("[HiveAdultAuth] authorization success");
										result = HIVEADULT_AUTHORIZATION_RESULT_OK;
										if(TextUtils.isEmpty(queryParameterResultMsg))
											queryParameterResultMsg = "authorization success";
									} else {
										logger.d("[HiveAdultAuth] authorization failed");
										result = HIVEADULT_AUTHORIZATION_FAIL;
										if(TextUtils.isEmpty(queryParameterResultMsg))
											queryParameterResultMsg = "user canceled";
									}
									listener.onHiveAdultAuthorizationListener(result, queryParameterResultMsg);

									queryParameterResult = null;
									queryParameterResultMsg = null;
								}
							});
						}
					});

			    	// View creation and display run on the UI thread because the network callback
			    	// may arrive on another thread.
			    	activity.runOnUiThread(new Runnable() {
			    		public void run() {
			    			mWebView = createWebView(auth_url, jsonBody.toString());
			    			setContentView(createBaseView(activity, mWebView, backImg, closeImg),
			    					new ViewGroup.LayoutParams(
			    							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			    			internalShow();
			    		}
			    	});

			    	// Returns early so the generic result post below is skipped; for this branch
			    	// the result arrives later through the dismiss listener.
			    	return;
				} else if(TextUtils.equals("N", result.toUpperCase(Locale.US))) {
					logger.d("[HiveAdultAuth] onRequestNetworkTaskListener skip");
					integerResult = HIVEADULT_AUTHORIZATION_RESULT_OK;
				} else {
					logger.w("[HiveAdultAuth] onRequestNetworkTaskListener failed");
					integerResult = HIVEADULT_AUTHORIZATION_FAIL;
				}

				// Copied into a final local so the posted Runnable can capture it; for "N" it
				// carries 0 together with the server's resultMsg.
				final int finalIntegerResult = integerResult;
				mHandler.post(new Runnable(){
					public void run() {
						listener.onHiveAdultAuthorizationListener(finalIntegerResult, resultMsg);
					}
				});
			}});	
	}

	/**
	 * Builds a vertical layout: a horizontal bar in which both buttons have weight 1.0 and so
	 * split the width equally, and below it the WebView.
	 */
	private View createBaseView(Context context, final WebView webView, Bitmap backImg, Bitmap closeImg)
	{
		LinearLayout baseLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(params);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.TOP);

		LinearLayout naviBarLayout = new LinearLayout(context);
		LinearLayout.LayoutParams naviParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		naviBarLayout.setLayoutParams(naviParams);
		naviBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		naviBarLayout.setGravity(Gravity.CENTER);

		mBackButton = new ImageView(context);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		mBackButton.setLayoutParams(leftParams);
		mBackButton.setImageBitmap(backImg);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		mCloseButton = new ImageView(context);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		mCloseButton.setLayoutParams(rightParams);
		mCloseButton.setImageBitmap(closeImg);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		naviBarLayout.addView(mBackButton);
		naviBarLayout.addView(mCloseButton);

		baseLayout.addView(naviBarLayout);
		baseLayout.addView(webView);

		return baseLayout;
	}

	/**
	 * Loads the page with a POST carrying the JSON body when one is given, otherwise with a plain
	 * GET; JavaScript is enabled because the page drives the flow.
	 */
	private WebView createWebView(String strURL, String postString)
	{
		WebView webview = new WebView(activity);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(params);

		webview.setInitialScale(0);
		webview.setPadding(0, 0, 0, 0);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewCallBack());

		// Disable the WebView cache on API levels above 18
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) { 
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		webview.setWebChromeClient(new WebChromeClient() {
			// Replaces the page's alert() with a native dialog that cannot be cancelled, and
			// confirms the JsResult only when OK is pressed so the script resumes; returning true
			// tells the WebView the alert was handled.
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				logger.d("[HiveAdultAuth] onJsAlert: "+message);
				new AlertDialog.Builder(activity)
						.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setCancelable(false)
						.create()
						.show();
				return true;
			}
		});

		if(!TextUtils.isEmpty(postString)) {
			byte[] postData = null;
			try {
				postData = postString.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.w("[HiveAdultAuth] createWebView error: "+e.toString());
			}
			webview.postUrl(strURL, postData);
		}
		else {
			webview.loadUrl(strURL);
		}

		return webview;
	}

	@SuppressWarnings("unused")
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
		// Works on a mutable ARGB_8888 copy when the input is immutable, because drawing needs a
		// writable bitmap.
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		// Moves the low byte of opacity into the alpha channel; for example 128 gives 0x80000000,
		// and DST_IN then scales each pixel's alpha by 128/255 while keeping its colour.
		int colour = (opacity & 0xFF) << 24;
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}

	/**
	 * Turns each pixel into pure black or pure white by luminance and raises its alpha by 200,
	 * capped at 255.
	 */
	private Bitmap convertBlackNWhite(Bitmap bitmap)
	{
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);

		int A, R, G, B, grey, alpha = 200;
		// The size is read from the input bitmap, which the copy matches, so the loops stay inside
		// the mutable bitmap.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int pixel = mutableBitmap.getPixel(x, y);
				A = Color.alpha(pixel);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);

				// Weighted luminance; for example R=G=B=200 gives about 200.18, which truncates to
				// 200, and since that is above 128 the pixel becomes white (255).
				grey = (int) (R * 0.2999 + G * 0.587 + B * 0.114);

				if (grey > 128) {
					grey = 255;
				} else {
					grey = 0;
				}

				// For example a fully transparent pixel (A=0) becomes 200, and A=100 reaches 300
				// and is capped at 255, so most of the icon becomes visible.
				A+=alpha;
				if(A>255) A=255;

				mutableBitmap.setPixel(x, y, Color.argb(A, grey, grey, grey));
			}
		}
		return mutableBitmap;
	}

	/**
	 * Page-load callbacks: shows one loading dialog for the life of this client, hides it when a
	 * page finishes or the main frame fails, updates the back button and intercepts the result
	 * link.
	 */
	class WebViewCallBack extends WebViewClient {
		ProgressDialog webProgressDialog = null;
		/**
		 * True from the start of a page load until it finishes or fails.
		 */
		boolean webViewTimeoutFlag = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			logger.d("[HiveAdultAuth] onPageStarted url : " + url);
			webViewTimeoutFlag = true;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The dialog is created only on the first resource load; later loads reuse it, and it
			// is shown again only through this check, which then no longer passes.
			if(webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(activity);
				webProgressDialog.setMessage("loading...");
				webProgressDialog.setCancelable(true);
				activity.runOnUiThread(new Runnable(){
					public void run() {
						webProgressDialog.show();
					}
				});
			}

			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.d("[HiveAdultAuth] shouldOverrideUrlLoading url : " + url);

			if(url != null) {
				try {
					Uri uri = Uri.parse(url);
					if(TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("adultAuthResult", uri.getHost())) {
						queryParameterResult = uri.getQueryParameter("result");
						queryParameterResultMsg = uri.getQueryParameter("result_msg");

						logger.d("[HiveAdultAuth] queryParameterResult : " + queryParameterResult);
						logger.d("[HiveAdultAuth] queryParameterResultMsg : " + queryParameterResultMsg);
						dismiss();
						return true;
					}
				} catch(Exception e) {
					logger.w("[HiveAdultAuth] url scheme error: "+e.toString());
				}
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			logger.d("[HiveAdultAuth] onPageFinished url: " + url);

			webViewTimeoutFlag = false;
			if(webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			// The back button is enabled only when there is history to return to; otherwise it is
			// disabled and tinted dark grey with SRC_ATOP, which colours only its non-transparent
			// pixels.
			if(mWebView.canGoBack()) {
				if(mBackButton != null) {
					mBackButton.setEnabled(true);
					mBackButton.getDrawable().clearColorFilter();
				}
			} else {
				if(mBackButton != null) {
					mBackButton.setEnabled(false);
					mBackButton.getDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}

		@Override
		@Deprecated
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logger.w("[HiveAdultAuth] (Deprecated) onReceivedError errorCode: " + errorCode+", "+description+", failingUrl: "+failingUrl);

			webViewTimeoutFlag = false;
			if(webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only failures of the main page hide the loading dialog; failing images or scripts
			// leave it showing.
			if( request.isForMainFrame() ) {
				logger.w("[HiveAdultAuth] onReceivedError errorCode: " + error.getErrorCode()+", "+error.getDescription()+", failingUrl: "+request.getUrl());

				webViewTimeoutFlag = false;
				if(webProgressDialog != null && webProgressDialog.isShowing()) {
					webProgressDialog.dismiss();
				}
			}

			super.onReceivedError(view, request, error);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			logger.d("[HiveAdultAuth] onReceivedHttpError statusCode: " + errorResponse.getStatusCode()+", failingUrl: "+request.getUrl());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			logger.d("[HiveAdultAuth] onReceivedSslError : " + error);

			// Handing the error to the default WebViewClient implementation means the load is
			// cancelled rather than continued.
			super.onReceivedSslError(view, handler, error);
		}
	}
}
