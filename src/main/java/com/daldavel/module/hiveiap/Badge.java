/*
 * Parses one badge JSON string into typed fields once, in the constructor, and exposes them
 * through read-only getters; the raw text is kept so getOriginalJson and toString return exactly
 * what was parsed.
 */
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
	int mShopId;
    String mLocationCode;
    String mType;
    int mBadgeExist;
    String mBadgeImgUrl;
    
    String mOriginalJson;

    public Badge(String jsonBadgeInfo) throws JSONException {
        
        // Null and empty input are both rejected as JSONException, so callers handle a single
        // exception type for every bad input.
        if( TextUtils.isEmpty(jsonBadgeInfo) ) {
            throw new JSONException( "jsonBadgeInfo is null") ;
        }
        
        mOriginalJson = jsonBadgeInfo;

        JSONObject jsonBadgeInfoObj = new JSONObject(mOriginalJson);

        // The opt getters never throw on a missing key: absent strings become "" and absent
        // numbers become 0.
        mLocationCode = jsonBadgeInfoObj.optString("location_code");
        mShopId = jsonBadgeInfoObj.optInt("shop_id");
        mType = jsonBadgeInfoObj.optString("type");
        mBadgeExist = jsonBadgeInfoObj.optInt("badge");
        mBadgeImgUrl = jsonBadgeInfoObj.optString("badge_img_url");
    }

    /**
     * get locationCode
     */
    public String getLocationCode(){
        return mLocationCode;
    }
    

    /**
     * get shopId
     */
    public int getShopId(){
        return mShopId;
    }
    
    /**
     * get type
     */
    public String getType(){
        return mType;
    }

    /**
     * if get badgeExist is true, then exist badge
     */
    public boolean getBadgeExist(){
        
        // Any nonzero value, not only 1, counts as a badge being present; a missing key reads as 0
        // and so as false.
        if( mBadgeExist == 0 ){
            return false;
        } else {
            return true;
        }
        
    }
    

    /**
     * get BadgeImgUrl
     */
    public String getBadgeImgUrl(){
        // An empty URL, including one from a missing key, is reported as null rather than "".
        if( TextUtils.isEmpty( mBadgeImgUrl ) ){
            return null;
        } else { 
            return mBadgeImgUrl;
        }
    }
    
    public String getOriginalJson() {
        return mOriginalJson ;
    }
    
    public String toString() {
        return "Badge Info : " + mOriginalJson;
    }
}
