/*
 * Holds the outcome of one operation as a numeric error code, a message and a latency in
 * milliseconds. Success or failure is judged only by the sign of the code. The object can be
 * turned into a JSON object with the three fields, or into a readable string that names the code.
 * New instances start as SUCCESS with zero latency.
 */
package com.daldavel.module.hivepromotion;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultAPI {

	/** Error code number list */
    public static final int SUCCESS = 0;
    
    public static final int INVALID_PARAM = -1;
    public static final int NOT_SUPPORTED = -2;
    public static final int IN_PROGRESS = -3;
    public static final int TIMEOUT = -4;
    public static final int NETWORK = -5;
    public static final int CANCELED = -6;
    public static final int NEED_INITIALIZE = -7;
    
    public static final int RESPONSE_FAIL = -8;
    public static final int INVALID_SESSION = -9;
    public static final int NEED_RESTORE = -10;
    /**
     * This is the only positive code apart from SUCCESS, so isSuccess reports it as a success.
     */
    public static final int RESTORE_NOT_OWNED = 10;
    
    public static final int UNKNOWN = -99;

    /**
     * errorCode. if 0: success, if errorCode < 0 : fail code.
     */
    public int errorCode = SUCCESS;
    /**
     * message.
     */
    public String errorMessage = "SUCCESS";
    /**
     * connection latency time.
     */
    public long latencyMs = 0;

    public ResultAPI() { }
    
    /**
     * Latency stays 0 here unless the public field is set afterwards.
     */
    public ResultAPI(int anErrorCode, String aMessage) {
    	errorCode = anErrorCode;
        errorMessage = aMessage;
    }

    /**
     * check success.
     * @return true if code >= 0, or false.
     */
    public Boolean isSuccess() {
        // Any non-negative code passes: 0 and 10 return true, and -8 returns false.
        return (errorCode >= 0) ? true : false;
    }

    /**
     * check fail.
     * @return true if code < 0, or false.
     */
    public Boolean isFailure() {
        return !isSuccess();
    }
    
    public JSONObject toJson() {
    	JSONObject resJsonParam = new JSONObject();

        // If a put fails, the stack trace is printed and the partly filled object is still
        // returned.
        try {
			resJsonParam.put("errorCode", errorCode);
			resJsonParam.put("errorMessage", errorMessage);
			resJsonParam.put("latencyMs", latencyMs);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return resJsonParam;
    }

    @Override
    public String toString() {
    	String errorCodeMsg;
        switch(errorCode){
	    case SUCCESS:
		errorCodeMsg = "SUCCESS";
		break;
	    case INVALID_PARAM:	
		errorCodeMsg = "INVALID_PARAM";
		break;
	    case NOT_SUPPORTED:	
		errorCodeMsg = "NOT_SUPPORTED";
		break;
	    case IN_PROGRESS:
		errorCodeMsg = "IN_PROGRESS";
		break;
	    case TIMEOUT:
		errorCodeMsg = "TIMEOUT";
		break;
	    case NETWORK:
		errorCodeMsg = "NETWORK";
		break;
	    case CANCELED:
		errorCodeMsg = "CANCELED";
		break;
	    case NEED_INITIALIZE:
		errorCodeMsg = "NEED_INITIALIZE";
		break;
	    case RESPONSE_FAIL:
		errorCodeMsg = "RESPONSE_FAIL";
		break;
	    case INVALID_SESSION:
		errorCodeMsg = "INVALID_SESSION";
		break;
	    case NEED_RESTORE:
		errorCodeMsg = "NEED_RESTORE";
		break;
	    case RESTORE_NOT_OWNED:
		errorCodeMsg = "RESTORE_NOT_OWNED";
		break;
	    case UNKNOWN:
	    // Codes that are not listed, such as 5, are labelled UNKNOWN, the same as -99.
	    default:
		errorCodeMsg = "UNKNOWN";
		break;
	    }        	

        // Latency is left out of the string when it is zero. For example, code -4 with message "x"
        // gives "ResultAPI { code = TIMEOUT, msg = x }" followed by a newline.
        return latencyMs == 0 ? "ResultAPI { code = " + errorCodeMsg + ", msg = " + errorMessage + " }\n" : "ResultAPI { code = " + errorCodeMsg + ", msg = " + errorMessage + ", latency = " + latencyMs + " }\n";
    }
}
