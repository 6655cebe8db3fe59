/*
 * Connects the tracking module interface to the Singular SDK. SetProperty stores the keys and
 * SetDebugMode the debug flag, and Initialize reads both when it is called, so those setters must
 * run first. SendEvent translates an input name through the table given to SetKeyMatchTable before
 * sending it. SendRevenueEvent builds an item name and currency from a C2SRevenueInfo receipt.
 * Both send paths return at once while the inherited isEnable flag is false, and both set the
 * manager's vid as the custom user id whenever it is non-empty. The lifecycle hooks only log or do
 * nothing.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingSingular extends C2STracking
{
	private String apiKey = null;
	private String secretKey = null;
	
	public C2STrackingSingular(Activity _activity)
	{
		super(_activity);
		moduleName = "Singular";
	}
	
	public C2STrackingSingular(Activity _activity, JSONObject _jsonObj)
	{
		super(_activity, _jsonObj);
		moduleName = "Singular";
	}

	public void Initialize()
	{
		LogD("[" + moduleName + "] Initiaize.");
		LogD("[" + moduleName + "] debugMode : " + isDebugMode);

		LogD("[" + moduleName + "] apiKey : " + apiKey);
		LogD("[" + moduleName + "] secretKey : " + (TextUtils.isEmpty(secretKey) ? "(empty)" : "****"));

		// Both keys are needed to build the config; if either is null or empty, the SDK is never
		// initialized and later calls go to an uninitialized SDK.
		if(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secretKey) )
		{
			LogE("[" + moduleName + "] : Cannot initialize. (reason:invaild key.)");
			return;
		}		
				
		SingularConfig config = new SingularConfig(apiKey,secretKey);

		// Debug mode turns SDK logging on, but only at the error level.
		if(isDebugMode)
		{
			config.withLoggingEnabled();
			config.withLogLevel(Log.ERROR);
		}

		// The SDK starts before the GCM lookup, so a failed lookup below still leaves tracking
		// running.
		Singular.init(context, config);

		// GCM is optional; look it up by reflection so the module works without it
		try
		{
			// Any failure here, such as a missing class, a missing method or an error from the
			// call, is caught below. It is only logged and does not stop initialization.
			Class gcmRegistrar = Class.forName("com.google.android.gcm.GCMRegistrar");
			Method getRegistrationId =  gcmRegistrar.getMethod("getRegistrationId", new Class[] {Context.class});

			final String gcmRegId = String.valueOf(getRegistrationId.invoke(null, new Object[] {context}));
			LogD("[" + moduleName + "] getRegistrationId : " + gcmRegId);
			Singular.setGCMDeviceToken(gcmRegId);
		}
		catch(Exception e)
		{
			LogD("[" + moduleName + "] getRegistrationId exception : " + e.toString());
			e.printStackTrace();
		}		
	}
	
	public void SetShowLog(boolean _isShowLog)
	{
		isShowLog = _isShowLog;		
	}
	
	public void SetDebugMode(boolean _isDebugMode)
	{
		isDebugMode = _isDebugMode;		
	}

	public void SetEnable(boolean _isEnable)
	{
		LogD("[" + moduleName + "] isEnable : " + _isEnable);
		isEnable = _isEnable;
	}
	
	public void SetProperty(String apiKey, String secretKey)
	{
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}	
		
	public void SetKeyMatchTable(JSONObject jsonArg)
	{
		eventTable = jsonArg;
	}
		
	public void SendEvent(String eventName)
	{
		if(!isEnable)
		{
			return;
		}
		
		// The user id is set again before each event, so a vid that appears after Initialize is
		// still attached.
		if(!TextUtils.isEmpty(C2STrackingManager.GetVid()))
			Singular.setCustomUserId(C2STrackingManager.GetVid());
		
		try
		{
			// getString throws JSONException when the input name has no entry in the table; the
			// catch then drops the event and logs an error.
			String evtName = eventTable.getString(eventName);
			LogD("[" + moduleName + "] SendEvent");
			LogD("[" + moduleName + "] input name : " + eventName);
			LogD("[" + moduleName + "] event name : " + evtName);
			Singular.event(evtName);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			LogE("[" + moduleName + "] SendEvent no match event name.");
		}
	}

	@Override
	public void SendRevenueEvent(C2SRevenueInfo eventReceipt)
	{
		if (!isEnable)
		{
			return;
		}
		if (eventReceipt == null)
			return;

		LogD("[" + moduleName + "] SendRevenueEvent");		
		LogD("[" + moduleName + "] price : " + eventReceipt.getPriceFloat());
		LogD("[" + moduleName + "] currency : " + eventReceipt.currency);
		LogD("[" + moduleName + "] itemCount : " + eventReceipt.itemCount);
		LogD("[" + moduleName + "] refId : " + eventReceipt.refId);
		
		StringBuilder itemNameStr = new StringBuilder();
		
		// The name falls back from title to description to "untitle", and gamePid is added in
		// parentheses. For example, title "Gem Pack" with gamePid "p100" gives "Gem Pack(p100)".
		String itemName = eventReceipt.title;
		if(TextUtils.isEmpty(itemName))
			itemName = eventReceipt.description;
		if(TextUtils.isEmpty(itemName))
			itemName = "untitle";
		
		itemNameStr.append(itemName);
		
		if(!TextUtils.isEmpty(eventReceipt.gamePid))
		{
			itemNameStr.append("(");
			itemNameStr.append(eventReceipt.gamePid);
			itemNameStr.append(")");
		}		
		
		LogD("[" + moduleName + "] itemName : " + itemNameStr.toString());
		
		if(!TextUtils.isEmpty(C2STrackingManager.GetVid()))
			Singular.setCustomUserId(C2STrackingManager.GetVid());
		
		// An empty currency becomes "KRW", and this is written back into the caller's receipt
		// object.
		if(TextUtils.isEmpty(eventReceipt.currency))
			eventReceipt.currency = "KRW";

		// Locale.US keeps the upper-casing of the currency code the same on every device locale.
		// The price double is passed twice, as the second and the last argument.
		Singular.revenue(eventReceipt.currency.toUpperCase(Locale.US), 
						eventReceipt.getPriceDouble(),
						eventReceipt.refId,
						itemNameStr.toString(), 
						"Inapp_Item", 
						eventReceipt.itemCount, 
						eventReceipt.getPriceDouble());
	}
	
	@Override
	public void SendRevenueEvent(String eventType, C2SRevenueInfo eventReceipt)
	{
		if (!isEnable)
		{
			return;
		}
		if (eventReceipt == null)
			return;
		
		LogD("[" + moduleName + "] SendRevenueEvent name : " + eventType);

		// Only the exact, case-sensitive type "Purchase" is forwarded; any other type is only
		// logged.
		if (eventType.equals("Purchase"))
		{
			SendRevenueEvent(eventReceipt);
		}
		else
		{
			LogD("[" + moduleName + "] SendRevenueEvent no match event name : [" + eventType + "]");
		}
	}
	
	public void onStart()
	{

	}

	public void onStop()
	{
		
	}
	
	public void onResume()
	{
		LogD("[" + moduleName + "] onResume");
	}
		
	public void onPause()
	{
		LogD("[" + moduleName + "] onPause");
	}
}
