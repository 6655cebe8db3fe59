/*
 * Holds the uid and vid with their session keys. The constructor rejects an inconsistent pair by
 * throwing HiveIAPException with HIVEIAP_INVALID_ARGUMENT. isValid reruns the same check and
 * returns false instead of throwing.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

public class HiveIAPUser {
	String mUid;
	String mUidSessionkey;
	String mVid;
	String mVidSessionkey;
	
	public HiveIAPUser(String uid, String uid_sessionkey, String vid, String vid_sessionkey) throws HiveIAPException {
		mUid = uid;
		mUidSessionkey = uid_sessionkey;
		mVid = vid;
		mVidSessionkey = vid_sessionkey;
		checkValid();
	}
	
	/**
	 * Each id and its session key must be both empty or both present. Uid "100" with a null key
	 * fails, while both null passes, so a user with no ids at all is valid.
	 */
	void checkValid() throws HiveIAPException {
		if (!(TextUtils.isEmpty(mUid) == TextUtils.isEmpty(mUidSessionkey))) {
			throw new HiveIAPException(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "Invalid HiveIAPUser uid argument");
		}			
		if (!(TextUtils.isEmpty(mVid) == TextUtils.isEmpty(mVidSessionkey))) {
			throw new HiveIAPException(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "Invalid HiveIAPUser vid argument");
		}
	}
	
	public String getUid() {
		return mUid;
	}
	
	public String getUidSessionkey() {
		return mUidSessionkey;
	}
	
	public String getVid() {
		return mVid;
	}
	
	public String getVidSessionkey() {
		return mVidSessionkey;
	}
	
	public boolean isValid() {
		try {
			checkValid();
			return true;
		} catch (HiveIAPException e) {
			return false;
		}
	}
	
	public String toString() {
		return "HiveIAPUser Info " +
			"(Uid : " + mUid +
			", Uid Sessionkey : " + mUidSessionkey +
			", Vid : " + mVid +
			", Vid Sessionkey : " + mVidSessionkey + ")";
	}
}
