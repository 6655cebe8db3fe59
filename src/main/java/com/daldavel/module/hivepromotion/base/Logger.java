/*
 * Formats log text, optionally writes it to Android logcat, and forwards it to one registered
 * listener on the main thread. Each level method first checks Configuration.getUseLog(), turns the
 * tag into "HIVEPromotion" or "HIVEPromotion_<tag>", and replaces a null message with "(null)".
 * The listener copy is prefixed with a level label such as "[D] ". The level methods v, d, i, w
 * and e also append the caller's class, method and line, found by walking the stack, while log and
 * trace skip logcat and reach only the listener. The api and http helpers build multi-line blocks
 * and send them out through Log.i, trace or i.
 */
package com.daldavel.module.hivepromotion.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.daldavel.module.hivepromotion.Configuration;

/**
 * Android용 로깅 모듈 
 */
public class Logger
{
	/**
	 * Every emitted tag starts with this base tag; because it is public and non-final, callers can
	 * change it at runtime.
	 */
	public static String TAG = "HIVEPromotion";
	
	/**
	 * 로거 콜백을 받기 위한 리스너
	 * 
	 *
	 */
	public static interface LoggerListener
	{
		/**
		 * 로거 콜백
		 * 
		 * @param tag 로그 태그
		 * @param msg 로그
		 */
		void onLogger( final String tag, final String msg );
	}
	
	/**
	 * There is a single listener slot: setting a new listener replaces the previous one, and
	 * setting null stops delivery.
	 */
	private static LoggerListener loggerListener = null;
	
	/**
	 * 리스너를 설정한다
	 * 
	 * @param listener
	 */
	public static void setLoggerListener( final LoggerListener listener )
	{
		loggerListener = listener;
	}
	
	private static Boolean isRemoteDetailLogging = false;
	
	//------------------------------------------------------------------------------------------------
	// L/TRACE
	//------------------------------------------------------------------------------------------------
	private static void traceLog( String strType, String strTag, String strText )
	{
		// This is the shared path for log and trace: the message is labelled "[L] " or "[T] " and
		// sent only to the listener, never to logcat.
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = strTag;
			do{
				// For example, tag "Net" becomes "HIVEPromotion_Net", while a null or empty tag
				// becomes "HIVEPromotion".
				if( strLogTag == null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG + "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strText;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			String strLabel = "[" + strType + "] ";
			
			strLogText = strLabel + strLogText;
			
			// 리스너로만 전달한다
			callbackLoggerListener( strLogTag, strLogText );
		}
		while( false );
	}
	
	public static void log( String strMessage )						{ traceLog( "L", "", strMessage ); }
	public static void log( String strTag, String strMessage )		{ traceLog( "L", strTag, strMessage ); }
	public static void trace( String strMessage )					{ traceLog( "T", "", strMessage ); }
	public static void trace( String strTag, String strMessage )	{ traceLog( "T", strTag, strMessage ); }
	
	public static void v( String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			// The single-argument variants start with an empty tag, so this block always yields
			// TAG alone.
			String strLogTag = "";
			do{
				if( strLogTag == null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG + "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			// The caller location is appended after the null substitution, so it is added even
			// when the message was null.
			strLogText += getCallSourceInfo();
			
			// This repeats the guard at the top of the method, so the logcat write happens
			// whenever execution reaches this point.
			if( Configuration.getUseLog() ) Log.v( strLogTag, strLogText );
			// The listener receives the same text as logcat under the same prefixed tag, plus the
			// "[V] " level label.
			callbackLoggerListener( strLogTag, "[V] " + strLogText );
		}
		while( false );
	}
	
	public static void v( String strTag, String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = strTag;
			do{
				if( strLogTag == null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG + "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.v( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[V] " + strLogText );
		}
		while( false );
	}
	
	public static void d( String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = "";
			do{
				if( strLogTag == null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG + "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.d( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[D] " + strLogText );
		}
		while( false );
	}
	
	public static void d( String strTag, String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = strTag;
			do{
				if( strLogTag == null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG + "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.d( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[D] " + strLogText );
		}
		while( false );
	}
	
	public static void i( String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = "";
			do{
				if( strLogTag== null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG+ "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.i( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[I] " + strLogText );
		}
		while( false );
	}
	
	public static void i( String strTag, String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = strTag;
			do{
				if( strLogTag== null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG+ "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.i( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[I] " + strLogText );
		}
		while( false );
	}
	
	public static void w( String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = "";
			do{
				if( strLogTag== null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG+ "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.w( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[W] " + strLogText );
		}
		while( false );
	}
	
	public static void w( String strTag, String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = strTag;
			do{
				if( strLogTag== null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG+ "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.w( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[W] " + strLogText );
		}
		while( false );
	}
	
	public static void e( String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = "";
			do{
				if( strLogTag== null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG+ "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.e( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[E] " + strLogText );
		}
		while( false );
	}
	
	public static void e( String strTag, String strMessage )
	{
		do{
			if( Configuration.getUseLog() == false ) break;
			
			String strLogTag = strTag;
			do{
				if( strLogTag== null || strLogTag.length() <= 0 ){
					strLogTag = TAG;
					break;
				}
				strLogTag = TAG+ "_" + strLogTag;
			}
			while( false );
			
			String strLogText = strMessage;
			do{
				if( strLogText == null ){
					strLogText = "(null)";
					break;
				}
			}
			while( false );
			
			strLogText += getCallSourceInfo();
			
			if( Configuration.getUseLog() ) Log.e( strLogTag, strLogText );
			callbackLoggerListener( strLogTag, "[E] " + strLogText );
		}
		while( false );
	}
	
	//------------------------------------------------------------------------------------------------
	
	private static void callbackLoggerListener( final String tag, final String msg )
	{
		// Each call posts to the main looper, so the listener runs on the UI thread, in posting
		// order, and after the logging method has returned. loggerListener is read when the task
		// runs, so a listener set afterwards still receives messages that were posted before it
		// was set.
		Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( new Runnable() {
			@Override
			public void run() {
				if( loggerListener != null ) loggerListener.onLogger( tag, msg );
			}
		} );
	}
	
	//------------------------------------------------------------------------------------------------
	
	public static String apiCalledLog( String logTag, String strParams )
	{		
		// Depth 2 skips getCallMethodName (frame 0) and apiCalledLog (frame 1), so it names the
		// API method that called this helper, for example "Foo.bar()". The name is returned so the
		// caller can later pass it to apiCallbackLog.
		String methodName = getCallMethodName( 2 );
		
		String strLog = String.format( "\n[API_CALL] ===  %s ===\n%s\n\n",
			methodName,
			strParams
		);
		
		// This block goes to logcat under the raw logTag, without the TAG prefix, and separately
		// to the listener via trace, where it gets the prefixed tag and the "[T] " label.
		if( Configuration.getUseLog() ) Log.i( logTag, strLog );
		Logger.trace( logTag, strLog );
		
		return methodName;
	}
	
	public static String apiReturnLog( String logTag, String strResult )
	{
		String methodName = getCallMethodName( 2 );
		
		String strLog = String.format( "\n[API_RET] === %s ===\n%s\n\n",
			methodName,
			strResult
		);
		
		if( Configuration.getUseLog() ) Log.i( logTag, strLog );
		Logger.trace( logTag, strLog );
		
		return methodName;
	}
	
	/**
	 * The method name is passed in rather than read from the stack, so the value returned earlier
	 * by apiCalledLog or apiReturnLog can be reused here.
	 */
	public static void apiCallbackLog( String logTag, String methodName, String strResult )
	{
		String strLog = String.format( "\n[API_CB] === %s ===\n%s\n\n",
			methodName,
			strResult
		);
		
		if( Configuration.getUseLog() ) Log.i( logTag, strLog );
		Logger.trace( logTag, strLog );
	}
	
	public static String getCallMethodName( int depth )
	{
		final Throwable t = new Throwable().fillInStackTrace();
		final StackTraceElement[] stackTrace = t.getStackTrace();
		
		do{
			// Frame 0 is this method, and depth counts frames up from it; a stack shorter than
			// depth+1 gives "unknown.unknown()".
			if (stackTrace.length < depth+1 ) {
				return "unknown.unknown()";
			}
		}
		while( false );
		
		String className = stackTrace[depth].getClassName();
		// The package is stripped, so "a.b.Foo" yields "Foo".
		className = className.substring(className.lastIndexOf('.')+1);
		
		String methodName = stackTrace[depth].getMethodName();
		
		return className + "." + methodName + "()";
	}
	
	public static String getCallSourceInfo()
	{
		final Throwable t = new Throwable().fillInStackTrace();
		final StackTraceElement[] stackTrace = t.getStackTrace();
		
		do{
			if( stackTrace.length < 3 ) {
				return " [unknown]";
			}
		}
		while( false );
		
		// Index 2 is fixed: frame 0 is this method, frame 1 is the Logger level method (v, d, i, w
		// or e), and frame 2 is the code that called it. The result looks like " [Foo.bar() : 42]"
		// followed by "\rat " and the full frame text.
		String className = stackTrace[2].getClassName();
		className = className.substring( className.lastIndexOf('.') + 1 );
		
		StringBuilder builder = new StringBuilder();
		builder.append( " [" )
		.append( className )
		.append( "." )
		.append( stackTrace[2].getMethodName() )
		.append( "() : " )
		.append( stackTrace[2].getLineNumber() )
		.append( "]" );
		
		// 호출 위치의 스택 프레임을 덧붙인다
		builder.append( "\rat " ).append( stackTrace[2].toString() ).append( "\n" );
		
		return builder.toString();
	}
	
	public static void httpRequestLog( int requestID, String httpMethod, String strURL, Object httpHeaders, Object params)
	{
		String strLog = String.format( "\n=== Http Request ===\n" +
				"[HTTP_%d] [%s]\n" +
				"%s\n" +
				"=== Http Headers ===\n" +
				"%s\n" +
				"=== Http Params ===\n" +
				"%s\n\n",
			requestID,
			httpMethod,
			strURL,
			httpHeaders,
			params
		);
		
		// String.format of a byte[] prints the array's type and hash instead of its content, so
		// byte bodies are formatted again with the bytes decoded using the platform default
		// charset.
		if( params instanceof byte[] )
		{
			strLog = String.format( "\n=== Http Request ===\n" +
					"[HTTP_%d] [%s]\n" +
					"%s\n" +
					"=== Http Headers ===\n" +
					"%s\n" +
					"=== Http Params ===\n" +
					"%s\n\n",
				requestID,
				httpMethod,
				strURL,
				httpHeaders,
				new String( (byte[])params )
			);
		}
		
		// The tag is HttpClient.TAG plus "_" and the request id (id 7 gives HttpClient.TAG +
		// "_7"), and i then adds the "HIVEPromotion_" prefix. Because i reads the caller at a
		// fixed depth, the reported source is this helper rather than the HTTP code.
		Logger.i( HttpClient.TAG + "_" + Integer.valueOf( requestID ),strLog);
	}
	
	public static void httpResponseSuccessLog( int requestID, String httpMethod, String strURL, String strResult )
	{
		String strLog = String.format( "\n=== Http Response Success ===\n" +
				"[HTTP_%d] [%s]\n" +
				"%s\n" +
				"%s\n\n",
			requestID,
			httpMethod,
			strURL,
			strResult
		);
		Logger.i( HttpClient.TAG + "_" + Integer.valueOf( requestID ),strLog);
	}
	
	public static void httpResponseFailLog( int requestID, String httpMethod, String strURL, String strResult )
	{
		String strLog = String.format( "\n=== Http Response Fail ===\n" +
				"[HTTP_%d] [%s]\n" +
				"%s\n" +
				"%s\n\n",
			requestID,
			httpMethod,
			strURL,
			strResult
		);
		
		Logger.i( HttpClient.TAG + "_" + Integer.valueOf( requestID ),strLog);
	}
}
