/*
 * Counts retry attempts and keeps a wait time that grows by 5000 ms per error, held between the
 * static minimum and MAX_TIME_TO_WAIT. errorOccured only decrements the count and raises the
 * stored wait without pausing, and it throws once no retries are left.
 */
package com.daldavel.module.manager;

public class NetworkTimeChecker {
    private static String TAG = "NetworkTimeChecker";

	public static final int DEFAULT_RETRIES = 3;

    public static long MIN_TIME_TO_WAIT = 5000;
    public static final long NORMAL_TIME_TO_WAIT = 10000;
    public static final long MAX_TIME_TO_WAIT = 15000;

	private long addTimeToWait = 5000;
	private long timeToWait;
	private int retryCountTotal;
	private int retryCountLeft;
	
	public NetworkTimeChecker(int _retryCount, long _timeToWait) {
		retryCountTotal = _retryCount;
		retryCountLeft = _retryCount;
		
		setTimeToWait(_timeToWait);
	}
	
	public NetworkTimeChecker() {
		this(DEFAULT_RETRIES, MIN_TIME_TO_WAIT);
	}
	
	public boolean shouldRetry() {
        return retryCountLeft > 0;
    }
	
	public void stopRetry() {
		retryCountLeft = 0;
	}
	
	/**
	 * With 3 retries and a 5000 ms start, the first error sets the wait to 10000, the second to
	 * 15000, and the third throws.
	 */
	public void errorOccured() throws Exception {
        retryCountLeft --;
        
        if(!shouldRetry()) {
        	throw new Exception("Retry Failed: Total " + retryCountTotal
                    + " attempts made at interval "
                    + getTimeToWait() + "ms");
        }
        
        waitUntilNextTry();
	}
	
	public long getTimeToWait() {
        return timeToWait;
	}
	
	/**
	 * Values snap to one of three levels: with MIN at 5000 the middle is 10000, so 3000 becomes
	 * 5000, 8000 becomes 10000 and 12000 becomes 15000.
	 */
	public void setTimeToWait(long time) {
		long midTime = MIN_TIME_TO_WAIT + addTimeToWait;

		if (time <= MIN_TIME_TO_WAIT) {
			timeToWait = MIN_TIME_TO_WAIT;
		} else if(time > midTime) {
			timeToWait = MAX_TIME_TO_WAIT;
		} else {
			timeToWait = midTime;
		}
	}
	
    private void waitUntilNextTry()
    {
    	timeToWait += addTimeToWait;
    	
    	setTimeToWait(timeToWait);
    }
    
	/**
	 * Static, so it changes the minimum and the middle level for every checker; the input is
	 * clamped to 5000..15000.
	 */
	static public void setMinTime(long time) {
		if (time <= 5000) {
			MIN_TIME_TO_WAIT = 5000;
		} else if (time >= MAX_TIME_TO_WAIT) {
			MIN_TIME_TO_WAIT = MAX_TIME_TO_WAIT;
		} else {
			MIN_TIME_TO_WAIT = time;
		}
	}
}
