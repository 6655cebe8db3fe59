/*
 * Sends a JSON body by HTTP POST to a promotion gateway and returns the outcome to a
 * caller-supplied listener. setServerState rewrites two static base URLs, and post reads them on
 * its worker thread when it builds the request URL, so a server switch applies only to requests
 * built after it. post does its network work on a new thread, retries timed-out attempts under a
 * NetworkTimeChecker, and posts each reported result to the main looper. The per-attempt timeout
 * is read from and written back to the stored "ua_rq" property, so a measured round-trip time
 * carries over to later calls.
 */
package com.daldavel.module.useracquisition;

import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.useracquisition.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class UserAcquisitionNetwork {

	final static Logger logger = LoggerGroup.createLogger("UserAcquisition");

	/**
	 * Called on the main thread; response is the body text only on success and null on every error
	 * path.
	 */
	protected interface OnRequestNetworkTaskListener {
		public void onRequestNetworkTaskListener(UAResult result, String response);
	}

	/* GATEWAY SERVER */
	static String GATEWAY_TARGET_SERVER = "https://promotion.gateway.example/ua/";
	/**
	 * Base for REQUEST_COMPANION, which appends "/api/init"; every other endpoint is appended to
	 * GATEWAY_TARGET_SERVER instead.
	 */
	public static String GATEWAY_PROMOTION_SERVER = "https://promotion.gateway.example";

	/**
	 * Updates gateway API targets based on the given server state.
	 *
	 * @param serverState server to send requests to
	 */
	public static void setServerState(ModuleManager.SERVER_STATE serverState) {
		logger.i("[UserAcqusisionNetwork] setServerState : " + serverState);
		// LIVE_SERVER and any value not listed share the default branch, so unknown states fall
		// back to the production hosts.
		switch (serverState) {
		case STAGING_SERVER:
			GATEWAY_TARGET_SERVER = "http://test-promotion.gateway.example/ua/";
			GATEWAY_PROMOTION_SERVER = "http://test-promotion.gateway.example";
			break;
		case SANDBOX_SERVER:
			GATEWAY_TARGET_SERVER = "https://sandbox-promotion.gateway.example/ua/";
			GATEWAY_PROMOTION_SERVER = "https://sandbox-promotion.gateway.example";
			break;
		case LIVE_SERVER:
		default:
			GATEWAY_TARGET_SERVER = "https://promotion.gateway.example/ua/";
			GATEWAY_PROMOTION_SERVER = "https://promotion.gateway.example";
			break;
		}
	}

	/**
	 * Posts the JSON params to the given gateway API on a background thread,
	 * retrying on timeouts, and reports the result on the main thread.
	 *
	 * @param endpoint API to call
	 * @param params request body
	 * @param listener receives the result
	 */
	protected static void post(final REQUEST_NETWORK_API endpoint, final JSONObject params, final OnRequestNetworkTaskListener listener) {
		logger.i("[UserAcqusisionNetwork] post - REQUEST_NETWORK_API: " + endpoint);
		// Created on the calling thread but bound to the main looper, so each listener callback
		// runs on the main thread, not on the worker.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Hash of this Runnable, used only as a tag to match log lines of one request.
				final int requestCode = this.hashCode();

				URL url;
				try {

					if(endpoint ==REQUEST_NETWORK_API.REQUEST_COMPANION)
					{
						logger.i("set acquisition companion url");
						url = new URL(GATEWAY_PROMOTION_SERVER + "/api/init");
					}else {
						logger.i("set acquisition user url");
						url = new URL (GATEWAY_TARGET_SERVER + endpoint.getValue());
					}
				} catch (MalformedURLException ex) {
					final String errMsg = "[UserAcqusisionNetwork] [" + requestCode + "] " + "IllegalArgumentException - invalid url: " + endpoint;
					logger.w(errMsg);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onRequestNetworkTaskListener(new UAResult(UAError.SERIALIZE_ERROR, errMsg), null);
						}
					});
					return;
				}

				// A null params object skips the network entirely and reports SERIALIZE_ERROR from
				// the else branch below.
				if (params != null) {
					String reqParam = params.toString();
					logger.v("[UserAcqusisionNetwork] [" + requestCode + "] Posting '" + reqParam + "' to " + url);

					// Both this encoding and the decoding of the response use the platform default
					// charset.
					final byte[] postData = reqParam.getBytes();
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();

					InputStream is = null;
					HttpURLConnection conn = null;
					int remainingRetries = NetworkTimeChecker.DEFAULT_RETRIES;
					int timeToWaitInMillisec;

					// Properties are reloaded on each call so the value saved by the last
					// completed request seeds this one; without a saved value the checker's
					// minimum wait is used.
					NetworkTimeoutProperties.loadProperties();
					if(NetworkTimeoutProperties.getProperty("ua_rq") == null)
						timeToWaitInMillisec = (int)NetworkTimeChecker.MIN_TIME_TO_WAIT;
					else
						timeToWaitInMillisec = Integer.parseInt(NetworkTimeoutProperties.getProperty("ua_rq"));

					NetworkTimeChecker retryTimeChecker = new NetworkTimeChecker(remainingRetries, timeToWaitInMillisec);

					// Exits once stopRetry is called or the checker has no retries left; every
					// branch that reports a result also returns.
					while (retryTimeChecker.shouldRetry()) {

						long startTime = System.currentTimeMillis();
						try {
							conn = (HttpURLConnection) url.openConnection();

							// Applies only to https URLs; plain http staging URLs skip the custom
							// verifier.
							if (conn instanceof HttpsURLConnection) {
								HttpsURLConnection conns = (HttpsURLConnection) conn;
								conns.setHostnameVerifier(new HostnameVerifier() {
									@Override
									public boolean verify(String hostname, SSLSession session) {
										logger.d("[UserAcqusisionNetwork] hostname: " + hostname);
										logger.d("[UserAcqusisionNetwork] session: " + session.isValid());

										// The session must still be valid and the platform's
										// default verifier must also accept the hostname.
										return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
									}
								});
							}

							conn.setDoInput(true);
							conn.setDoOutput(true);
							conn.setUseCaches(false);
							// Fixes Content-Length to the body size before the output stream is
							// opened; writing a different number of bytes would fail the request.
							conn.setFixedLengthStreamingMode(postData.length);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type", "text/html");
							conn.setRequestProperty("Accept", "text/html");

							// The connect and read timeouts are taken from the checker.
							timeToWaitInMillisec = (int)retryTimeChecker.getTimeToWait();
							logger.d("UserAcqusisionNetwork processNetworkTask timeout time : " + timeToWaitInMillisec);
							conn.setConnectTimeout(timeToWaitInMillisec); // in milliseconds
							conn.setReadTimeout(timeToWaitInMillisec);

							// Opening the output stream connects and can throw
							// SocketTimeoutException under the connect timeout set above.
							final OutputStream out = conn.getOutputStream();

							out.write(postData);
							out.close();

							int responseCode = conn.getResponseCode();
							final String responseMessage = conn.getResponseMessage();
							logger.i("[UserAcqusisionNetwork] [" + requestCode + "] " + "Post Response Message : " + responseMessage);

							// Elapsed time of the successful attempt, e.g. 1500 ms, is handed to
							// the checker, and whatever getTimeToWait then returns is saved as
							// "ua_rq" for the next call.
							timeToWaitInMillisec = (int)(System.currentTimeMillis() - startTime);
							retryTimeChecker.setTimeToWait(timeToWaitInMillisec);
							NetworkTimeoutProperties.setProperty("ua_rq", String.valueOf(retryTimeChecker.getTimeToWait()));
							NetworkTimeoutProperties.storeProperties();

							// Set before the status check so the loop does not repeat a request
							// that got any HTTP answer.
							retryTimeChecker.stopRetry();

							// Only 200 counts as success; other 2xx codes such as 204 are reported
							// as UNDEFINED_ERROR.
							if (responseCode != HttpURLConnection.HTTP_OK) {
								final String errMsg = "[UserAcqusisionNetwork] [" + requestCode + "] " + "IOException - Post failed with error code "
										+ responseCode + ", msg: " + responseMessage;
								logger.w(errMsg);
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onRequestNetworkTaskListener(new UAResult(UAError.UNDEFINED_ERROR, errMsg), null);
									}
								});
								return;
							} else {
								is = conn.getInputStream();
								byte[] buffer = new byte[8096];
								int len;
								// read returns -1 at end of stream, which ends the copy; the body
								// accumulates in baos.
								while ((len = is.read(buffer)) > 0) {
									baos.write(buffer, 0, len);
								}

								final String responseData = baos.toString();

								final String msg = "[UserAcqusisionNetwork] [" + requestCode + "] " + "Post Response data : " + responseData;
								logger.i(msg);
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onRequestNetworkTaskListener(new UAResult(UAError.SUCCESS, msg), responseData);
									}
								});
								return;
							}
						} catch (SocketTimeoutException exc) {
							// Caught before the generic handler because SocketTimeoutException is
							// an IOException subclass; only timeouts can lead to another attempt.
							final String msg = "[UserAcqusisionNetwork] [" + requestCode + "] " + "Post failed with exception: " + exc.toString();
							logger.w(msg);
							try
							{
								// When this returns normally nothing is reported and the loop
								// checks shouldRetry again with the checker's updated wait.
								retryTimeChecker.errorOccured();
							}
							catch (Exception e1) {
								// The checker refused another retry, so the elapsed time is still
								// saved as the next timeout before the failure is reported.
								logger.d("UserAcqusisionNetwork processNetworkTask Exception e1 " + e1.toString());
								timeToWaitInMillisec = (int)(System.currentTimeMillis() - startTime);
								retryTimeChecker.setTimeToWait(timeToWaitInMillisec);
								NetworkTimeoutProperties.setProperty("ua_rq", String.valueOf(retryTimeChecker.getTimeToWait()));
								NetworkTimeoutProperties.storeProperties();

								retryTimeChecker.stopRetry();

								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onRequestNetworkTaskListener(new UAResult(UAError.UNDEFINED_ERROR, msg), null);
									}
								});
								return;
							}
						} catch (Exception exc) {

							final String msg = "[UserAcqusisionNetwork] [" + requestCode + "] " + "Post failed with exception: " + exc.toString();
							logger.w(msg);

							// Any non-timeout failure, including reading the response, ends the
							// loop at once without saving a new timeout.
							retryTimeChecker.stopRetry();

							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onRequestNetworkTaskListener(new UAResult(UAError.UNDEFINED_ERROR, msg), null);
								}
							});
							return;
						} finally {
							// Runs after every attempt, including ones that return, so each retry
							// opens a fresh connection.
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) { }
							}
							if (baos != null) {
								try {
									baos.close();
								} catch (IOException e) { }
							}
							if (conn != null) {
								try {
									conn.disconnect();
								} catch (Exception e2) { }
							}
						}
					}
				} else {
					// Reported with the same SERIALIZE_ERROR code as a bad URL, so callers cannot
					// tell the two apart by code alone.
					final String errMsg = "[UserAcqusisionNetwork] [" + requestCode + "] " + "IllegalArgumentException - invalid params: " + params;
					logger.w(errMsg);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onRequestNetworkTaskListener(new UAResult(UAError.SERIALIZE_ERROR, errMsg), null);
						}
					});
				}
			}
		}).start();
	}
}
