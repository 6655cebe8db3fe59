/*
 * Holds the module's shared constants: its log tag, a version string built from numeric parts, the
 * permissions it needs, the network timeout, the gateway request commands with their server
 * addresses, and the activity action names. Nested interfaces group them by area; the two enums
 * each map a constant to the string sent or matched elsewhere.
 */
package com.daldavel.module.hiveiap;

import com.daldavel.module.util.VersionEx;

public interface Constants {
	
	static final String TAG = "HiveIAP";
	
	static final int VERSION_MAJOR = 1;
    static final int VERSION_MINOR = 3;
	static final String STATUS = null;

	static final int VERSION_BUILD = 2;
	static final int REVISION = 0;

	/**
	 * Built once from major 1, minor 3, build 2, a null status and revision 0; the exact text
	 * format comes from VersionEx.
	 */
	static final String Version = new VersionEx(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION).toString();

	static final String []PERMISSION = {
		"android.permission.INTERNET",
	};
	
	static interface Network {
		
		/**
		 * In milliseconds: 15 * 1000 = 15000.
		 */
		static final int TIMEOUT = 15 * 1000; // 15secs
		
		static interface Gateway {
			
	    	/**
	    	 * Each command carries the name sent to the gateway, read back through getValue; for
	    	 * example REQUEST_SHOP_BADGE yields "shop_badge".
	    	 */
	    	enum REQUEST_NETWORK_API {
	    		
	    		REQUEST_MARKET("market"),
	    		REQUEST_SHOP("shop"),
	    		REQUEST_SHOP_BADGE("shop_badge"),
	    		REQUEST_PURCHASE("purchase"),
	    		REQUEST_PURCHASE_CHECK("purchase_check");
	    		
	    		private String value; 
	    		
	    		REQUEST_NETWORK_API(String value) { setValue(value); }
	  
	    		public String getValue() { return value; }
	    		private void setValue(String value) { this.value = value; }
	    	}
	    	
			/**
			 * One gateway address per server environment: live, target, staging and sandbox.
			 */
			final static String GATEWAY_LIVE_SERVER		= "https://iap.example/api/call";
			final static String GATEWAY_TARGET_SERVER	= "https://iap.example/api/call";
			final static String GATEWAY_STAGING_SERVER	= "http://test-iap.example/api/call";
			final static String GATEWAY_SANDBOX_SERVER	= "https://sandbox-iap.example/api/call";
		}
	};
	
	static interface Action {
		
		/**
		 * Intent action strings, each the module package name followed by an upper-case action
		 * name.
		 */
		enum ACTIVITY_ACTION_NAME {
			
			PAYMENT_ACTION("com.daldavel.module.hiveiap.PAYMENT"),
			PLAYSTORE_ACTION("com.daldavel.module.hiveiap.PLAYSTORE"),
			LEBISTORE_ACTION("com.daldavel.module.hiveiap.LEBISTORE"),
			ONESTORE_PRODUCTINFO_ACTION("com.daldavel.module.hiveiap.ONESTORE_PRODUCTINFO"),
			ONESTORE_PURCHASE_ACTION("com.daldavel.module.hiveiap.ONESTORE_PURCHASE");
			
			private String value; 
	  
			ACTIVITY_ACTION_NAME(String value) { setValue(value); }

			public String getValue() { return value; }
			private void setValue(String value) { this.value = value; }
		}
	}
	
}
