/*
 * A checked exception carrying a HiveIAPResult. Every constructor ends in the first one, which
 * uses getResultMsg() as the exception message and keeps the result for getHiveIAPResult().
 */
package com.daldavel.module.hiveiap;

public class HiveIAPException extends Exception {
    HiveIAPResult mResult;
    
    public HiveIAPException(HiveIAPResult result, Exception cause) {
        super(result.getResultMsg(), cause);
        mResult = result;
    }
    
    public HiveIAPException(HiveIAPResult result) {
        this(result, null);
    }
    
    public HiveIAPException(int response, String message) {
        this(new HiveIAPResult(response, message));
    }
    
    public HiveIAPException(int response, Exception e) {
        // The cause's toString() becomes the result message.
        this(new HiveIAPResult(response, e.toString()), e);
    }
    
    public HiveIAPException(int response, String message, Exception e) {
        this(new HiveIAPResult(response, message), e);
    }
    
    public HiveIAPResult getHiveIAPResult() {
        return mResult;
    }
}
