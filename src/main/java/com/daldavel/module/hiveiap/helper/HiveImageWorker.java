/*
 * Downloads image bytes on a background thread for requests drained from the shared
 * HiveImageLoader queue, answering from the loader's cache when an entry exists. work() starts at
 * most one draining thread per worker, guarded by isIdle. That thread reads each request's URL
 * from the cache or fetches it with getByteFromUrl, writes fetched bytes back to the cache, and
 * posts success or failure to the request's listener on the request's Handler.
 */
package com.daldavel.module.hiveiap.helper;

import android.content.Context;
import android.os.Handler;

import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HiveImageWorker {
   
    private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * True while no draining thread runs; work() sets it false under this worker's lock, and the
	 * thread sets it back to true under the loader's lock once the queue is empty.
	 */
	boolean isIdle = true;
	Context context;
	/**
	 * Cached once at construction and used only to tag log lines, so output from different workers
	 * can be told apart.
	 */
	int hashCode;
	
	protected HiveImageWorker(Context context) {
		this.context = context;
		this.hashCode = hashCode();
	}
	
	public synchronized void work() {
		logger.v("[HiveIAPImageWorker]("+hashCode+") work!");
		
		// Extra calls while a thread runs return at once; the running thread keeps polling until
		// the queue is empty, so it still picks up new entries.
		if(isIdle==false) {
			logger.d("[HiveIAPImageWorker]("+hashCode+") is working");	
			return;
		}
		
		final HiveImageLoader loader = HiveImageLoader.getInstance(context);
		isIdle = false;
		logger.d("[HiveIAPImageWorker]("+hashCode+") worker state: working");	
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops while peek sees an entry, but poll can still return null if another
				// consumer took it first, hence the null check below. The empty check and the
				// idle flag share the loader's lock, which loadImage holds while it queues a
				// request and calls work(), so a request queued meanwhile starts a new thread.
				while(true) {
					synchronized (loader) {
						if (loader.peekTaskQueue() == null) {
							isIdle = true;
							break;
						}
					}
					final HiveImageRequestData requestData = loader.pollTaskQueue();
					
					logger.d("[HiveIAPImageLoader]("+hashCode+") pollTaskQueue");
					if(requestData!=null) {
						// On a cache hit the listener gets the stored bytes and no network request
						// is made.
						final byte[] data = loader.readCache(requestData.getUrl());
						if(data!=null) {
							logger.d("[HiveIAPImageWorker]("+hashCode+") cache data exist: "+requestData.getUrl());	

							Handler clientHandler = requestData.getHandler();
							// Callbacks go through the request's own Handler, so the listener runs
							// on that Handler's thread and not on this worker thread.
							clientHandler.post(new Runnable() {
								@Override
								public void run() {
									logger.v("[HiveIAPImageWorker]("+hashCode+") onLoadingComplete: "+requestData.getUrl());					
									requestData.getListener().onLoadingComplete(requestData.getUrl(), data);
								}
							});
						}
						else {					
							// After the try block, exactly one of these is non-null: the
							// downloaded bytes, or the text of the exception that stopped the
							// download.
							byte[] newData = null; 
							String sendFailReason = null;
							
							try {
								newData = getByteFromUrl(requestData.getUrl());
							} catch(IllegalArgumentException e) {
								sendFailReason = e.toString();
							} catch (IOException e) {
								sendFailReason = e.toString();
							} catch (Exception e) {
								sendFailReason = e.toString();
							}
							
							final byte[] sendData = newData;
							final String failReason = sendFailReason;

							if(sendData!=null) {
								// Only successful downloads are cached, so a URL that failed is
								// fetched again when it is requested later.
								loader.writeCache(requestData.getUrl(), sendData);

								Handler clientHandler = requestData.getHandler();
								clientHandler.post(new Runnable() {
									@Override
									public void run() {
										logger.v("[HiveIAPImageWorker]("+hashCode+") onLoadingComplete: "+requestData.getUrl());					
										requestData.getListener().onLoadingComplete(requestData.getUrl(), sendData);
									}
								});
							}
							else {						
								Handler clientHandler = requestData.getHandler();
								clientHandler.post(new Runnable() {
									@Override
									public void run() {
										logger.w("[HiveIAPImageWorker]("+hashCode+") onLoadingFailed: "+failReason+", url: "+requestData.getUrl());					
										requestData.getListener().onLoadingFailed(requestData.getUrl(), failReason);
									}
								});
							}
							
						}
					}
				}
				
				logger.d("[HiveIAPImageWorker]("+hashCode+") worker state: idle");	
			}
		}).start();

	}
	
	/**
	 * A URL with bad syntax becomes an IllegalArgumentException; any failure while connecting or
	 * reading is rethrown as a plain Exception carrying the original exception's text, so callers
	 * receive it as a generic Exception.
	 */
	private byte[] getByteFromUrl(String endpoint) throws IOException, IllegalArgumentException, Exception {        
		URL url;
		
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			logger.w("[HiveIAPImageWorker]("+hashCode+") invalid url: "+endpoint);
			throw new IllegalArgumentException("[HiveIAPImageWorker]("+hashCode+") invalid url: "+endpoint);
		}
		
		logger.v("[HiveIAPImageLoader] request to " + url);

		// The body is read in chunks of this size and gathered in baos, so the image length need
		// not be known in advance.
		final byte[] buffer = new byte[8096];
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
			
	        // For HTTPS, the verifier only logs the host and session validity and then returns the
	        // platform default verifier's answer, so the hostname check itself is unchanged.
	        if (conn instanceof HttpsURLConnection) {
	        	HttpsURLConnection conns = (HttpsURLConnection)conn;
	        	conns.setHostnameVerifier(new HostnameVerifier() {
	                @Override
	                public boolean verify(String hostname, SSLSession session) {
	                	logger.d("[HiveIAPImageWorker]("+hashCode+") hostname: "+hostname);	
	                	logger.d("[HiveIAPImageWorker]("+hashCode+") session: "+session.isValid());	
	                	
	                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	                }
	            });
	        }
	        
			// Both timeouts must be set before getResponseMessage, which opens the connection and
			// sends the request.
			conn.setConnectTimeout(Constants.Network.TIMEOUT);
			conn.setReadTimeout(Constants.Network.TIMEOUT);
			
			String strResponseMessage = conn.getResponseMessage();
			logger.i("[HiveIAPImageWorker]("+hashCode+") Response Message : "+strResponseMessage);
			
			is = conn.getInputStream();                    

			int readLen = 0;
			while (true) {
				readLen = is.read(buffer);
				// The loop ends when read returns -1 at end of stream; with this non-empty buffer,
				// read blocks until data arrives rather than returning 0.
				if (readLen > 0) {
					baos.write(buffer, 0, readLen);
				} else {
					break;
				}
			}

			byte[] response = baos.toByteArray();           			
			logger.i("[HiveIAPImageWorker]("+hashCode+") Response data success");

			return response;
		} catch (Exception e) {
			logger.w("[HiveIAPImageWorker]("+hashCode+") getByteFromUrl failed with exception: "+e.toString());
			throw new Exception("[HiveIAPImageWorker]("+hashCode+") getByteFromUrl failed with exception: "+e.toString());
		} finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
			if(baos!=null) {
				try {
					baos.close();
				} catch (IOException e) {}
			}				
			if(conn!=null) {
				try {
					conn.disconnect();
				} catch (Exception e) {}
			}
		}
	}
}
