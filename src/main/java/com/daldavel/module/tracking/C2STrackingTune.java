/*
 * Adapts the C2STracking interface to the Tune measurement SDK. The setters only store values in
 * fields; Initialize reads them, starts Tune only when both keys are non-empty, and pushes the
 * Facebook logging and debug flags into the SDK. The event methods do nothing unless isEnable is
 * true. When they run, they map an input id through eventTable to a Tune event name, attach the
 * user id from C2STrackingManager.GetVid when it is non-null, and measure the event. Lifecycle
 * callbacks forward to TuneActivity only when Tune.getInstance() is non-null, so SetProperty and
 * the flag setters must be called before Initialize.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.ma.application.TuneActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingTune extends C2STracking {

	private String advertiserId = null;
	private String conversionKey = null;
	/**
	 * Defaults to true but is forced to false in Initialize below API 16, so a value set here is
	 * only honoured on newer devices.
	 */
	private boolean isFacebookEventLogging = true;
	
	public C2STrackingTune(Activity _activity) {
		super(_activity);
		
		moduleName = "MAT";
	}

	public C2STrackingTune(Activity _activity, JSONObject _jsonObj) {
		super(_activity, _jsonObj);
		
		moduleName = "MAT";
	}

	@Override
	public void Initialize() {
		LogD("[" + moduleName + "] Initiaize.");
		LogD("[" + moduleName + "] debugMode : " + isDebugMode);
		LogD("[" + moduleName + "] advertiserId : " + advertiserId);
		// the conversion key is a secret and is only reported as set or not
		LogD("[" + moduleName + "] conversionKey : " + (conversionKey == null ? "null" : "****"));
		
		// A null or empty value in either key returns before Tune.init, so neither
		// TuneActivity.onStart nor the SDK's Facebook and debug settings are applied.
		if(advertiserId == null || advertiserId.isEmpty() || advertiserId.equals("")
				|| conversionKey == null || conversionKey.isEmpty() || conversionKey.equals(""))
		{
			LogE("[" + moduleName + "] : Cannot initialize. (reason:invaild key.)");			
			return;
		}

		// Init has to come before the Tune.getInstance() calls below, which configure the instance
		// it creates.
		Tune.init(context, advertiserId, conversionKey);
		TuneActivity.onStart(activity);
		
		// JELLY_BEAN is API level 16; older devices skip Facebook event logging whatever the flag
		// says.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			isFacebookEventLogging = false;
		}
		
		if(isFacebookEventLogging) {			
			Tune.getInstance().setFacebookEventLogging(true, context, false);
			LogD("[" + moduleName + "] setFacebookEventLogging : true");
		} else {
			LogD("[" + moduleName + "] setFacebookEventLogging : false");
		}
		
		// The debug flag reaches the SDK only here, so SetDebugMode called after Initialize just
		// updates the field.
		Tune.getInstance().setDebugMode(isDebugMode);
	}
	
	@Override
	public void SetShowLog(boolean _isShowLog) {
		isShowLog = _isShowLog;
	}

	@Override
	public void SetDebugMode(boolean _isDebugMode) {
		isDebugMode = _isDebugMode;
	}
	
	@Override
	public void SetEnable(boolean _isEnable) {
		LogD("[" + moduleName + "] isEnable : " + _isEnable);
		
		isEnable = _isEnable;
	}
	
	public void SetProperty(String _advertiserId, String _conversionKey) {
		this.advertiserId = _advertiserId;
		this.conversionKey = _conversionKey;
	}

	@Override
	public void SetKeyMatchTable(JSONObject _jsonArg) {
		eventTable = _jsonArg;
	}
	
	@Override
	public void SendEvent(String inputNameId) {
		if(isEnable) {
			try {
				// getString throws JSONException when inputNameId has no entry; the catch below
				// logs it and no event is sent.
				String evtName = eventTable.getString(inputNameId);

				LogD("[" + moduleName + "] SendEvent");
				LogD("[" + moduleName + "] input name : " + inputNameId);
				LogD("[" + moduleName + "] event name : " + evtName);
				
				// The user id is refreshed before every measurement, so each event carries the vid
				// current at send time.
				if(C2STrackingManager.GetVid() != null) {
					Tune.getInstance().setUserId(C2STrackingManager.GetVid());
				}
				
				Tune.getInstance().measureEvent(evtName);
			} catch (JSONException e) {
				e.printStackTrace();
				LogE("[" + moduleName + "] SendEvent no match event name.");
			}
		}
	}
	
	@Override
	public void SendRevenueEvent(C2SRevenueInfo _revInfo) {
		if(isEnable) {
			if(_revInfo != null)
			{
				LogD("["+moduleName+"] SendRevenueEvent");
				LogD("["+moduleName+"] description : " + _revInfo.description);
				LogD("["+moduleName+"] price : " + _revInfo.getPriceDouble());
				LogD("["+moduleName+"] currency : " + _revInfo.currency);
				LogD("["+moduleName+"] refId : " + _revInfo.refId);
				
				// Builds the item name from the title, falling back to description when the title
				// is empty, then appends gamePid in parentheses; e.g. title "Gem Pack" with
				// gamePid "p100" gives "Gem Pack(p100)".
				StringBuilder itemNameStr = new StringBuilder();
				String itemName = _revInfo.title;
				if(TextUtils.isEmpty(itemName))
				{
					itemName = _revInfo.description;
				}
				itemNameStr.append(itemName);
				if(!TextUtils.isEmpty(_revInfo.gamePid))
				{
					itemNameStr.append("(");
					itemNameStr.append(_revInfo.gamePid);
					itemNameStr.append(")");
				}
				
				LogD("["+moduleName+"] itemName : " + itemNameStr.toString());
				
				TuneEventItem eventItem = new TuneEventItem(itemNameStr.toString())
				.withQuantity(_revInfo.itemCount);

				List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
				eventItems.add(eventItem);
				if(C2STrackingManager.GetVid() != null)
				{
					LogD("["+moduleName+"] vid : " + C2STrackingManager.GetVid());
					Tune.getInstance().setUserId(C2STrackingManager.GetVid());
				}
				
				// The event name is the fixed "purchase" here, whereas the overload below takes it
				// from eventTable.
				Tune.getInstance().measureEvent(new TuneEvent("purchase")
				.withEventItems(eventItems)
				.withRevenue(_revInfo.getPriceDouble())
				.withCurrencyCode(_revInfo.currency)
				.withAdvertiserRefId(_revInfo.refId));
			}
		}
	}
	
	@Override
	public void SendRevenueEvent(String inputNameId, C2SRevenueInfo _revInfo) {
		if(isEnable) {
			if(_revInfo != null)
			{
				LogD("["+moduleName+"] description : " + _revInfo.description);
				LogD("["+moduleName+"] price : " + _revInfo.getPriceDouble());
				LogD("["+moduleName+"] currency : " + _revInfo.currency);
				LogD("["+moduleName+"] refId : " + _revInfo.refId);
				
				try {
					// An unmapped inputNameId is logged at debug level, not as an error, and
					// nothing is measured.
					String evtName = eventTable.getString(inputNameId);
					
					LogD("["+moduleName+"] SendRevenueEvent eventName : " + evtName);
					String itemName = _revInfo.title;
					if(TextUtils.isEmpty(itemName))
					{
						itemName = _revInfo.description;
					}
					
					// Unlike the single-argument overload, the item name gets no gamePid suffix.
					TuneEventItem eventItem = new TuneEventItem(itemName)
					.withQuantity(_revInfo.itemCount);
	
					List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
					eventItems.add(eventItem);
					
					if(C2STrackingManager.GetVid() != null)
					{
						LogD("["+moduleName+"] vid : " + C2STrackingManager.GetVid());
						Tune.getInstance().setUserId(C2STrackingManager.GetVid());
					}
					
					Tune.getInstance().measureEvent(new TuneEvent(evtName)
					.withEventItems(eventItems)
					.withRevenue(_revInfo.getPriceDouble())
					.withCurrencyCode(_revInfo.currency)
					.withAdvertiserRefId(_revInfo.refId));
					
				} catch (JSONException e) {
					e.printStackTrace();
					LogD("["+moduleName+"] SendRevenueEvent no match event name : [" + inputNameId +"]");
				}
			}
		}
	}

	@Override
	public void onResume() {
		LogD("[" + moduleName + "] onResume");
		// The null check keeps TuneActivity calls from running when no Tune instance is available.
		if(Tune.getInstance() != null) {
			TuneActivity.onResume(activity);			
		} else {
			LogD("[" + moduleName + "] onResume null");
		}
	}
	
	@Override
	public void onPause() {
		// Nothing is forwarded to Tune on pause; only a log line is written.
		LogD("[" + moduleName + "] onPause");		
	}
	
	@Override
	public void onStart() {
		if(Tune.getInstance() != null) {
			TuneActivity.onStart(activity);			
		}
	}
	
	@Override
	public void onStop() {
		if(Tune.getInstance() != null) {
			TuneActivity.onStop(activity);			
		}
	}
	

	/**
	 * Read only inside Initialize, so it must be set beforehand to change the SDK setting.
	 */
	public void setFacebookEventLogging(boolean logging) {
		isFacebookEventLogging = logging;
	}
}
