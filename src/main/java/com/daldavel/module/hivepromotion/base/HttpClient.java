/*
 * Sends one HTTP request per call through HttpURLConnection and either returns an
 * HttpClientResponse or delivers it to a listener. Callers set the URL, method, timeouts, headers,
 * cookies and GET parameters on the instance, then call a requestHttp overload. The string and
 * JSON overloads turn the body into bytes. The hash-type overloads add hash and timestamp headers
 * and replace the body with the output of Crypto.encryptAES. All paths end in requestHttp(byte[],
 * listener), which runs requestHttpInternal on the calling thread when the listener is null and on
 * a new thread otherwise. requestHttpInternal opens the connection through openURLConnection,
 * follows up to three 301/302 redirects when enabled, reads and possibly decodes the body, and
 * reports success and each failure through callbackHttpListener.
 */
package com.daldavel.module.hivepromotion.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.daldavel.module.hivepromotion.ResultAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * An instance keeps its settings across calls. The hash-type overloads add their headers through
 * addHeader, so repeated calls on the same instance pile up more values under the same header
 * names.
 */
@SuppressWarnings({"deprecation"})
public class HttpClient {
	
	//====================================================================================================================//
	//	변수
	//====================================================================================================================//
	public static final String TAG 						= HttpClient.class.getSimpleName();
	
	private String url;	//Http 호출 대상
	private HttpMethodType httpMethodType 				= HttpMethodType.POST;	//Http Method 타입
	private int httpConnectTimeout 						= 5000;	//Http 연결시 timeout
	private int httpReadTimeout 						= 5000;	//Http Read시 timeout
	private Boolean isKeepalive 						= false;	//Http 연결시 keepalive 여부
	private Boolean isHttpRedirect 						= false;	//Http redirect 여부
	// Each name maps to a list, so one header name can be sent with several values, each added as
	// its own request property.
	private Map<String, List<String>> httpHeaders 		= new HashMap<String, List<String>>();	//Http Headers 확장
	private Map<String, String> httpCookies 			= new HashMap<String, String>();	//Http Cookies 확장
	// In the GET branch these are encoded as a query string and appended to every URL opened,
	// redirect targets included.
	private Map<String, String> httpParams 				= new HashMap<String, String>();	//Http Parameter 확장, 현재는 GET에서만 사용
	// Setting this or contentTypeHeader to HttpContentType.NONE's value, in any letter case, makes
	// openURLConnection leave that header out.
	private String acceptHeader 						= HttpContentType.TEXT_HTML.getValue();	//Http Accept
	private String contentTypeHeader 					= HttpContentType.TEXT_HTML.getValue(); //Http Content-Type
	private Boolean isLogging 							= true;	//Logging 유무
	
	//====================================================================================================================//
	//	멤버
	//====================================================================================================================//
	/**
	 * Request Body 원본, 요청 로그 출력에 사용된다.
	 */
	private byte[] httpBodySource;
	
	/*======================================================================================================================
	 * Constructor
	 ======================================================================================================================*/
	public HttpClient() {
	}
	
	public HttpClient(String url) {
		this.url = url;
	}
	
	public HttpClient(String url, HttpMethodType httpMethodType) {
		this.url = url;
		this.httpMethodType = httpMethodType;
	}
	
	/*======================================================================================================================
	 * Method
	 ======================================================================================================================*/
	public void addHeader(String name, String value) {
		// This appends rather than replaces: two calls with name "Hash" and values h1 then h2
		// leave [h1, h2], and both are sent.
		List<String> values = httpHeaders.get(name);
		if(values == null) {
			values = new ArrayList<String>();
		}
		values.add(value);
		httpHeaders.put(name, values);
	}
	
	// Removes every value stored under the name at once.
	public void removeHeader(String name) {
		httpHeaders.remove(name);
	}
	
	// A second call with the same name overwrites the earlier value, because cookies are a plain
	// map.
	public void addCookie(String name, String value) {
		httpCookies.put(name, value);
	}
	
	public void removeCookie(String name) {
		httpCookies.remove(name);
	}
	
	public void addParam(String name, String value) {
		httpParams.put(name, value);
	}
	
	public void removeParam(String name) {
		httpParams.remove(name);
	}
	
	public Boolean getIsKeepalive() {
		return isKeepalive;
	}
	
	public void setIsKeepalive(Boolean isKeepalive) {
		this.isKeepalive = isKeepalive;
	}
	
	public Boolean getIsHttpRedirect() {
		return isHttpRedirect;
	}

	public void setIsHttpRedirect(Boolean isHttpRedirect) {
		this.isHttpRedirect = isHttpRedirect;
	}

	public int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}

	public void setHttpConnectTimeout(int httpConnectTimeout) {
		this.httpConnectTimeout = httpConnectTimeout;
	}

	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public void setHttpReadTimeout(int httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;
	}

	public String getAcceptHeader() {
		return acceptHeader;
	}

	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}

	public String getContentTypeHeader() {
		return contentTypeHeader;
	}

	public void setContentTypeHeader(String contentTypeHeader) {
		this.contentTypeHeader = contentTypeHeader;
	}

	public Boolean isLogging() {
		return isLogging;
	}
	
	public void setIsLogging(Boolean isLogging) {
		this.isLogging = isLogging;
	}
	
	/*======================================================================================================================
	 * Http Operation 
	 ======================================================================================================================*/
	public HttpClientResponse requestHttp(String httpBody, HttpRequestListener httpRequestListener) {
		// String.getBytes uses the platform default charset. These bytes are stored first so the
		// request log shows them.
		httpBodySource = httpBody.getBytes();
		return requestHttp(httpBodySource, httpRequestListener);
	}
	
	public HttpClientResponse requestHttp(String httpBody, Crypto.CryptoHashType cryptoHashType, HttpRequestListener httpRequestListener) {
		httpBodySource = httpBody.getBytes();
		return requestHttp(httpBodySource, cryptoHashType, httpRequestListener);
	}
	
	// The original bytes stay in httpBodySource for the request log, while the bytes returned by
	// Crypto.encryptAES are what gets sent.
	public HttpClientResponse requestHttp(byte[] httpBody, Crypto.CryptoHashType cryptoHashType, HttpRequestListener httpRequestListener) {	
		httpBodySource = httpBody;
		// Seconds since the epoch, made by integer division, so 12345678 ms becomes "12345". The
		// same string goes into a header and into Crypto.encryptAES.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		// MD5 uses the REQ-AUTHKEY/REQ-TIMESTAMP header names, and any other hash type uses
		// Hash/Timestamp. The response reader checks these same names to choose a decoding.
		if(cryptoHashType == Crypto.CryptoHashType.MD5) {
			String hash = Crypto.createHash(cryptoHashType, httpBody);
	    	addHeader("REQ-AUTHKEY", hash);
	    	addHeader("REQ-TIMESTAMP", timestamp);
		} else {
			String hash = Crypto.createHash(cryptoHashType, httpBody);
	    	addHeader("Hash", hash);
	    	addHeader("Timestamp", timestamp);
		}
		byte[] httpBodyCipher = Crypto.encryptAES(cryptoHashType, timestamp, httpBody, Base64.CRLF);
		return requestHttp(httpBodyCipher, httpRequestListener);
	}
	
	public HttpClientResponse requestHttp(JSONObject httpBody, HttpRequestListener httpRequestListener) {
		httpBodySource = httpBody.toString().getBytes();
		return requestHttp(httpBodySource, httpRequestListener);
	}
	
	public HttpClientResponse requestHttp(JSONObject httpBody, Crypto.CryptoHashType cryptoHashType, HttpRequestListener httpRequestListener) {
		httpBodySource = httpBody.toString().getBytes();
		return requestHttp(httpBodySource, cryptoHashType, httpRequestListener);
	}
	
    // Does the whole blocking exchange: it logs the request, runs the redirect loop, reads the
    // body and builds the result. It runs on the caller's thread or on the thread started by
    // requestHttp. Its return value is only used when there is no listener.
    private HttpClientResponse requestHttpInternal(byte[] httpBody, final HttpRequestListener httpRequestListener) {
    	
    	// Scalar settings are copied so this request uses the values current at entry. The three
    	// maps are the same objects, so changes made to them while a background request runs are
    	// still visible to it.
    	final String fUrlPath 								= this.url;	//전달받은 url 대상 
    	final HttpMethodType fHttpMethodType 				= httpMethodType;	//전달받은 Http Method 타입
    	final int fHttpConnectTimeout 						= httpConnectTimeout;	//전달받은 연결시 timeout
    	final int fHttpReadTimeout 							= httpReadTimeout;	//전달받은 Read시 timeout
    	final Boolean fIsKeepalive 							= isKeepalive;	//전달받은 keepalive 타입
    	final Boolean fIsHttpRedirect 						= isHttpRedirect;	//전달받은 redirect 여부
    	final Map<String, List<String>> fHttpHeaders 		= httpHeaders;	//전달받은 Http Headers 확장
    	final Map<String, String> fHttpCookies 				= httpCookies;	//전달받은 Http Cookies 확장
    	final Map<String, String> fHttpParams 				= httpParams;	//전달받은 Http Parameter 확장, 현재는 GET에서만 사용
    	final String fAcceptHeader 							= acceptHeader;	//전달받은 Accept
    	final String fContentTypeHeader 					= contentTypeHeader;	//전달받은 Content-Type
    	final Boolean isLogging 							= this.isLogging;
    	
    	// An overload that already stored pre-transform bytes keeps them, so the log shows the
    	// plain body rather than the bytes actually sent.
    	if(httpBodySource == null) {
    		//원본 Body가 없는 경우에만 파라미터로 전달된 데이터를 사용
    		httpBodySource = httpBody;
    	}
    	//요청 로그에는 원본 Body를 사용한다.
    	final byte[] fHttpBodySource 						= httpBodySource;
    	
    	HttpClientResponse httpClientResponse 				= null;
		HttpURLConnection httpURLConnection 				= null;
    	
		// The instance hash is the same for every request made through this instance; it ties
		// request and response log lines together.
		final int requestId = this.hashCode();
		
		if(isLogging) {
			Logger.httpRequestLog(requestId, fHttpMethodType.getValue(), fUrlPath, fHttpHeaders, fHttpBodySource);
		}
		
		long startTime = 0;
		try {
			URL url = null;
	        String urlPath = fUrlPath;
	        InputStream is = null;
	        ByteArrayOutputStream baos = null;
	        startTime = System.nanoTime();
	        
	        // Starts as the configured cookie map. A redirect swaps it for an empty map, so the
	        // original cookies are only sent to the first URL.
	        Map<String, String> httpCookies = fHttpCookies;
	        
			Boolean isFoundRedirect = false; //  Found redirect flag
	    	String redirectCookie = null; //  Redirected cookie
	    	int redirectCount = 0;
	    	// Each pass opens one connection. Trace with redirects on: the first 302 makes
	    	// redirectCount 1 and the loop repeats. On the third redirect the count reaches 3 and
	    	// the loop ends, so that 3xx response is what gets read below.
	    	do {
				try {
					//  GET - parameter append
					if(httpMethodType == HttpMethodType.GET) {
						if(fHttpParams.size() > 0) {
							String urlPathParam = urlPath + "?" + buildHttpUrlParam(fHttpParams);
							url = new URL(urlPathParam);
						} else {
							 url = new URL(urlPath);
						}
					} else {
						 url = new URL(urlPath);
					}
					
		            //  Open connection
		            httpClientResponse = new HttpClientResponse();
		            // urlPath is passed only for failure logging. A fresh HttpClientResponse
		            // starts as INVALID_PARAM and is overwritten by openURLConnection if opening
		            // fails.
		            httpURLConnection = openURLConnection(requestId, urlPath, url, httpMethodType, fHttpConnectTimeout, fHttpReadTimeout, fIsKeepalive, fHttpHeaders, httpCookies, fAcceptHeader, fContentTypeHeader, httpClientResponse, httpRequestListener);

		            // A null means openURLConnection has already reported the failure through
		            // callbackHttpListener and filled httpClientResponse, so it is returned as is.
		            if(httpURLConnection == null) {
		            	return httpClientResponse;
		            }
		            
		            // Carries the Set-Cookie value of the previous redirect response as this
		            // request's Cookie header. No configured cookies compete with it, because
		            // httpCookies was emptied.
		            if(redirectCookie != null) {
		            	httpURLConnection.setRequestProperty("Cookie", redirectCookie);
		            }
		            
		            //  Follow redirect per setting
		            httpURLConnection.setInstanceFollowRedirects(fIsHttpRedirect);
		            
		            //  Write data
					if(httpMethodType == HttpMethodType.GET) {
			            //  Connect
						httpURLConnection.setDoInput(true);
			            // GET sends no body, so output is turned off and connect is called
			            // directly.
			            httpURLConnection.setDoOutput(false);
			            httpURLConnection.connect();
					} else {
			            //  Connect
			            httpURLConnection.setDoInput(true);
			            httpURLConnection.setDoOutput(true);
			            // The fixed length has to be set before connect, and it must equal the
			            // number of bytes written below. A redirected request re-sends the same
			            // body with the same method.
			            httpURLConnection.setFixedLengthStreamingMode(httpBody.length);
			            httpURLConnection.connect();
			            
			            OutputStream os = null;
			            os = httpURLConnection.getOutputStream();
			            os.write(httpBody);
			            os.flush();
			            os.close();
					}
		            
		            //  Check redirect
		            isFoundRedirect = false;
		            // getResponseCode completes the exchange and reads the status line; errors
		            // here fall to the catch below as NETWORK.
		            int responseCode = httpURLConnection.getResponseCode();
		            // When HttpURLConnection follows a redirect itself, no 301/302 reaches this
		            // check. A 301/302 that does reach it with redirects enabled is followed by
		            // hand.
		            if (fIsHttpRedirect && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM)) {
		            	isFoundRedirect = true;
		            	redirectCount++;
		            	
		            	// Location becomes the next URL. If the header is absent, building the URL
		            	// on the next pass throws and the request ends as NETWORK.
		            	urlPath = httpURLConnection.getHeaderField("Location");
		            	httpCookies = new HashMap<String, String>();
		            	redirectCookie = httpURLConnection.getHeaderField("Set-Cookie");
		            }
				} catch(Exception e) {
					// Any failure while opening, writing or reading the status ends the request
					// here. The outer finally still disconnects.
					httpClientResponse = callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, e.getMessage()), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
		            return httpClientResponse;
				}
			} while(isFoundRedirect && redirectCount < 3);
			
			try {
	            //  Set response contents stream
	            baos = new ByteArrayOutputStream();
	            // A null or "identity" Content-Encoding reads the raw stream, gzip and deflate are
	            // unwrapped, and any other value is reported as NOT_SUPPORTED.
	            String encoding = httpURLConnection.getContentEncoding();
	            if (encoding == null || "identity".equalsIgnoreCase(encoding)) {
					is = httpURLConnection.getInputStream(); 
	            } else if ("gzip".equalsIgnoreCase(encoding)) { 
					is = new GZIPInputStream(httpURLConnection.getInputStream()); 
	            } else if ("deflate".equalsIgnoreCase(encoding)) { 
	                is = new InflaterInputStream(httpURLConnection.getInputStream(), new Inflater(false)); 
	            } else{
					//  Not support content stream encoding
	                httpClientResponse = callbackHttpListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, "not supported content-encoding (" + encoding + ")"), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
		            return httpClientResponse;
	            }

	            // Copies the body in chunks of up to 8096 bytes until read returns -1 at end of
	            // stream.
	            byte[] buffer = new byte[8096];
	            int readLen = 0;
				while((readLen = is.read(buffer)) > 0) {
					baos.write(buffer, 0, readLen);
		        }
				
				// ByteArrayOutputStream.toString decodes the bytes with the platform default
				// charset.
				String responseContent = baos.toString();
				// A REQ-TIMESTAMP response header selects the MD5-type Crypto.decryptAES. Failing
				// that, a Timestamp header selects the SHA1-type one. With neither header, the
				// text is returned unchanged.
				String resTimestamp = httpURLConnection.getHeaderField("REQ-TIMESTAMP");
				String resHash = httpURLConnection.getHeaderField("REQ-AUTHKEY");
				if(resTimestamp != null) {
					responseContent = Crypto.decryptAES(Crypto.CryptoHashType.MD5, resTimestamp, responseContent);
					if(resHash != null) {
						//TODO. 해쉬 검증....
						Crypto.createHash(Crypto.CryptoHashType.MD5, responseContent.getBytes());
					}
				} else {
					resTimestamp = httpURLConnection.getHeaderField("Timestamp");
					if(resTimestamp != null) {
						responseContent = Crypto.decryptAES(Crypto.CryptoHashType.SHA1, resTimestamp, responseContent);
						if(resHash != null) {
							//TODO. 해쉬 검증....
							Crypto.createHash(Crypto.CryptoHashType.SHA1, responseContent.getBytes());
						}
					}
				}
				
				// Covers everything from before the first connection to the end of reading,
				// redirects included: 1,500,000,000 ns divided by 1,000,000 gives 1500 ms.
				long endTime = System.nanoTime();
				long latencyMs = (endTime - startTime) / 1000000L;  
				// A fresh ResultAPI() marks the success outcome. Only latencyMs is filled in here.
				ResultAPI resultApi = new ResultAPI();
				resultApi.latencyMs = latencyMs;
		        
				httpClientResponse = callbackHttpListener(resultApi, requestId, fUrlPath, httpURLConnection, responseContent, httpRequestListener);
	        } catch (Exception e) {
		        // Stream, decompression or decryption errors are reported as NETWORK, with the
		        // exception message attached.
		        httpClientResponse = callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, e.getMessage()), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
	        } finally {
	        	// Each close has its own try, so a failure closing baos still lets the input
	        	// stream close.
	        	try {
		        	if(baos != null) {
		        		baos.close();
		        	}
	        	} catch (Exception e) {}
	        	try {
					if(is != null) {
						is.close();
					}
				} catch(Exception e) {}
	        }
		} catch (Exception e) {
			// Catches failures thrown outside the two inner try blocks and reports them as
			// NETWORK.
			httpClientResponse = callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, e.getMessage()), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
			return httpClientResponse;
		} finally {
			try {
				// Runs after every return in the try, including the early ones, so the connection
				// is released on each path.
				if(httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			} catch(Exception e) {}
		}
    	return httpClientResponse;
    }
    
	// With a null listener this blocks and returns the response. With a listener it starts a new
	// thread, returns null at once, and the result arrives through the listener on the main
	// looper.
	public HttpClientResponse requestHttp(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
		HttpClientResponse httpClientResponse = null;
		
		if(httpRequestListener == null) {
			//블럭킹 호출
			httpClientResponse = requestHttpInternal(httpBody, httpRequestListener);
		} else {
			//비동기 호출
			Thread httpClientThread = new Thread(new Runnable() {
				public void run() {				
					// The value returned here is dropped; in this path callbackHttpListener posts
					// the result and returns null.
					requestHttpInternal(httpBody, httpRequestListener);
				}
			});
			httpClientThread.start();
		}
		
		return httpClientResponse;
	}

    // Opens the connection and applies method, timeouts, caching, Connection, custom headers,
    // cookies, Accept, Content-Type and User-Agent. It does not connect. On an exception it
    // reports through callbackHttpListener, copies that result into httpClientResponse,
    // disconnects and returns null.
    private HttpURLConnection openURLConnection(int requestId, String urlPath, URL url, HttpMethodType httpMethodType, int httpConnectTimeout, int httpReadTimeout, Boolean isKeepalive, Map<String, List<String>> httpHeaders, Map<String, String> httpCookies, String acceptHeader, String contentTypeHeader, HttpClientResponse httpClientResponse, final HttpRequestListener httpRequestListener) {
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();  
            
            // set up some things on the connection
            if(httpURLConnection instanceof HttpsURLConnection){
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection)httpURLConnection;

                // The verifier passes each host check to the default HttpsURLConnection verifier.
                HostnameVerifier hv = new HostnameVerifier() {
                    public boolean verify(String host, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                    }
                };
                
                httpsURLConnection.setHostnameVerifier(hv);
            }
            
            String httpRequestMethod = httpMethodType.getValue();
            httpURLConnection.setRequestMethod(httpRequestMethod);
            
            httpURLConnection.setConnectTimeout(httpConnectTimeout);
            httpURLConnection.setReadTimeout(httpReadTimeout);

            // Caches are turned off, so each call goes to the server.
            httpURLConnection.setUseCaches(false);
            
            // Sends "Keep-Alive" when isKeepalive is true and "close" otherwise. A null Boolean
            // would throw when unboxed and end up in the catch.
            if(isKeepalive) {
                httpURLConnection.setRequestProperty( "Connection", "Keep-Alive");
            } else {
                httpURLConnection.setRequestProperty( "Connection", "close");
            }
            
          //  Http Header Field
            for(Map.Entry<String, List<String>> httpHeader : httpHeaders.entrySet()) {
            	// addRequestProperty adds every value in the list instead of replacing, so [h1,
            	// h2] under one name produces two header values.
            	String key = httpHeader.getKey();
            	List<String> values = httpHeader.getValue();
            	for(String value : values) {
            		httpURLConnection.addRequestProperty(key, value);
            	}
            }
            
          //  Http Cookie
            List<String> cookieList = new ArrayList<String>();
            for(Map.Entry<String, String> cookie : httpCookies.entrySet()) {
                String key = cookie.getKey();
                String value = cookie.getValue();
                // A null cookie value becomes an empty string, giving "name=".
                if(value == null) {
                	value = new String();
                }
                cookieList.add(key + "=" + value);
            }
            
            // {a:"1", b:"2"} joins to "a=1; b=2; " with a trailing separator, in HashMap order. An
            // empty map gives "" and no Cookie header.
            StringBuilder sb = new StringBuilder();
            for(String cookie : cookieList) {
            	sb.append(cookie.concat("; "));
            }
            String cookieData = sb.toString();
            if (cookieData != null && cookieData.length() > 0) {
                // Cookie 정보
                httpURLConnection.setRequestProperty("Cookie", cookieData);
            }
            
            // Compared case-insensitively with "none", so "NONE" also suppresses the header.
            if(!HttpContentType.NONE.getValue().equalsIgnoreCase(acceptHeader)) {
            	httpURLConnection.setRequestProperty("Accept", acceptHeader);
            }
            if(!HttpContentType.NONE.getValue().equalsIgnoreCase(contentTypeHeader)) {
            	httpURLConnection.setRequestProperty("Content-Type", contentTypeHeader);
            }
            // The User-Agent is the JVM http.agent property followed by a fixed suffix.
            httpURLConnection.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent") + " HiveSDK_v2");
        } catch (Exception e) {
	        HttpClientResponse httpClientResponseTemp = callbackHttpListener(new ResultAPI(ResultAPI.NETWORK, e.getMessage()), requestId, urlPath, httpURLConnection, null, httpRequestListener);
	        // The temporary response is null when a listener exists, because the listener path
	        // posts and returns null; in that case only the listener sees the failure.
	        if(httpClientResponse != null && httpClientResponseTemp != null) {
	        	httpClientResponse.resultApi = httpClientResponseTemp.resultApi;
	        	httpClientResponse.code = httpClientResponseTemp.code;
	        	httpClientResponse.message = httpClientResponseTemp.message;
	        	httpClientResponse.headerFields = httpClientResponseTemp.headerFields;
	        	httpClientResponse.content = httpClientResponseTemp.content;
	        }
	        try {
	        	if(httpURLConnection != null) {
	        		httpURLConnection.disconnect();
	        	}
			} catch(Exception e2) {}
	        return null;
		}
		return httpURLConnection;
    }
    
	// Joins parameters as key=value pairs separated by "&", in HashMap order. A null or empty map
	// gives "", and the caller then opens the plain URL.
	public static String buildHttpUrlParam(Map<String, String> params) {
		if(params == null || params.size() == 0) {
			return "";
		}
		
		boolean first = true;

		StringBuilder result = new StringBuilder();
		for (String k : params.keySet()) {
			Object value = params.get(k);

			// In a Map<String, String> only a null value fails this check, so {a:"x", b:null}
			// yields just "a=x".
			if(!(value instanceof String)) {
			    continue;
			}

			if (first)
				first = false;
			else
				result.append("&");

			// The one-argument URLEncoder.encode uses the platform default charset and form
			// encoding, so "1 2" becomes "1+2".
			result.append(URLEncoder.encode(k) + "="
			        + URLEncoder.encode(params.get(k)));
		}
		return result.toString();
    }
    
    // Builds the final result from the connection's status, message and headers plus the body
    // text. With a listener it posts the work to the main looper and returns null; without one it
    // returns the response, with resultApi set to the given result.
    private HttpClientResponse callbackHttpListener(final ResultAPI result, final int requestId, final String urlPath, final HttpURLConnection httpURLConnection, final String responseContent, final HttpRequestListener httpRequestListener) {
    	HttpClientResponse httpClientResponse = null;
    	if(httpRequestListener != null) {
        	// The listener always runs on the main looper, whatever thread made the request.
        	Handler handler = new Handler(Looper.getMainLooper());
        	handler.post(new Runnable() {
				public void run() {				
					// A null connection means opening failed, so the response carries code 0 and
					// no fields.
					if(httpURLConnection == null) {
						//Response 가 없을 경우 처리
						if(isLogging) {
        					Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");	
        				}
						httpRequestListener.onHttpRequest(result, new HttpClientResponse(0, null, null, null));
					} else {
						try {
			        		// Reading status, message and headers can throw IOException. That
			        		// replaces the given result with a NETWORK "response message parsing
			        		// error".
			        		int responseCode = httpURLConnection.getResponseCode();
			        		String responseMessage = httpURLConnection.getResponseMessage();
	        				Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
	        				if(isLogging) {
	        					Logger.httpResponseSuccessLog(requestId, httpMethodType.getValue(), urlPath, responseContent);	
	        				}
			        		httpRequestListener.onHttpRequest(result, new HttpClientResponse(responseCode, responseMessage, headerFields, responseContent));
						} catch (IOException e) {
							if(isLogging) {
	        					Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");	
	        				}
	        				httpRequestListener.onHttpRequest(new ResultAPI(ResultAPI.NETWORK, "response message parsing error\n" + e.getMessage()), new HttpClientResponse(0, null, null, null));
						}
					}
				}
    		});
    	} else {
    		// The blocking path mirrors the posted one, but sets resultApi on the returned object
    		// instead of passing it as a separate argument.
    		if(httpURLConnection == null) {
    			//Response 가 없을 경우 처리
				if(isLogging) {
					Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");	
				}
        		httpClientResponse = new HttpClientResponse(0, null, null, null);
        		httpClientResponse.resultApi = result;
    		} else {
    			try {
	        		int responseCode = httpURLConnection.getResponseCode();
	        		String responseMessage = httpURLConnection.getResponseMessage();
	        		Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
	        		if(isLogging) {
	        			Logger.httpResponseSuccessLog(requestId, httpMethodType.getValue(), urlPath, responseContent);	
	        		}
	        		httpClientResponse = new HttpClientResponse(responseCode, responseMessage, headerFields, responseContent);
	        		httpClientResponse.resultApi = result;
		        } catch (Exception e) {
		        	if(isLogging) {
	        			Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");	
	        		}
	        		// Any exception while reading status or headers gives code 0 and a NETWORK
	        		// result with the parsing-error message.
	        		httpClientResponse = new HttpClientResponse(0, null, null, null);
	        		httpClientResponse.resultApi = new ResultAPI(ResultAPI.NETWORK, "response message parsing error\n" + e.getMessage());
				}
    		}
    	}
    	return httpClientResponse;
    }
    
    /*======================================================================================================================
	 * 인터페이스 - HttpRequestListener 
	 ======================================================================================================================*/
	public static interface HttpRequestListener {
		/**
		 * Receives the outcome and the response. It is invoked on the main thread, and on failure
		 * the response has code 0 with null message, headers and content.
		 */
		public abstract void onHttpRequest(ResultAPI result, HttpClientResponse httpClientResponse);
	}
	
	/*======================================================================================================================
	 * 내부 클래스
	 ======================================================================================================================*/
	/**
	 * Http Method 타입을 정의한다.
	 */
	public static enum HttpMethodType {
		/**
		 * The string value is passed unchanged to setRequestMethod and written to the logs.
		 */
		GET("GET"),
		POST("POST"),
		PUT("PUT"),
		DELETE("DELETE");
		
		private String value;
		HttpMethodType(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}

	// Values used for the Accept and Content-Type headers. NONE acts as the marker meaning "send
	// no header".
	public static enum HttpContentType {
		TEXT_HTML("text/html"),
		TEXT_PLAIN("text/plain"),
		URL_ENCODING("application/x-www-form-urlencoded"),
		JSON("application/json"),
		GZIP("gzip"), 
		ALL("*/*"),
		NONE("none");
		
		private String value;
		HttpContentType(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
		
	}
	
	/**
	 * Http 호출 결과 클래스
	 */
	public static class HttpClientResponse {
    	/**
    	 * Filled by one of the constructors. The four-argument constructor leaves resultApi null,
    	 * and callers set it afterwards.
    	 */
    	public ResultAPI resultApi;
		public int code;
        public String message;
        public Map<String, List<String>> headerFields;
        public String content;
        
	    /**
	     * Placeholder state: INVALID_PARAM with code 0, which stays only until openURLConnection
	     * or callbackHttpListener overwrites it.
	     */
	    protected HttpClientResponse() {
	    	resultApi = new ResultAPI(ResultAPI.INVALID_PARAM, "INVALID_PARAM");
	    	code = 0;
		}
        
        protected HttpClientResponse(int code, String message, Map<String,List<String>> headerFields, String content) {
            this.code = code;
            this.message = message;
            this.headerFields = headerFields;
            this.content = content;
        }
       
		@Override
        public String toString() {
			// Null headers print as an empty string. Otherwise each header name and its value list
			// go on an indented line inside braces.
			String headerFieldsToString = "";
			if(headerFields != null) {
				StringBuffer headerFieldsToStringBuffer = new StringBuffer("{ \n");
				Set<String> keySet = headerFields.keySet();
				for(String key : keySet) {
					headerFieldsToStringBuffer.append("        " + key + " = " + headerFields.get(key) + "\n");
				}
				headerFieldsToStringBuffer.append("    }");
				headerFieldsToString = headerFieldsToStringBuffer.toString();
			}
        	
        	StringBuffer buffer = new StringBuffer("HttpClientResponse { \n")
	        	.append("    code = " + code).append("\n")
	        	.append("    message = " + message).append("\n")
	        	.append("    headerFields = " + headerFieldsToString).append("\n")
	        	.append("    content = " + content).append("\n")
	        	.append("}\n");
            return buffer.toString();
        }
	}
}
