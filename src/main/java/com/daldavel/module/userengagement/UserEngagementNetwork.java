/*
 * Sends a POST body to the coupon endpoint and returns the response text, retrying under a
 * NetworkTimeChecker. The connect timeout starts from the stored ue_rq property, or the checker's
 * minimum when none is stored. After a successful exchange the checker's updated wait is saved
 * back, so the next call starts from it. The instance holds no state; each call makes its own
 * connection and checker.
 */
package com.daldavel.module.userengagement;

import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UserEngagementNetwork {
	private static UserEngagementNetwork instance;
	
	static {
		instance = new UserEngagementNetwork();
	}
	
	private UserEngagementNetwork() {
		
	}
	
	public static UserEngagementNetwork getInstance() {
		return instance;
	}
	
	public Object processNetwork(String postData, UserEngagementNetworkType networkType, UserEngagementNetwork.UserEngagementServerType serverType) {
		URL url = null;
		String responseStr = null;
		
		try {
			// The server type is kept on the shared enum constant, so it is set just before the
			// URL is read.
			networkType.setServerType(serverType);
			url = new URL(networkType.getServerURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection urlConnection = null;
		NetworkTimeoutProperties.loadProperties();
		int time = 0;
		if (NetworkTimeoutProperties.getProperty("ue_rq") == null) time = (int)NetworkTimeChecker.MIN_TIME_TO_WAIT;
		else time = Integer.parseInt(NetworkTimeoutProperties.getProperty("ue_rq"));
		NetworkTimeChecker retryTimeChecker = new NetworkTimeChecker(NetworkTimeChecker.DEFAULT_RETRIES, time);
		long delta_time = 0;

		while (retryTimeChecker.shouldRetry()) {
			// Each pass records its start time so the elapsed milliseconds can be fed to the
			// checker.
			long startTime = System.currentTimeMillis();
			try {
				urlConnection = (HttpURLConnection) url.openConnection();

	            urlConnection.setRequestMethod("POST");
	            urlConnection.setDoInput(true);
	            urlConnection.setDoOutput(true);
	            urlConnection.setConnectTimeout((int)retryTimeChecker.getTimeToWait());
	            OutputStream outputstream = urlConnection.getOutputStream();
	            outputstream.write(postData.getBytes());
	            outputstream.close();
	            // An error status makes getInputStream throw an IOException, which the generic
	            // catch turns into a null result with no retry.
	            urlConnection.getResponseCode();
	            urlConnection.getResponseMessage();

	            InputStream inputstream = urlConnection.getInputStream();
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            byte buf[]  = new byte[8096];
	            int len = 0;
	            while ((len = inputstream.read(buf)) > 0)
	            {
	            	baos.write(buf, 0, len);
	            }

	            // Decoded with the platform default charset, the same charset used to encode the
	            // request body.
	            responseStr = baos.toString();
				delta_time = System.currentTimeMillis() - startTime;
				retryTimeChecker.setTimeToWait(delta_time);
                NetworkTimeoutProperties.setProperty("ue_rq", String.valueOf(retryTimeChecker.getTimeToWait()));
                NetworkTimeoutProperties.storeProperties();
                retryTimeChecker.stopRetry();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				try {
					retryTimeChecker.errorOccured();
				}catch(Exception e1){
					System.out.println("UserEngagementNetwork processNetwork Exception e1 " +e1.toString());
					delta_time = System.currentTimeMillis() - startTime;
					retryTimeChecker.setTimeToWait(delta_time);
			        NetworkTimeoutProperties.setProperty("ue_rq", String.valueOf(retryTimeChecker.getTimeToWait()));
			        NetworkTimeoutProperties.storeProperties();
			        retryTimeChecker.stopRetry();
			        responseStr = null;
				}
			} catch (Exception e) {
				retryTimeChecker.stopRetry();
				e.printStackTrace();
				responseStr = null;
			} finally {
				// Runs on every pass, so each retry opens a fresh connection.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return responseStr;
	}

	public enum UserEngagementServerType {
		Live, Staging, Sandbox
	}
}
