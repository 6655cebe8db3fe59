/*
 * Parses one URI string into a JSON description and records how parsing went. The constructor
 * splits the URI into its parts and then builds the JSON. A failure replaces the OK result with a
 * specific error, and scheme or host failures also leave the JSON null, so callers check getUEPR
 * before using getJSON.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;
import android.net.Uri;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class UserEngagementEvent {

	private Activity activity;
	private Uri uri;
	private String scheme;
	private String host;
	private String path;
	private String query;
	private Set<String> queryParameterNames;
	private JSONObject jsonObject;
	private UserEngagementProcessResult uepr;
	
	public UserEngagementEvent(Activity act, String arg) {
		activity = null;
		uri = null;
		scheme = null;
		host = null;
		path = null;
		query = null;
		queryParameterNames = null;
		jsonObject = null;
		uepr = UserEngagementProcessResult.UserEngagementProcessResultOK;
		
		activity = act;
		
		// Exceptions escaping these calls, such as getQueryParameterNames on an opaque URI, become
		// InvalidParameter.
		try {
			uri = Uri.parse(arg);
			scheme = uri.getScheme();
			host = uri.getHost();
			path = uri.getPath();
			query = uri.getQuery();
			queryParameterNames = uri.getQueryParameterNames();
			jsonObject = generateJSON();
		} catch (Exception e) {
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidParameter;
		}
	}
	
	public UserEngagementProcessResult getUEPR() {
		return uepr;
	}
	
	public JSONObject getJSON() {
		return jsonObject;
	}
	
	/**
	 * Accepts push, interwork or the app's own package name; a URI without a scheme makes equals
	 * throw, which generateJSON records as InvalidJsonFormat.
	 */
	private Boolean validateScheme() {
		return (scheme.equals("push")) ? true : (scheme.equals("interwork")) ? true : (scheme.equals(activity.getPackageName())) ? true : false;
	}
	
	private Boolean validateHost() {
		return (host.equals("hive")) ? true : (host.equals("game")) ? true : false;
	}
	
	private JSONObject generateJSON() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			if (!validateScheme()) {
				uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidScheme;
				jsonObject = null;
			}
			else {
				jsonObject.put("scheme", scheme);
				
				if (!validateHost()) {
					uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidHost;
					jsonObject = null;
				}
				else {
					jsonObject.put("host", host);
					jsonObject.put("path", path);
					jsonObject.put("query", generateJSONQuery());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat;
			jsonObject = null;
		}
		
		return jsonObject;
	}
	
	/**
	 * Each name maps to its first value from getQueryParameter; with no parameters the query is
	 * JSONObject.NULL rather than an empty object.
	 */
	private Object generateJSONQuery() {
		JSONObject object = new JSONObject();
		
		Object value = object;
		
		try {
			Iterator<String> itr = queryParameterNames.iterator();
			
			while(itr.hasNext()) {
				String name = itr.next();
				object.put(name, uri.getQueryParameter(name));
			}
			
			if (object.length() == 0)
				value = JSONObject.NULL;
		} catch (Exception e) {
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat;
			value = JSONObject.NULL;
		}
		
		return value;
	}
	
	public void print() {
		try {
			System.out.println("User Engagement Event :: scheme : " + scheme + " host : " +  host + " path : " +  path + " query : " +  query);
			System.out.println("User Engagement Event :: " + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
