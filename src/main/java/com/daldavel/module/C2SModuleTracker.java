/*
 * Routes tracking calls, given as JSON text or as argument objects, to a C2STrackingManager. The
 * static SendEvent and SetEnable overloads parse optional JSON with gson, replace a null argument
 * with an empty one, check the required keys, and forward to
 * C2SModuleTracker.tracking.libTracking. They return a C2SModuleError built from a message and
 * code on failure, or one built with no arguments when the call gets through. The constructor
 * starts the manager from the module argument, then compares the app version code with the one
 * stored in activity preferences. Start, stop, resume, pause and reset are passed to the manager
 * when it exists; the other lifecycle hooks do nothing.
 */
package com.daldavel.module;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2SModuleTracker extends C2SModule {
	private static String TAG = "C2STracking";
	/**
	 * Preferences key under which the version code seen on the last run is kept.
	 */
	private static String TRACKING_UPDATE_CHECK = "trackingupdateeventcheck";
	
	public C2STrackingManager libTracking = null;
	private String pid = null;
	private int currentMarket = 0;
	
	public C2SModuleTracker(C2SModuleArgument arg) {
		super();
		Log.d(TAG, "C2SModuleTracker create.");
		
		// libTracking must be assigned before updateVersionCheck runs, because that method may
		// send an "Update" event through it.
		libTracking = C2STrackingManager.Start(weakActivity.get(), arg.toJSONObject());
		updateVersionCheck();
	}
	
	/**
	 * Null or empty JSON leaves arg null, so the core overload builds an empty argument and then
	 * fails for lack of an event name. Malformed JSON returns InvalidJsonFormat with the parser's
	 * message.
	 */
	public static C2SModuleError SendEvent(String jsonArg) {
		C2SModuleArgument arg = null;
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		
		return SendEvent(arg, null);
	}
	
	public static C2SModuleError SendEvent(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		
		return SendEvent(arg, handler);
	}
	
	public static C2SModuleError SendEvent(C2SModuleArgument arg) {
    return SendEvent(arg, null);
  }
  
  /**
   * Both the JSON overloads and the argument overloads end here, so validation and dispatch happen
   * only in this method.
   */
  public static C2SModuleError SendEvent(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
  	if (arg == null) {
  		arg = new C2SModuleArgument();
  	}
  		
    if (handler == null) {
      handler = new C2SModuleCompletionHandler() {
        @Override
        public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
          C2SModuleTracker.delegate.C2SModuleResult(C2SModuleApi.TrackingSendEvent, arg, error);
        }
      };
    }
      
    // The event key is required; when getString gives null, nothing is sent and InvalidArg is
    // returned.
    String eventName = arg.getString("event");
    if (eventName == null) {
      return new C2SModuleError("Tracking event name is missing", Code.InvalidArg);
    } else {
      // Only the presence of revenue picks the path: {"event":"Buy"} calls SendEvent("Buy"), while
      // adding a revenue object sends a revenue event instead.
      Object obj = arg.getObject("revenue");	// only check is exist.
      if (obj == null) {
      	C2SModuleTracker.tracking.libTracking.SendEvent(eventName);
      } else {   
      	// Convert the 'revenue' argument to JSONObject type
      	JSONObject revenueJson = null;
      	// Any failure here ends in the same InvalidArg error and sends nothing. That covers
      	// revenue not being a C2SModuleArgument, a missing title, description, itemCount, currency
      	// or price, or an itemCount that cannot be read as an int.
      	try {
      		revenueJson = ((C2SModuleArgument)arg.getObject("revenue")).toJSONObject();
      	
      		C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
      		revenueInfo.title = revenueJson.getString("title");
      		revenueInfo.description = revenueJson.getString("description");
      		revenueInfo.itemCount = revenueJson.getInt("itemCount");
      		revenueInfo.currency = revenueJson.getString("currency");
      		revenueInfo.price = revenueJson.getString("price");
      	
      		// optional argument
      		if (!revenueJson.isNull("transactionId")) {
      			revenueInfo.refId = revenueJson.getString("transactionId");
      		}

      		C2SModuleTracker.tracking.libTracking.SendRevenueEvent(revenueInfo);
      	} catch(Exception e) {
      		return new C2SModuleError("Tracking revenue info is missing", Code.InvalidArg);
      	} 
      }
    }
    
    return new C2SModuleError();
  }

	public static C2SModuleError SetEnable(String jsonArg) {
		C2SModuleArgument arg = null;
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		
		return SetEnable(arg, null);
	}

	public static C2SModuleError SetEnable(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if (jsonArg != null && !jsonArg.isEmpty()) {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		
		return SetEnable(arg, handler);
	}

  public static C2SModuleError SetEnable(C2SModuleArgument arg) {
    return SetEnable(arg, null);
  }
  
  public static C2SModuleError SetEnable(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
  	if (arg == null) {
  		arg = new C2SModuleArgument();
  	}
  	
    if (handler == null) {
      handler = new C2SModuleCompletionHandler() {
        @Override
        public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
          delegate.C2SModuleResult(C2SModuleApi.TrackingSetEnable, arg, error);
        }
      };
    }

    // An argument with no keys is rejected, and this also covers null or empty JSON.
    if (arg.keySet().size() == 0) {
      return new C2SModuleError("Tracking module name is missing.", Code.InvalidArg);
    }

    // Each key names a tracking module and its boolean turns it on or off. For example,
    // {"moduleA":true,"moduleB":false} makes two SetEnable calls, in the order keySet returns the
    // keys.
    for (String key: arg.keySet()) {
			
      boolean value = arg.getBoolean(key);
      C2SModuleTracker.tracking.libTracking.SetEnable(key, value);
    }
   
    return new C2SModuleError();
  }

	// Sends an "Update" event when the app's version code grew since the last run
	private void updateVersionCheck() {
		try {
			Context ctx = weakActivity.get().getApplicationContext();
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

			int versionCode = packageInfo.versionCode;

			SharedPreferences pref = null;

			pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
			int storedVersionCode = pref.getInt(TRACKING_UPDATE_CHECK, 0);

			// A stored 0 means no earlier run was recorded, so no event is sent. Stored 5 with
			// current 6 sends "Update", while stored 6 with current 5 sends nothing.
			if (storedVersionCode > 0) {
				if (versionCode > storedVersionCode) {
					libTracking.SendEvent("Update");
				}
			}

			// The current code is written on every successful run, so a first install or a
			// downgrade becomes the new baseline.
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(TRACKING_UPDATE_CHECK, versionCode);
			editor.commit();
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "C2SModuleTracker VersionCode failed. (NameNotFoundException)");
		}
		catch (Exception e) {
			Log.d(TAG, "C2SModuleTracker VersionCode failed. (Exception)");
		}
	};
	
	public void setItemList(ArrayList<C2SRevenueInfo> list) {
		// Null or empty lists are ignored, so the manager's existing item list stays as it is.
		if (this.libTracking != null && list != null && list.size() > 0) {
			this.libTracking.SetItemList(list);
		}
	}
	
	public void setItemPid(String str_pid) {
		this.pid = str_pid;
	}
	
	public String getItemPid() {
		return this.pid;
	}
	
	public void setCurrentMarket(int market) {
		this.currentMarket = market;
	}
	
	public int getCurrentMarket() {
		return this.currentMarket;
	}
	
	public void reset() {
		if (this.libTracking != null) {
			this.libTracking.reset();
		}
	}
	
	@Override 
	public void onResumeInternal() {
		// Lifecycle calls are forwarded only when the manager exists.
		if (this.libTracking != null) {
			this.libTracking.onResume();
		}
	}
	
	@Override
	public void onPauseInternal() {
		if (this.libTracking != null) {
			this.libTracking.onPause();
		} 
	}
	
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onStartInternal() {
		if (this.libTracking != null) {
			this.libTracking.onStart();
		}
	}
	
	@Override
	public void onStopInternal() {
		if (this.libTracking != null) {
			this.libTracking.onStop();
		}
	}
	
	@Override
	public void onRestartInternal() {
	}
	
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}
	
	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
	}
}
