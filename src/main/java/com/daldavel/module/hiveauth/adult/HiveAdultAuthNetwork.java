/*
 * Sends adult-auth requests to the gateway. setStaging picks the gateway URL that later requests
 * use. requestNetworkTask starts a background thread. On that thread, basePostBody adds app,
 * device and optional user fields to the caller's JSON, and post sends it as an HTTP POST and
 * returns the response text. The "result", "result_msg" and "auth_url" fields are read from the
 * reply, and any failure is turned into result "F" with a message. The outcome is handed to the
 * listener on the main thread.
 */
package com.daldavel.module.hiveauth.adult;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

class HiveAdultAuthNetwork {
	static final Logger logger = LoggerGroup.createLogger(Constants.TAG);	
	//server role
	protected static String GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_TARGET_SERVER ;
    /**
     * Staging and sandbox map to their own URLs, and every other state maps to the live URL. The
     * chosen URL is held in a static field read by each later request thread.
     */
    protected static void setStaging( ModuleManager.SERVER_STATE server )
    {
		switch( server )
		{
		case STAGING_SERVER:
			GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_STAGING_SERVER;
			break;
		case SANDBOX_SERVER:
			GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_SANDBOX_SERVER;
			break;
		default:
			GATEWAY_TARGET_SERVER = Constants.Network.Gateway.GATEWAY_LIVE_SERVER;
			break;
		}
    }
    
    /**
     * Async request task; the listener is called on the main thread.
     */
	protected static void requestNetworkTask(final Context context,  final Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, final HiveIAPUser user, final JSONObject jsonObj, final OnRequestNetworkTaskListener listener) {
		logger.i(new StringBuilder("[HiveAdultAuth]").append(" requestNetworkTask: ").append(requestCmd).append(", subdata: ").append(jsonObj).toString());
		
		final Handler handler = new Handler(Looper.getMainLooper());
		
		Thread thread = new Thread(new Runnable() {public void run() {
			// The hash code of this Runnable serves only as a per-request number that ties the log
			// lines and error messages of one request together.
			final int requestCode = hashCode();

			String result = null;
			String resultMsg = null;
			String authUrl = null;

			try {
				JSONObject jsonParams = basePostBody(context, requestCmd, user, jsonObj);
				String response = post(requestCode, GATEWAY_TARGET_SERVER, jsonParams);

				JSONObject resultJSONObject = new JSONObject(response);
				// optString returns an empty string for a missing key, so a reply without
				// "auth_url" gives "" rather than null.
				result = resultJSONObject.optString("result");
				resultMsg = resultJSONObject.optString("result_msg");
				authUrl = resultJSONObject.optString("auth_url");
			} catch (JSONException ex) {
				logger.w(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post JSONException: ").append(ex.toString()).toString());
				// On any failure the result is "F", resultMsg holds the logged text, and authUrl
				// stays null.
				result = "F";
				resultMsg = new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post JSONException: ").append(ex.toString()).toString();
			} catch (IllegalArgumentException ex) {
				logger.w(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post IllegalArgumentException: ").append(ex.toString()).toString());
				result = "F";
				resultMsg = new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post IllegalArgumentException: ").append(ex.toString()).toString();
			} catch (IOException ex) {
				logger.w(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post IOException: ").append(ex.toString()).toString());
				result = "F";
				resultMsg = new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post IOException: ").append(ex.toString()).toString();
			} catch (Exception ex) {
				logger.w(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post Exception: ").append(ex.toString()).toString());
				result = "F";
				resultMsg = new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] post Exception: ").append(ex.toString()).toString();
			}
			final String finalResult = result;
			final String finalResultMsg = resultMsg;
			final String finalAuthUrl = authUrl;
			
			// The Handler is bound to the main looper, so the listener runs on the UI thread. A
			// null listener means the outcome is simply dropped.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null) {
						listener.onRequestNetworkTaskListener(requestCmd, finalResult, finalResultMsg, finalAuthUrl);
					}
				} // run
			});	// Handler.post
		}});
		
		thread.start();
	}

	/**
	 * Null and empty strings are both sent as JSON null instead of "".
	 */
	private static Object checkNull(String value) {
		return TextUtils.isEmpty(value) ? JSONObject.NULL : value;
	}

	/**
	 * When jsonObj is given, it is filled in place and returned, so the caller's object gains
	 * these keys. Any existing keys with the same names are overwritten.
	 */
	static JSONObject basePostBody(Context context, final Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, final HiveIAPUser user, final JSONObject jsonObj)
			throws JSONException {
		logger.i("[HiveAdultAuth]" + " basePostBody");
		
		//attach parameter
		JSONObject jsonObjBody = null;
        if (jsonObj != null)
        { 
        	jsonObjBody = jsonObj;
        }
        else
        {
        	jsonObjBody = new JSONObject();
        }

        jsonObjBody.put("api", requestCmd.getValue());
        jsonObjBody.put("appid", checkNull( ModuleData.getInstance(context).getAppID() ) );
        jsonObjBody.put("appversion", checkNull( ModuleData.getInstance(context).getAppVersion() ) );
        jsonObjBody.put("did", checkNull( ModuleData.getInstance(context).getDID() ) );
        jsonObjBody.put("country", checkNull( ModuleData.getInstance(context).getCountry() ) );
        jsonObjBody.put("language", checkNull( ModuleData.getInstance(context).getLanguage() ) );
        jsonObjBody.put("game_language",  checkNull(HiveAdultAuthorization.gameLanguage) );
        jsonObjBody.put("mcc",  checkNull( ModuleData.getInstance(context).getMobileCountryCode() ) );
        jsonObjBody.put("mnc",  checkNull( ModuleData.getInstance(context).getMobileNetworkCode() ) );
        
        // Without a user, the vid, uid and session-key fields are left out entirely rather than
        // sent as null.
        if ( user != null ){
        	jsonObjBody.put("vid",  checkNull( user.getVid() ) );
        	jsonObjBody.put("uid",  checkNull( user.getUid() ) );
        	jsonObjBody.put("vid_sessionkey",  checkNull( user.getVidSessionkey() ) );
        	jsonObjBody.put("uid_sessionkey",  checkNull( user.getUidSessionkey() ) );
        }

        return jsonObjBody;
	}

	/**
	 * A malformed URL or null params raise IllegalArgumentException before the try block. Every
	 * failure inside the try, including the non-200 IOException, is rethrown as a plain Exception
	 * that carries the original message.
	 */
	static String post(final int requestCode, String url, JSONObject params) throws IOException, IllegalArgumentException, Exception {
        URL _url = null;
        try {
            _url = new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] invalid url: ").append(url).toString());
        }
        
        if (params == null) {
            throw new IllegalArgumentException(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] invalid params: ").append(params).toString());
        }
        
        String body = params.toString();
        // the body carries session keys, so only its size is logged
        logger.v(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] Posting ").append(body.length()).append(" chars to ").append(_url).toString());
        // The fixed streaming length below is set from this byte count, not from body.length().
        // Characters that encode to several bytes would otherwise make the declared length too
        // short.
        final byte[] bytes = body.getBytes();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) _url.openConnection();
            
            if(conn instanceof HttpsURLConnection) {
            	HttpsURLConnection conns = (HttpsURLConnection) conn;
            	conns.setHostnameVerifier(new HostnameVerifier() {
            		@Override
            		public boolean verify(String hostname, SSLSession session) {
            			logger.d(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] hostname: ").append(hostname).toString());
            			logger.d(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] session: ").append(session.isValid()).toString());
            			// A host is accepted only when the session is still valid and the
            			// platform's default hostname verifier also accepts it.
            			return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            		}
            	});
            }

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/html");
            conn.setRequestProperty("Accept", "text/html");
            
            conn.setConnectTimeout(Constants.Network.TIMEOUT);
            conn.setReadTimeout(Constants.Network.TIMEOUT);
            
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // getResponseCode sends the request and waits for the status line, within the read
            // timeout.
            int status = conn.getResponseCode();
            
            String message = conn.getResponseMessage();
            logger.i(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] Post Response Message : ").append(message).toString());
            
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] Post failed with error code ").append(status).toString());
            } else {

                is = conn.getInputStream();
                final byte[] bufData = new byte[8096];		
				
				int readLen = 0 ;
				// read returns -1 at end of stream, which ends the loop. Each pass copies up to
				// 8096 bytes.
				while( (readLen = is.read(bufData))  > 0  ){
					baos.write(bufData, 0, readLen);
				}// while
            }
            
            // The collected bytes are decoded with the platform default charset.
            final String response = baos.toString();

    		logger.i(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] Post Response data : ").append(response).toString());
            return response;
            
        } catch (Exception ex) {
        	throw new Exception(new StringBuilder("[HiveAdultAuth]").append(" [").append(requestCode).append("] Post failed with exception: ").append(ex.toString()).toString());
        } finally {
            // Each close is attempted separately and its own errors are ignored, so one failed
            // close does not skip the rest or hide the exception already thrown.
            if (is != null) {
                try {
                	is.close();
                } catch (IOException ignored) { }
            }
            
            if (baos != null) {
                try {
                	baos.close();
                } catch (IOException ignored) { }
            }

            if (conn != null) {
                try {
                	conn.disconnect();
                } catch (Exception ignored) { }
            }
        }
        
    }
	
	/**
	 * Receives the request's API value, the result ("F" on local failure), the message, and the
	 * auth URL.
	 */
	protected interface OnRequestNetworkTaskListener {
		void onRequestNetworkTaskListener( final Constants.Network.Gateway.REQUEST_NETWORK_API requestCode, final String result, final String resultMsg, final String authUrl );
	}
}
