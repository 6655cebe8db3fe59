/*
 * A pass-through activity that takes a deep-link URI or a push "action" extra from its launch
 * intent and hands it to C2SModuleEngagement.ProcessScheme as a small JSON object. It then decides
 * whether the app is already running. If it is not, it starts the package's launcher activity.
 * Either way it finishes itself. The running check reads the app's tasks where the platform allows
 * it, and otherwise falls back to whether C2SModule.weakActivity is set.
 */
package com.daldavel.module.engagement;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleEngagement;

import java.util.List;

import org.json.JSONObject;

public class C2SModuleEngagementRedirectActivity extends Activity {
	private String TAG = "C2SModuleEngagementRedirectActivity";
	private String inScheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "["+TAG+"] "+"onCreate");

		parseIntent();
	}

	/**
	 * Sets isRunningBaseActivity, starts the launch intent only when it stays false, and always
	 * calls finish().
	 */
	protected void launchActivity() {

		// true when the app's task is already running, so the launcher activity is not started again
		boolean isRunningBaseActivity = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		Intent launchIntent = getApplicationContext().getPackageManager()
				.getLaunchIntentForPackage(getApplicationContext().getPackageName());
		
		Log.i(TAG, "["+TAG+"] " + "launchIntent getClassName "+launchIntent.getComponent().getClassName());


		// On API 23 (M) and later, getAppTasks lists this app's own tasks without extra
		// permission. That is why the logs say "23 higher" or "23 under".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<ActivityManager.AppTask> allTask;
			allTask = am.getAppTasks();
			for (ActivityManager.AppTask task : allTask) {
				if (getApplicationContext().getPackageName().equalsIgnoreCase (
						task.getTaskInfo().baseActivity.getPackageName())) {
						// A task of this package with more than one activity counts as the app
						// already running, and the search stops there.
						if (task.getTaskInfo().numActivities > 1) {
							isRunningBaseActivity = true;
							Log.i(TAG, "["+TAG+"] "+"isRunningBaseActivity is true. (23 higher)");
							break;
						}
						else {
							// A task with a single activity counts as running only when C2SModule
							// holds an activity reference. The loop keeps going in this case.
							if (C2SModule.weakActivity == null)	Log.i(TAG, "["+TAG+"] "+"weakActivity is null");
							else {
								isRunningBaseActivity = true;
								Log.i(TAG, "["+TAG+"] "+"weakActivity is not null");
							}
						}

				}
			}
		}
		else if(checkCallingOrSelfPermission("android.permission.GET_TASKS") == PackageManager.PERMISSION_GRANTED) {
			// Below API 23, getRunningTasks needs GET_TASKS, which is checked first, and only the
			// 20 most recent tasks are examined.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(20);
			for (ActivityManager.RunningTaskInfo task: taskInfo) {
				if (getApplicationContext().getPackageName().equalsIgnoreCase (
						task.baseActivity.getPackageName()  )) {
						if (task.numActivities > 1) {
							isRunningBaseActivity = true;
							Log.i(TAG, "["+TAG+"] "+"isRunningBaseActivity is true. (23 under)");
							break;
						}
						else {
							if (C2SModule.weakActivity == null)	Log.i(TAG, "["+TAG+"] "+"weakActivity is null");
							else {
								isRunningBaseActivity = true;
								Log.i(TAG, "["+TAG+"] "+"weakActivity is not null");
							}
						}

				}
			}
		}
		else{
			// With no task information available, the decision rests only on whether
			// C2SModule.weakActivity is set.
			Log.i(TAG, "["+TAG+"] "+"sendBroadcast call. (23 under)");

			if(C2SModule.weakActivity == null) Log.i(TAG, "["+TAG+"] "+"weakActivity is null.");
			else { isRunningBaseActivity = true; Log.i(TAG, "["+TAG+"] "+"weakActivity is not null."); }
		}

		if(!isRunningBaseActivity) {
			startActivity(launchIntent);
		}
		finish();
	}

	/**
	 * A data URI takes priority over extras. A non-null "action" extra is used only when there is
	 * no URI.
	 */
	protected void parseIntent() {
		Intent intent = getIntent();
		
		if (intent != null) {
			Uri uriData = intent.getData();
			Bundle bundleData = intent.getExtras();

			if (uriData != null) {
				inScheme = uriData.toString();
				callEngagement();
		        Log.i(TAG, "["+TAG+"] "+"inScheme : " + inScheme);
				
				// The URI is cleared from the intent after it is forwarded, and the extras are
				// replaced with an empty Bundle below. A later read of this intent then no longer
				// carries the scheme.
				intent.setData(null);
				launchActivity();
			}
			else if (bundleData != null) {
				final String pushAction = bundleData.getString("action");
				Log.i(TAG, "["+TAG+"] "+"pushAction : " + pushAction);

				if (pushAction != null) {
					inScheme = pushAction;
					callEngagement();
					
					intent.replaceExtras(new Bundle());
					launchActivity();
				}
			}
		}
		// With neither a data URI nor an action extra, the app is still started and this screen closed.
		if (!isFinishing()) launchActivity();
	}
	
	protected void callEngagement() {
		// JSONObject.quote escapes the value, so a scheme such as a"b becomes {"scheme":"a\"b"}.
		String sendargument = "{\"scheme\":" + JSONObject.quote(inScheme) + "}";
		Log.i(TAG, "["+TAG+"] "+"sendargument " + sendargument );
		C2SModuleEngagement.ProcessScheme(sendargument);
	}
}
