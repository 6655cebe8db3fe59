/*
 * A static entry point for promotion features, plus the enums, data holders and listener
 * interfaces its callers use. init hands an Activity to Configuration. Most public methods log the
 * call, store targetEuid through Configuration.setUid, forward to the PromotionImpl singleton,
 * then log the return. Results come back later through the listener passed in. The enums pair
 * constants with wire strings or int codes, and several keep a static reverse map.
 * AppInvitationData and AppInvitationCampaign parse server JSON into public fields and write them
 * back out through toJson.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.hivepromotion.base.DataModel;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {
	public static final String TAG = Promotion.class.getSimpleName();
	
	
	/**
	 * Maps each view type to a lowercase wire string that get() can look up again.
	 */
	public static enum PromotionViewType {
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice");

        private String value;

        private static Map<String, PromotionViewType> map;

        static {
            map = new HashMap<String, PromotionViewType>();
            for(PromotionViewType viewType : PromotionViewType.values()) {
                map.put(viewType.value, viewType);
            }
        }

        private PromotionViewType(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks up by wire string, for example "news" gives NEWS. An unknown or null key returns
         * null, because the lookup is a plain HashMap.get.
         */
        public static PromotionViewType get(String key) {
            return map.get(key);
        }
    }

    /**
     * Same wire-string pattern as PromotionViewType. get() returns null for any string not listed
     * here.
     */
    public static enum PromotionCustomType {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct");

        private String value;

        private static Map<String, PromotionCustomType> map;

        static {
            map = new HashMap<String, PromotionCustomType>();
            for(PromotionCustomType customType : PromotionCustomType.values()) {
                map.put(customType.value, customType);
            }
        }

        private PromotionCustomType(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }

        public static PromotionCustomType get(String key) {
            return map.get(key);
        }
    }

    /**
     * A plain holder with public mutable fields. The no-argument constructor leaves the ints at 0
     * and the strings null.
     */
    public static class OfferwallReward extends DataModel {
        public int errorNo;
        public String errorMessage;
        public int result;
        public String eventID;
        public String assetCode;
        public int assetAmount;

        public OfferwallReward() {
        }

        public OfferwallReward(int errorNo, String errorMessage, int result, String eventID, String assetCode, int assetAmount) {
            this.errorNo = errorNo;
            this.errorMessage = errorMessage;
            this.result = result;
            this.eventID = eventID;
            this.assetCode = assetCode;
            this.assetAmount = assetAmount;
        }
    }

    /**
     * Unlike the other string enums, this one has no reverse lookup. Only getValue maps it to
     * text, which getOfferwallState uses for logging.
     */
    public static enum OfferwallState {
        ENABLED("enabled"),
        DISABLED("disabled"),
        UNKNOWN("unknown");
        
        private String value;
        
        private OfferwallState(String val) {
            value = val;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Holds a URL and a JSONObject exactly as passed in, with no copying or validation.
     */
    public static class PromotionViewInfo extends DataModel {
        public String url;
        public JSONObject postString;
        
        public PromotionViewInfo(String url, JSONObject postString) {
            this.url = url;
            this.postString = postString;
        }
    }

    public static class PromotionBadge extends DataModel {
        public PromotionBadgeTarget target;
        public String content_key;
        public String badgeType;

        public PromotionBadge() {
        }

        public PromotionBadge(PromotionBadgeTarget target, String content_key, String badgeType) {
            this.target = target;
            this.content_key = content_key;
            this.badgeType = badgeType;
        }
    }

	/**
	 * Each target carries a wire string and a PromotionKeys constant, which getPromotionKey
	 * returns. There is no lookup from string back to constant.
	 */
	public static enum PromotionBadgeTarget {
		NEWS("news", PromotionKeys.TIME_REQUESTED_NEWS),
		NOTICE("notice", PromotionKeys.TIME_REQUESTED_NOTICE),
		CUSTOMVIEW("customview", PromotionKeys.TIME_REQUESTED_CUSTOMVIEW),
		CUSTOMBOARD("customboard", PromotionKeys.TIME_REQUESTED_CUSTOMBOARD);
		
		private String value;
		private String mPmKey;
		
		private PromotionBadgeTarget(String value_, String pmKey)
		{
			value = value_;
			mPmKey = pmKey;
		}
		
		public String getValue()
		{
			return value;
		}
		
		public String getPromotionKey()
		{
			return mPmKey;
		}
	}
	
	public static class AppInvitationCampaign {

     public String title;
     public String description;
     public String imageUrl;

     public JSONObject item;
     public int count;
     public int limit;
     
     public AppInvitationCampaign() {
     }

    /**
     * Null and empty input both throw through TextUtils.isEmpty, and malformed JSON throws from
     * the JSONObject constructor. Missing keys fall back to the opt defaults: an empty string for
     * text fields, null for item and 0 for count and limit.
     */
    public AppInvitationCampaign(String jsonCampaignInfo) throws JSONException {
        if (TextUtils.isEmpty(jsonCampaignInfo))
            throw new JSONException("jsonCampaignInfo is null");

        JSONObject jObj = new JSONObject(jsonCampaignInfo);
        title = jObj.optString("title");
        description = jObj.optString("description");
        // The image URL is read from key "img", while toJson writes it under "imageUrl".
        imageUrl = jObj.optString("img");
        item = jObj.optJSONObject("item");
        count = jObj.optInt("count");
        limit = jObj.optInt("limit");
    }

     public AppInvitationCampaign(String title, String description, String imageUrl, JSONObject item, int count, int limit) {
         this.title = title;
         this.description = description;
         this.imageUrl = imageUrl;
         this.item = item;
         this.count = count;
         this.limit = limit;
     }

	    /**
	     * On the platform's JSONObject, putting a null value removes the key, so null fields are
	     * left out of the result. A JSONException is printed and the partly filled object is still
	     * returned.
	     */
	    public JSONObject toJson() {
	        JSONObject reqJSON = new JSONObject();
	        try {
	            reqJSON.put("title", title);
	            reqJSON.put("description", description);
	            reqJSON.put("imageUrl", imageUrl);
	            reqJSON.put("item", item);
	            reqJSON.put("count", count);
	            reqJSON.put("limit", limit);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }

	        return reqJSON;
	    }
	    
	    /**
	     * Wraps the toJson output with a "Campaign " prefix and a trailing newline.
	     */
	    public String toString(){
			StringBuffer sb = new StringBuffer();
			sb
			.append("Campaign ").append(toJson().toString()).append("\n");
			return sb.toString();
		}
	}

	/**
	 * The two campaign arrays stay null after the no-argument constructor, and toJson iterates
	 * over both of them.
	 */
	public static class AppInvitationData {
		public byte[] qrcode;
	    public String inviteCommonLink;
	    public String inviteHivemsgLink;
	    public String inviteFacebookLink;
	    public AppInvitationCampaign[] eachCampaignList;
	    public AppInvitationCampaign[] stageCampaignList;
	    
	    public AppInvitationData() {
	    }

	    public AppInvitationData(String inviteCommonlink, String inviteHivemsgLink, String inviteFacebookLink, byte[] qrcode, AppInvitationCampaign[] eachCampaignList, AppInvitationCampaign[] stageCampaignList) {
	        this.qrcode = qrcode;
	        this.inviteCommonLink = inviteCommonlink;
	        this.inviteHivemsgLink = inviteHivemsgLink;
	        this.inviteFacebookLink = inviteFacebookLink;
	        this.eachCampaignList = eachCampaignList;
	        this.stageCampaignList = stageCampaignList;
	    }

        /**
         * Expects an object with "invite_link" (qrcode, common, hivemsg, facebook) and "campaigns"
         * (arrays "each" and "stage"). Both inner objects are read with optJSONObject. If either
         * is absent, the call made on it throws NullPointerException instead of JSONException.
         */
        public AppInvitationData(String jsonUAdataInfo) throws JSONException {
	        if (TextUtils.isEmpty(jsonUAdataInfo))
	            throw new JSONException("jsonCampaignInfo is null");

	        JSONObject jobj = new JSONObject(jsonUAdataInfo);

	        JSONObject inviteLinkObj = jobj.optJSONObject("invite_link");
            // The QR code arrives as a hex string. A missing or empty value gives a null array.
            qrcode = hexToByteArray(inviteLinkObj.optString("qrcode"));
            inviteCommonLink = inviteLinkObj.optString("common");
            inviteHivemsgLink = inviteLinkObj.optString("hivemsg");
            inviteFacebookLink = inviteLinkObj.optString("facebook");

	        JSONObject campaignsObj = jobj.optJSONObject("campaigns");
	        // Both arrays are required. createCampaignList throws JSONException if either is
	        // absent, while an empty array gives a zero-length list.
	        eachCampaignList = createCampaignList(campaignsObj.optJSONArray("each"));
	        stageCampaignList = createCampaignList(campaignsObj.optJSONArray("stage"));
	    }

	    /**
	     * Builds an array the same length as the input. Each element must be a JSON object, or
	     * getJSONObject throws. The element is turned back into text and parsed again by the
	     * AppInvitationCampaign string constructor, so an element whose text is empty would throw
	     * there.
	     */
	    AppInvitationCampaign[] createCampaignList(JSONArray jArray) throws JSONException {
	        if (jArray == null)
	            throw new JSONException("Invalid campaign list");

	        int listSize = jArray.length();
	        AppInvitationCampaign[] campaignList = new AppInvitationCampaign[listSize];
	        for (int i=0; i<listSize; i++) {
	            String jsonCampaignObj = jArray.getJSONObject(i).toString();
	            campaignList[i] = new AppInvitationCampaign(jsonCampaignObj);
	        }
	        return campaignList;
	    }

	    /**
	     * Decodes two hex characters per byte, high nibble first. An odd length is padded at the
	     * front. For example, "abc" becomes "0abc", which gives bytes 0x0a and 0xbc.
	     */
	    byte[] hexToByteArray(String hex) {
	         byte[] bytes = null;
	         if (hex == null || hex.length() == 0)
	            return bytes;
	         
	         // odd-length input is padded with a leading zero nibble
	         if (hex.length()%2 != 0) {
	        	 hex = "0" + hex;
	         }
	         
	         try {
	        	 bytes = new byte[hex.length() / 2];
	        	 for (int i = 0, k = 0; k < hex.length(); i++, k += 2) {
	        		 // Shifting the first digit left by 4 fills the high nibble. For 'b' that is
	        		 // 11 << 4 = 176, which is -80 as a signed byte.
	        		 bytes[i] = (byte)(Character.digit(hex.charAt(k), 16) << 4);
	        		 // Compound assignment casts back to byte. -80 + 12 = -68, which is 0xbc.
	        		 // Adding instead of OR-ing works because the low nibble is still zero.
	        		 bytes[i] += (byte)Character.digit(hex.charAt(k + 1), 16);
	        	 }
	         } catch ( Exception e ) {
	        	 bytes = null;
	         }
			
			return bytes;
	    }
       
       /**
        * Encodes each byte as two lowercase hex characters. Null or empty input returns null, not
        * an empty string.
        */
       String byteArrayToHex(byte[] bytes) {
         String hex = null;
         if (bytes == null || bytes.length == 0)
            return hex;
         
         try {
        	 StringBuffer sb = new StringBuffer();
        	 
        	 for (int i = 0; i < bytes.length; i++) {
        		 // Masking with 0xFF treats the byte as 0 to 255. Values under 16 get a leading
        		 // "0" so every byte takes two characters, for example 0x0a becomes "0a".
        		 if ((bytes[i] & 0xFF) < 16) {
        			 sb.append("0");
        		 }
        		 // Long.toString with radix 16 writes lowercase digits. Together with the padding,
        		 // {0x0a, 0xbc} becomes "0abc", so an odd-length hex string decoded earlier comes
        		 // back one character longer.
        		 sb.append(Long.toString(bytes[i] & 0xFF, 16));
        	 }
        	 
        	 hex = sb.toString();
        	 
         } catch (Exception e ) {
        	 hex = null;
         }
			return hex;
       }
	    
	    /**
	     * The output keys (inviteCommonLink, qrcode, eachCampaignList and so on) are flat and
	     * named differently from the nested keys the string constructor reads. This output is
	     * therefore not input for that constructor.
	     */
	    public JSONObject toJson() {
			JSONObject reqJSON = new JSONObject();
			try {
	    	   reqJSON.put("inviteCommonLink", inviteCommonLink);
	    	   reqJSON.put("inviteHivemsgLink", inviteHivemsgLink);
	    	   reqJSON.put("inviteFacebookLink", inviteFacebookLink);
	    	   reqJSON.put("qrcode", byteArrayToHex(qrcode));
	    	   JSONArray eachCampaignJsonArray = new JSONArray();
	    	   // Both campaign arrays must be non-null here. The for-each would throw
	    	   // NullPointerException, which the JSONException catch does not handle.
	    	   for(AppInvitationCampaign eachCampaign : eachCampaignList) {
	    		   eachCampaignJsonArray.put(eachCampaign.toJson());
	    	   }
	    	   reqJSON.put("eachCampaignList", eachCampaignJsonArray);
	    	   JSONArray stageCampaignJsonArray = new JSONArray();
	    	   for(AppInvitationCampaign stageCampaign : stageCampaignList) {
	    		   stageCampaignJsonArray.put(stageCampaign.toJson());
	    	   }
	    	   reqJSON.put("stageCampaignList", stageCampaignJsonArray);
	    	 } catch (JSONException e) { 
	    	   e.printStackTrace();
	    	 }
	    	 
	    	 return reqJSON;
		}
	    
	    public String toString(){
			StringBuffer sb = new StringBuffer();
			sb
			.append("AppInvitationData ").append(toJson().toString()).append("\n");
			return sb.toString();
		}
	}

    /**
     * Wire strings for web view types. Note that MOREGAMES maps to "more_games", and get() returns
     * null for unknown strings.
     */
    public static enum PromotionWebviewType {
    	ALL("all"),
    	NEWS("news"),
    	NOTICE("notice"),
    	BANNER("banner"),
    	SPOT("spot"),
    	CUSTOM_BOARD("custom_board"),
    	CUSTOM_VIEW("custom_view"),
    	OFFERWALL("offerwall"),
        UA("ua"),
        DIRECT("direct"),
        COMPANION("companion"),
        REVIEW("review"),
        MOREGAMES("more_games");
    	
    	private String value;
        
        private static Map<String, PromotionWebviewType> map;
		
        static {
        	map = new HashMap<String, PromotionWebviewType>();
        	
        	for(PromotionWebviewType type : PromotionWebviewType.values()) {
        		map.put(type.value, type);
        	}
		}
		
		private PromotionWebviewType(String value_) {
			value = value_;
		}
		
		public String getValue() {
			return value;
		}
		
		public static PromotionWebviewType get(String type) {
			return map.get(type);
		}
    }
    
    /**
     * The codes have gaps, and from BANNER_OPEN onward they equal the matching _OPEN codes in
     * PromotionWebviewNativeResult. NOTICE is 1 here, while NOTICE_OPEN there is 2.
     */
    public static enum PromotionWebviewNativeViewType {
		NEWS(0), NOTICE(1), BANNER_OPEN(4), CUSTOM_VIEW_OPEN(6), CUSTOM_BOARD_OPEN(8), SPOT_OPEN(10),
        DIRECT_OPEN(12), OFFERWALL_OPEN(14), REVIEW_OPEN(16), MORE_GAMES_OPEN(18);

        private int value;

        private PromotionWebviewNativeViewType(int value_) {
            setValue(value_);
        }

        private void setValue(int value_) {
            value = value_;
        }

        public int getValue() {
            return value;
        }
	}
    
    /**
     * EXIT is the only negative code.
     */
    public static enum PromotionWebviewResult {
    	EXIT(-1), OPEN(0), CLOSE(1);
    	
    	private int value;
    	
    	private PromotionWebviewResult(int value_) {
    		setValue(value_);
    	}
    	
    	private void setValue(int value_) {
    		value = value_;
    	}
    	
    	public int getValue() {
    		return value;
    	}
    }
    
    /**
     * Each screen has an even OPEN code followed by CLOSE at OPEN + 1, for example SPOT_OPEN 10
     * and SPOT_CLOSE 11. MORE_GAMES adds a third code, EXIT at 20.
     */
    public static enum PromotionWebviewNativeResult {
		NEWS_OPEN(0), NEWS_CLOSE(1), 
		NOTICE_OPEN(2), NOTICE_CLOSE(3), 
		BANNER_OPEN(4), BANNER_CLOSE(5), 
		CUSTOM_VIEW_OPEN(6), CUSTOM_VIEW_CLOSE(7), 
		CUSTOM_BOARD_OPEN(8), CUSTOM_BOARD_CLOSE(9), 
		SPOT_OPEN(10), SPOT_CLOSE(11), 
		DIRECT_OPEN(12), DIRECT_CLOSE(13), 
		OFFERWALL_OPEN(14), OFFERWALL_CLOSE(15),
        REVIEW_OPEN(16), REVIEW_CLOSE(17),
        MORE_GAMES_OPEN(18), MORE_GAMES_CLOSE(19), MORE_GAMES_EXIT(20);

        private int value;

        private PromotionWebviewNativeResult(int value_) {
            setValue(value_);
        }

        private void setValue(int value_) {
            value = value_;
        }

        public int getValue() {
            return value;
        }
	}
    
    public static interface PromotionViewListener {
		public void onPromotionView(ResultAPI resultAPI, PromotionViewResultType resultType);
    }
	
    /**
     * The three outcomes a PromotionViewListener receives. There are no wire values or codes.
     */
    public static enum PromotionViewResultType {
		OPENED,
		CLOSED,
		NEED_TO_EXIT,
		;
    }
    
    
    public static interface PromotionViewInfoListener {
		public void onReceiveInfo(ResultAPI resultAPI, ArrayList<Promotion.PromotionViewInfo> viewInfoList);
    }
    
    public static interface PromotionBadgeInfoListener {
    	void onReceiveInfo(ResultAPI resultAPI, ArrayList<PromotionBadge> badgeList);
    }

	public static interface AppInvitationDataListener {
		void onAppInvitationData(ResultAPI resultAPI, AppInvitationData appInvitationData);
	}

	/**
	 * Only stores the Activity. Unlike the show and get calls below, this does not set a uid.
	 */
	public static void init(Activity context) {
		Logger.d("Hive Promotion init.");
		Configuration.setActivity(context);
	}

	/**
	 * The uid is written to Configuration before the impl call, so the impl sees it. The store is
	 * shared static state, so each later call that sets a uid replaces it. Only the listener goes
	 * into the call log.
	 */
	public static void showPromotion(PromotionViewType viewType, Boolean isForce, String targetEuid, PromotionViewListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();
		impl.showPromotion(viewType, isForce, listener);
		Logger.apiReturnLog(TAG, "");
	}

	
	/**
	 * Follows the same log, set-uid, delegate and log sequence as showPromotion, passing
	 * content_key through unchanged.
	 */
	public static void showCustomContents(PromotionCustomType customType, String content_key, String targetEuid, PromotionViewListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();		
		impl.showCustomContents(customType, content_key, listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Takes no uid. The result is logged through getValue, so this relies on the impl returning a
	 * non-null state.
	 */
	public static OfferwallState getOfferwallState() {
		Logger.apiCalledLog(TAG, null);
		PromotionImpl impl = PromotionImpl.getInstance();		
		OfferwallState result = impl.getOfferwallState();
		Logger.apiReturnLog(TAG, result.getValue());
		return result;
	}
	
	/**
	 * Same sequence as showPromotion, with no view type. The impl receives only the listener.
	 */
	public static void showOfferwall(String targetEuid, PromotionViewListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();		
		impl.showOfferwall(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	public static void showReview(String targetEuid, PromotionViewListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();		
		impl.showReview(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * The uid is set before delegating here as well. The listener is the only argument the impl
	 * receives.
	 */
	public static void showExit(String targetEuid, PromotionViewListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();		
		impl.showExit(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * The outcome is delivered as a list of PromotionViewInfo through the listener, not returned.
	 */
	public static void getViewInfo(PromotionCustomType customType, String content_key, String targetEuid, PromotionViewInfoListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();		
		impl.getViewInfo(customType, content_key, listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Badges arrive through the listener as PromotionBadge objects with a target, content key and
	 * type.
	 */
	public static void getBadgeInfo(String targetEuid, PromotionBadgeInfoListener listener){
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();
		impl.getBadgeInfo(listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * The impl reports through the listener, which receives an AppInvitationData object or a
	 * failure ResultAPI.
	 */
	public static void getAppInvitationData(String targetEuid, AppInvitationDataListener listener) {
		String message 		= String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, message);
		Configuration.setUid(targetEuid);
		PromotionImpl impl = PromotionImpl.getInstance();
		impl.getAppInvitationData(listener);
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Does not set a uid. String.format("") logs an empty message.
	 */
	public static void setAdditionalInfo(String additionalInfo) {
		
		String message 		= String.format("");
		Logger.apiCalledLog(TAG, message);
		
		PromotionImpl impl = PromotionImpl.getInstance();
		impl.setAdditionalInfo(additionalInfo);
		
		Logger.apiReturnLog(TAG, "");
	}
	
	/**
	 * Unlike the other public methods, this reads straight from the impl without logging the call
	 * or the return.
	 */
	public static String getAdditionalInfo() {
		return PromotionImpl.getInstance().getAdditionalInfo();
	}
}
