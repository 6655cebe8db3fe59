/*
 * Parses a user acquisition JSON response into three invite links, a QR code decoded from hex, and
 * two Campaign arrays taken from "each" and "stage". The constructor throws JSONException when the
 * invite link object, the campaigns object or either campaign array is missing. Each array element
 * becomes its own Campaign.
 */
package com.daldavel.module.useracquisition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAData
{
	String mOriginalJson;
	
	String mInviteCommonLink;
	String mInviteHivemsgLink;
	String mInviteFacebookLink;	
	byte[] mQrcode;
	
	Campaign[] mEachCampaignList;
	Campaign[] mStageCampaignList;
	
	public UAData(String jsonUAdataInfo) throws JSONException
	{
		mOriginalJson = jsonUAdataInfo;
		JSONObject jsonObject = new JSONObject(mOriginalJson);
		
		// getJSONObject throws a JSONException when "invite_link" or "campaigns" is missing.
		JSONObject jsonInviteLinkObj = jsonObject.getJSONObject("invite_link");
		mInviteCommonLink = jsonInviteLinkObj.optString("common");
		mInviteHivemsgLink = jsonInviteLinkObj.optString("hivemsg");
		mInviteFacebookLink	= jsonInviteLinkObj.optString("facebook");
		// The QR code arrives as a hex string; a missing or empty value gives a null array.
		mQrcode = hexToByteArray(jsonInviteLinkObj.optString("qrcode"));
		
		JSONObject jsonCampaignObj = jsonObject.getJSONObject("campaigns");
		mEachCampaignList = createCampaignList(jsonCampaignObj.optJSONArray("each"));
		mStageCampaignList = createCampaignList(jsonCampaignObj.optJSONArray("stage"));
	}
	
	Campaign[] createCampaignList(JSONArray inputCampaignJsonArray) throws JSONException
	{
		Campaign[] outputCampaignList = null;
		
		// A missing array is an error rather than an empty list, while an empty JSON array gives a
		// zero-length result.
		if(null == inputCampaignJsonArray)
			throw new JSONException("Invalid campaign list");
		
		int len = inputCampaignJsonArray.length();
		outputCampaignList = new Campaign[len];
		for(int i = 0; i < len; i++)
		{
			// An element that is not a JSON object throws, and this aborts the whole UAData parse.
			JSONObject json = inputCampaignJsonArray.getJSONObject(i);
			// Round-tripping through toString lets each Campaign keep its own raw JSON.
			outputCampaignList[i] = new Campaign(json.toString());
		}
		
		return outputCampaignList;
	}
	
	byte[] hexToByteArray(String hex)
	{
		if(null == hex || 0 == hex.length())
			return null;
			
		byte[] byteArray = null;
		try
		{
			int index = 0;
			// An odd length is padded with a leading zero, so "abc" becomes "0abc" and decodes to
			// the bytes 0x0a and 0xbc.
			if(0 != hex.length() % 2)
				hex = "0" + hex;
			byteArray = new byte[hex.length() / 2];
			
			for (int i = 0; i < hex.length();) 
			{
				// The first digit is the high nibble. For "bc", 11 shifted left by 4 gives 176,
				// which is stored as the byte -80.
				byteArray[index] = (byte) (Character.digit(hex.charAt(i++), 16) << 4);
				// The second digit is added as the low nibble: -80 plus 12 gives -68, which is
				// 0xbc.
				byteArray[index] += (byte) Character.digit(hex.charAt(i++), 16);
				index++;
			}			
		}
		catch(Exception e)
		{
			// Any exception during decoding gives null instead of a partly filled array.
			byteArray = null;
		}
		
		return byteArray;
	}
	
	public String getInviteCommonLink()
	{
		return mInviteCommonLink;
	}
	
	public String getInviteHivemsgLink()
	{
		return mInviteHivemsgLink;
	}
	
	public String getInviteFacebookLink()
	{
		return mInviteFacebookLink;
	}
	
	public byte[] getQrcode()
	{
		return mQrcode;
	}
	
	public Campaign[] getEachCampaignList()
	{
		return mEachCampaignList;
	}
	
	public Campaign[] getStageCampaignList()
	{
		return mStageCampaignList;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}
	
	public String toString()
	{
		return "UAData Info : " + mOriginalJson;
	}
}
