/*
 * Shared settings for the adult-auth module: the log tag, a version string built from the
 * major/minor/build numbers, required permissions, the network timeout, the gateway URLs and the
 * API names sent to the gateway.
 */
package com.daldavel.module.hiveauth.adult;

import com.daldavel.module.util.VersionEx;

public interface Constants {
	String TAG = "HiveAdultAuth";

	int VERSION_MAJOR = 1;
	int VERSION_MINOR = 0;
	int VERSION_BUILD = 0;
	
	public static String STATUS = null;
	public static int REVISION = 0;
	/**
	 * Built once, when the interface is first initialised, from the constant fields above.
	 */
	public static String Version = new VersionEx(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION).toString();
	
	public final static String[] PERMISSION = {
		"android.permission.INTERNET"
	};
	
	public interface Network {
		/**
		 * Milliseconds. HiveAdultAuthNetwork.post uses it for both the connect and the read
		 * timeout.
		 */
		int TIMEOUT = 15000 ;
		public interface Gateway
		{
			String GATEWAY_LIVE_SERVER = "https://adult-auth.gateway.example/api/call";
			String GATEWAY_SANDBOX_SERVER = "https://sandbox-adult-auth.gateway.example/api/call";
			String GATEWAY_STAGING_SERVER = "http://test-adult-auth.staging.example/api/call";
			/**
			 * The starting value of HiveAdultAuthNetwork's target URL, which stays in use until
			 * setStaging is called.
			 */
			String GATEWAY_TARGET_SERVER = "http://test-adult-auth.staging.example/api/call" ;
			
			public enum REQUEST_NETWORK_API
			{				
				/**
				 * The string in parentheses is the value sent as the "api" field of each request
				 * body.
				 */
				REQUEST_ADULTAUTH_CHECK("adult_auth_check")

				;
				
				private REQUEST_NETWORK_API(String value) {
					setValue(value);
				}
				private String value;
				public String getValue() {
					return value ;
				}
				private void setValue(String value) {
					this.value = value;
				}
			} // enum
		} // interface
		
	} // interface
	
} // interface
