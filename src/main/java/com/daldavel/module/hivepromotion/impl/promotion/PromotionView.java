/*
 * Shows a promotion web page inside an overlay. Subclasses build the layout and WebView through
 * the abstract hooks: the constructor calls onCreateView, showWebView attaches the shared clients
 * and stores the URL and optional POST body, and show() sends the request once and arms a timeout.
 * Page events go back to the owner through PromotionViewRequirementListener, and each finished
 * page asks for the next view. Load times from finished pages and timeouts feed the static
 * NetworkTimeChecker and are saved under "mercury_wb". On an error or a timeout, a bundled error
 * page is loaded, and its retry calls send the request again.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PromotionView extends FrameLayout {
	public enum FillType {
		FULLSCREEN("fullscreen"),
		BANNER("banner");
		
		String mValue = null;
		private FillType(String value) {
			mValue = value;
		}
		
		public String getValue() {
			return mValue;
		}
	};
	
	/**
	 * Static and replaced by every constructor, so callbacks from all live views report to the
	 * checker of the view built most recently.
	 */
	public static NetworkTimeChecker networkTimeChecker = null;
	
	Context mContext = null;
	boolean isLandscape = false;
	PromotionView mRoot = null;
	PromotionNetwork.ResponseInit.WebviewInfo mWebviewInfo = null;
	private WebView mWebView = null;
	
	PromotionViewRequirementListener mRequirementListener = null;
	String mUrl = null;
	String mPostdata = null;
	
	/**
	 * Set once a load is sent, so later show() calls only refresh the timeout; reload() clears it
	 * to force a new request.
	 */
	boolean isRequset = false;
	boolean isLoading = false;
	/**
	 * Values from System.nanoTime. startTime is set in onPageStarted and is the base for both the
	 * success and the timeout durations.
	 */
	long startTime = 0, finishTime = 0, lastUpdateTime = 0;
	/**
	 * In milliseconds; a value of 0 or less disables the timeout and the error handling in
	 * onReceivedError.
	 */
	long targetTimeout = 0;
	protected ProgressBar promotion_view_spinner = null;
	/**
	 * Bound to the Looper of the thread that builds the view, so timeouts and retries run on that
	 * thread.
	 */
	Handler myHandler = new Handler(Looper.myLooper());
	
	boolean isMultiWindow_beforeShow = false;
	
	public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo info, String showAlways, PromotionViewRequirementListener listener) {
		super(context);
		
		mContext = context;
		mWebviewInfo = info;
		mRequirementListener = listener;
		
		{
			// The cast needs an Activity context; any other Context throws ClassCastException
			// here.
			NetworkTimeoutProperties.setContext((Activity)mContext);
			networkTimeChecker = new NetworkTimeChecker();
		}
		
		JSONObject param = new JSONObject();
		try {
			param.put("content_key", info.content_key);
			param.put("pid", info.pid);
			param.put("type_webview", info.type_webview);
			// Only "on" and "off" pass through unchanged; any other value, such as "yes", becomes
			// "off".
			param.put("forced", (showAlways.equals("on") || showAlways.equals("off") ? showAlways : "off"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs from this constructor, so a subclass's own field initializers have not run yet,
		// while this class's clients and handler already exist.
		onCreateView(info.url, param);
	}
	
	/**
	 * Plain-URL variant: mWebviewInfo stays null and onCreateView receives a null parameter
	 * object.
	 */
	public PromotionView(Context context, String url, PromotionViewRequirementListener listener) {
		super(context);
		
		mContext = context;
		mRequirementListener = listener;
		
		{
			NetworkTimeoutProperties.setContext((Activity)mContext);
			networkTimeChecker = new NetworkTimeChecker();
		}
		
		onCreateView(url, null);
	}
	
	abstract void onCreateView(String url, JSONObject param);
	abstract Point getRootViewSize();
	abstract Point getNewRootViewSize(Point rootSize);
	abstract void applyNewRootViewSize(Point size);
	abstract WebView onCreateWebView(WebView webView);
	
	public WebView getWebView() {
		return (mWebView == null ? null : mWebView);
	}
	
	public void resizeRootView() {
		applyNewRootViewSize(getNewRootViewSize(getRootViewSize()));
	}
	
	/**
	 * The view asks its owner to act through these callbacks, always passing mRoot as the view.
	 */
	public interface PromotionViewRequirementListener {
		void shouldViewClosed(PromotionView view);
		void shouldAllViewClosed();
		void shouldViewLoadNext(PromotionView view);
		void needToShowNewFullScreen(PromotionView view, String url);
	}
	
	WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url);
			
			boolean result = false;
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String path = uri.getPath();
			String query = uri.getQuery();
			
			// Any interwork URL closes this view and is handed to the engagement module.
			// Navigation is cancelled whatever that call returns.
			if (scheme.equals("interwork")) {
				mRequirementListener.shouldViewClosed(mRoot);
				
				result = ModuleEngagement.processHiveEngagement(ModuleEngagement.MODULE_NAME.MERCURY.getValue(), url);
				result = true;
			} else if (host != null) {
				switch (host) {
					case "close": {
						mRequirementListener.shouldViewClosed(mRoot);
						result = true;
						break;
					}
					case "gobrowser": {
						// The query is split on "|": "1|target" opens target in an external
						// activity and closes this view because the first field is "1". With fewer
						// than two fields nothing opens, but navigation is still cancelled.
						String[] splitter = (query == null ? new String[0] : query.split("\\|"));
						
						if (splitter.length >= 2) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(splitter[1]));
							mContext.startActivity(intent);
							if (splitter[0].equals("1")) {
								mRequirementListener.shouldViewClosed(mRoot);
							}
						}
						result = true;
						break;
					}
					case "fullscreen": {
						// The raw query, which may be null, is used as the URL of the new
						// fullscreen view.
						mRequirementListener.needToShowNewFullScreen(mRoot, query);
						result = true;
						break;
					}
					case "offauto": {
						String[] splitter = (query == null ? new String[0] : query.split("\\|"));
						
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]. query is " + query);
						try {
							// Expects "key|number", so "abc|12" stores key abc with pid 12. A
							// missing or non-numeric second field throws and is caught, and false
							// lets the WebView load the URL.
							int pid = Integer.valueOf(splitter[1]);
							PromotionDialog.memorizeOffAutoParams(splitter[0], pid);
							mRequirementListener.shouldViewClosed(mRoot);
							result = true;
						} catch (Exception e) {
							e.printStackTrace();
							result = false;
						}
						
						break;
					}
					case "showOfferwall": {
						mRequirementListener.shouldViewClosed(mRoot);
						result = true;
						PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
							public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) { }
						});
						break;
					}
				}
			}
			return result;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24+ overload forwards to the string version, so both paths share one
			// dispatcher.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(Promotion.TAG, "onPageStarted() in HIVEPromotion, url : " + url);
			if(promotion_view_spinner != null) {
				promotion_view_spinner.bringToFront();			
				promotion_view_spinner.setVisibility(View.VISIBLE);
			}
			startTime = System.nanoTime();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			finishTime = System.nanoTime();
			// Nanoseconds to milliseconds: 2,500,000,000 ns gives 2500 ms.
			long recordTime = (finishTime - startTime) / 1000000;
			Logger.i(Promotion.TAG, "onPageFinished() in HIVEPromotion, url : " + url + ", recordTime : " + recordTime);
			
			// Cancels the pending timeout first, so a completed load is not later replaced by the
			// error page.
			removeTimeout();
			
			{
				// The bundled error page also ends here; skipping it keeps its local load time out
				// of the stored network timing.
				if (url != null && !url.contains("hive_error_embed.html")) {
					networkTimeChecker.setTimeToWait(recordTime);
					NetworkTimeoutProperties.setProperty("mercury_wb", String.valueOf(networkTimeChecker.getTimeToWait()));
					NetworkTimeoutProperties.storeProperties();
				}
			}
			
			if(promotion_view_spinner != null) {
				promotion_view_spinner.setVisibility(View.GONE);
			}
			// Every finished page, the error page included, asks the owner to load the next view.
			mRequirementListener.shouldViewLoadNext(mRoot);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			Logger.d(Promotion.TAG, "onLoadResource : loaded url is " + url);
		}
		
		@Deprecated
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.w(Promotion.TAG, "onReceivedError : code(" + errorCode + "):" + description + "\n fail url is " + failingUrl);
			// Acts only while a timeout is configured; with targetTimeout 0 the error is just
			// logged.
			if (targetTimeout > 0) {
				removeTimeout();
				showErrorPage();
			}
		};
		
		
		/*
		 * 크롬 웹뷰 버전 53, 54에서 SSL_INVALID 오류가 발생해도 다른 인증서 오류처럼 로드를 취소한다.
		 * 이때 User-Agent를 확인해 버전을 파악한다.
		 */
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.w(Promotion.TAG, "onReceivedSslError : " + error);
			if (error.getPrimaryError() == SslError.SSL_INVALID) {
				int chrome_ver = 0;
				// User-Agent tokens are split on spaces. The first token containing "Chrome" is
				// split at "/" and its major version is parsed, so "Chrome/54.0.1" gives 54.
				for (String product : view.getSettings().getUserAgentString().split(" ")) {
					if (product.contains("Chrome")) {
						String[] nameAndVersion = product.split("/");
						if (!TextUtils.isEmpty(nameAndVersion[1])) {
							String[] ver = nameAndVersion[1].split("\\.");
							chrome_ver = Integer.parseInt(ver[0]);
						}
						break;
					}
				}
				
				// chrome_ver stays 0 when no Chrome token is found, which takes the default
				// handling.
				if (chrome_ver == 54 || chrome_ver == 53) {
					handler.cancel();
				} else {
					super.onReceivedSslError(view, handler, error);
				}
			} else {
				super.onReceivedSslError(view, handler, error);
			}
		}
	};
	
	WebChromeClient mWebChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			Logger.d("LoadingProgress = " + progress);
			
			// 100 marks completion, and 0 leaves the previous state unchanged.
			if (progress == 100) {
				isLoading = false;
			} else if (progress > 0) {
				isLoading = true;
			}
			if(promotion_view_spinner != null) {
				promotion_view_spinner.setProgress(progress);
			}
			lastUpdateTime = System.nanoTime();
		}
	};
	
	Runnable timeoutEvent = new Runnable() {
		@Override
		public void run() {
			long currentTime = System.nanoTime();
			long recordTime = (currentTime - startTime) / 1000000;
			if (recordTime < targetTimeout) {
				Logger.d(Promotion.TAG, "TimeoutEvent in = " + recordTime + "/ " + targetTimeout);
			}
			
			{
				// The timed-out duration is recorded and saved just like a successful load time.
				networkTimeChecker.setTimeToWait(recordTime);
				NetworkTimeoutProperties.setProperty("mercury_wb", String.valueOf(networkTimeChecker.getTimeToWait()));
				NetworkTimeoutProperties.storeProperties();
			}
			showErrorPage();
		}
	};
	
	protected void showWebView(FillType type, String url, String param) {
		// Gets the current WebView, null on the first call, so the subclass can create one or
		// adapt it.
		mWebView = onCreateWebView(mWebView);
		
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// Retry hook called from the error page
		mWebView.addJavascriptInterface(new Object(){
			@android.webkit.JavascriptInterface
			public void retry() {
				// JavaScript bridge calls arrive off the main thread, so the reload is posted to
				// myHandler to meet its @MainThread contract.
				myHandler.post(
						new Runnable() {
							@Override
							public void run() {
								reload();
							}
						}
						);
			}
			
			@android.webkit.JavascriptInterface
			public void retry(String param) {
				myHandler.post(
						new Runnable() {
							@Override
							public void run() {
								reload();
							}
						}
						);
			}
			
		}, "Android");
		// Nothing loads here; show() sends the request. With a null param, mPostdata keeps any
		// earlier body.
		if (param == null) {
			mUrl = url;
		} else {
			mUrl = url;
			mPostdata = param;
		}
	}
	
	protected void showWebView(FillType type, String url) {
		showWebView(type, url, null);
	}
	
	@MainThread
	private void reload() {
		// Clearing the flag makes show() send the request again with the last timeout.
		isRequset = false;
		show(targetTimeout);
	}
	
	@MainThread
	public void show(long timeout) {
		// Only the first call loads; later calls just re-arm the timeout.
		if (isRequset == false) {
			if (mPostdata == null) {
				mWebView.loadUrl(mUrl);
			} else {
				// The body is sent as bytes in the platform default charset.
				mWebView.postUrl(mUrl, mPostdata.getBytes());
			}
			isRequset = true;
		}
		updateTimeout(timeout);
	}
	
	private void updateTimeout(long time) {
		targetTimeout = time;
		// Removing before posting keeps at most one timeout pending, and a time of 0 only cancels
		// it. For example, show(5000) runs timeoutEvent 5000 ms later unless the page finishes
		// first.
		myHandler.removeCallbacks(timeoutEvent);
		if (targetTimeout > 0) {
			myHandler.postDelayed(timeoutEvent, targetTimeout);
		}
	}
	
	private void removeTimeout() {
		myHandler.removeCallbacks(timeoutEvent);
	}
	
	@MainThread
	public void showErrorPage() {
		mWebView.stopLoading();
		
		{
			// The language falls back from the game language to the module language, then to "en".
			String lang = ModuleData.getInstance(mContext).getGameLanguage();
			if (TextUtils.isEmpty(lang)) {
				lang = ModuleData.getInstance(mContext).getLanguage();
				if (TextUtils.isEmpty(lang)) {
					lang = "en";
				}
			}
			// The page comes from the app's raw resources, so it shows without a network
			// connection.
			mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + lang);
		}
	}
	
	@Override
	public int getSystemUiVisibility() {
		// Reports the host Activity's decor view flags, or 0 when the context is not an Activity.
		int result = 0;
		
		if (mContext instanceof Activity) {
			result = ((Activity)mContext).getWindow().getDecorView().getSystemUiVisibility();
		}
		return result;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(Promotion.TAG, "onConfigurationChanged");
		
		// Resizing goes through the PromotionImpl singleton rather than being done on this view
		// directly.
		PromotionImpl.getInstance().resizePromotionView();
	}
}
