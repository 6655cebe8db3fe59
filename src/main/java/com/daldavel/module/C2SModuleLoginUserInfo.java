/*
 * Keeps one shared set of login values, a uid and a vid, each with its session key. getInstance
 * lazily creates the single instance on first use. setLoginUserInfo overwrites all four values
 * together, and clear sets them back to null.
 */
package com.daldavel.module;

public class C2SModuleLoginUserInfo {
	private static C2SModuleLoginUserInfo _instance  = null;
	public static C2SModuleLoginUserInfo getInstance() {
		if (_instance == null) {
			_instance = new C2SModuleLoginUserInfo();
		}
		
		return _instance;
	}
	
	private String uid;
	private String uidSessionKey;
	private String vid;
	private String vidSessionKey;

	public void setLoginUserInfo(String _uid, String _uidSessionKey, String _vid, String _vidSessionKey) {
		uid = _uid;
		uidSessionKey = _uidSessionKey;
		vid = _vid;
		vidSessionKey = _vidSessionKey;
	}
	
	public String getUid() { return uid; }
	public String getUidSessionKey() { return uidSessionKey; }
	public String getVid() { return vid; }
	public String getVidSessionKey() { return vidSessionKey; }
	
	public void clear() {
		uid = null;
		uidSessionKey = null;
		vid = null;
		vidSessionKey = null;
	}
}
