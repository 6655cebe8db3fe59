/*
 * Records in the shared Property store the time, in epoch seconds, when promotion contents were
 * requested, either per badge target or per target and content key, and reads those times back.
 * Each write loads the store if it is not yet loaded, sets the value, and writes the store back
 * through Configuration's context. It then logs the stored NEWS and NOTICE times. Reads load the
 * store lazily in the same way and return 0 for a missing or non-numeric value.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Property;

public class PromotionBadgeManager {
	
	/**
	 * Badge kinds, each carrying its lowercase text in value.
	 */
	public enum BadgeType {
		NEW("new"),
		HOT("hot");
		
		private String value;
		
		BadgeType(String value) {
			this.value = value;
		}
		
		public String getValue() {return value;}
	}

	/**
	 * memorize contents has requested.
	 *
	 * @param target badge target whose request time is stored
	 */
	public static void memorizeContentsRequest(Promotion.PromotionBadgeTarget target) {
		// Stored in seconds, not milliseconds, so the value matches what getTimeContentsRequested
		// parses.
		long timeNow = System.currentTimeMillis() / 1000L;
		
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(Configuration.getContext());
		Property.getInstance().setValue(target.getPromotionKey(), String.valueOf(timeNow));
		
		Logger.i(Promotion.TAG, 
				"[BadgeManager::memorize..()] key : " + target.getPromotionKey() + ", value : " + String.valueOf(timeNow));
		
		Property.getInstance().writeProperties(Configuration.getContext());			
		printTimeContentsRequested();
	}
	
	public static void memorizeContentsRequest(Promotion.PromotionBadgeTarget target, String content_key) {
		long timeNow = System.currentTimeMillis() / 1000L;
		
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(Configuration.getContext());
		// This key joins the target's string form and the content key with a dot instead of using
		// getPromotionKey, so only the two-argument getter reads it back.
		Property.getInstance().setValue(target + "." + content_key, String.valueOf(timeNow));
		
		Logger.i(Promotion.TAG, 
				"[BadgeManager::memorize..()] key : " + target + "." + content_key + ", value : " + String.valueOf(timeNow));
		
		Property.getInstance().writeProperties(Configuration.getContext());			
		printTimeContentsRequested();
	}
	
	/**
	 * get when contents was requested.
	 *
	 * @param target badge target to look up
	 * @return request time in seconds since the epoch, or 0 if none is stored
	 */
	public static long getTimeContentsRequested(Promotion.PromotionBadgeTarget target) {
		long epochTime = 0;
		
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(Configuration.getContext());
		
		try {
			String storedTime = Property.getInstance().getValue(target.getPromotionKey());
			// A value that is not a number is printed, and the method returns 0, the same as for a
			// missing key.
			epochTime = (storedTime != null) ? Long.valueOf(storedTime) : 0;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return epochTime;
	}
	
	public static long getTimeContentsRequested(Promotion.PromotionBadgeTarget target, String content_key) {
		long epochTime = 0;
		
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(Configuration.getContext());
		
		try {
			String storedTime = Property.getInstance().getValue(target + "." + content_key);
			// Looks up the same target-dot-content-key form that the two-argument memorize method
			// writes.
			epochTime = (storedTime != null) ? Long.valueOf(storedTime) : 0;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return epochTime;
	}
	
	/**
	 * Each figure is the whole elapsed span in that unit, not a remainder: a request 7265 s ago
	 * prints 2 h 121 m 7265 s. A target with no stored time reads as 0, so its span equals the
	 * full current epoch time.
	 */
	private static void printTimeContentsRequested() {
		long timeNow 							= (System.currentTimeMillis() / 1000L);
		long timeContentsRequestedNews	 		= getTimeContentsRequested(Promotion.PromotionBadgeTarget.NEWS);
		long timeContentsRequestedNotice 		= getTimeContentsRequested(Promotion.PromotionBadgeTarget.NOTICE);
		
		Logger.i(Promotion.TAG, "[BadgeManager::printTimeContentsRequested()] : ");
		Logger.i(Promotion.TAG, ":: Let's check the time contents has requested. \n:: Now : " + timeNow);
		Logger.i(Promotion.TAG, 
				":: [timeContentsRequestedNews] was called at " + timeContentsRequestedNews 
				+ " and is " + (timeNow - timeContentsRequestedNews)/3600 + " h " + (timeNow - timeContentsRequestedNews)/60 
				+ " m " + (timeNow - timeContentsRequestedNews) + " s before.");
		
		Logger.i(Promotion.TAG, 
				":: [timeContentsRequestedNotice] was called at " +	timeContentsRequestedNotice 
				+ " and is " + (timeNow - timeContentsRequestedNotice)/3600 + " h " + (timeNow - timeContentsRequestedNotice)/60 
				+ " m " + (timeNow - timeContentsRequestedNotice) + " s before.");		
	}
	
	
}
