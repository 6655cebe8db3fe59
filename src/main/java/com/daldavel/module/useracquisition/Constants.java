/*
 * Holds fixed values for the user acquisition module: a version string built from its parts, the
 * required permission, a network timeout, the gateway base URLs and the request API names.
 */
package com.daldavel.module.useracquisition;

import com.daldavel.module.util.VersionEx;

public interface Constants
{
	public static final int 	VERSION_MAJOR	= 1;
	public static final int 	VERSION_MINOR	= 0;
	public static final int 	VERSION_BUILD	= 0;
	public static final String 	STATUS 			= null;
	public static final int 	REVISION 		= 0;	
	public static final String 	TAG 			= "UserAcquisition";
	/**
	 * Computed once, when the interface is initialized, from the five parts above.
	 */
	public static final String 	Version 		= new VersionEx(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION).toString();
	public static final String[] PERMISSION = {
		"android.permission.INTERNET"
	};
		
	interface Network
	{
		public static final int TIMEOUT	= 15000;

		interface Gateway
		{
			public static final String SUBPATH_API_INIT = "/api/init";
			/**
			 * This forward reference to GATEWAY_LIVE_SERVER is allowed because it is a
			 * compile-time constant. It resolves to the live URL, not null, and it picks the live
			 * server as the target.
			 */
			public static final String GATEWAY_TARGET_SERVER 		= Gateway.GATEWAY_LIVE_SERVER;
			public static final String GATEWAY_STAGING_SERVER 		= "http://test-promotion.example/ua/";
			public static final String GATEWAY_SANDBOX_SERVER 		= "https://sandbox-promotion.example/ua/";
			public static final String GATEWAY_LIVE_SERVER 			= "https://promotion.example/ua/";
			public static final String GATEWAY_STAGING_SERVER_PROMOTION 	= "http://test-promotion.example";
			public static final String GATEWAY_SANDBOX_SERVER_PROMOTION 	= "https://sandbox-promotion.example";
			public static final String GATEWAY_LIVE_SERVER_PROMOTION 		= "https://promotion.example";
			/**
			 * Picks the live promotion host, in the same way GATEWAY_TARGET_SERVER picks the live
			 * gateway.
			 */
			public static final String GATEWAY_PROMOTION_SERVER 	= GATEWAY_LIVE_SERVER_PROMOTION;

			/**
			 * Each constant carries a fixed API name, read with getValue. The setter is private
			 * and is called only from the constructor, so the value cannot change after the enum
			 * loads.
			 */
			public static enum REQUEST_NETWORK_API {
			    REQUEST_USER		("user"),
			    REQUEST_COMPANION	("companion");
			    
			    private REQUEST_NETWORK_API(String api) {
			        this.setValue(api);
			    }

				private String value;

				public String getValue() {
					return value;
				}

				private void setValue(String value) {
					this.value = value;
				}
			}
		}
	}
}
