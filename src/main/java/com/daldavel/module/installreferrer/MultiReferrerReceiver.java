/*
 * Fans out each received broadcast: it first hands the intent to InstallReceiver, then to each
 * tracker receiver named in a string list. Each tracker class is loaded by name, created with its
 * no-argument constructor and given the same context and intent through onReceive, called by
 * reflection.
 */
package com.daldavel.module.installreferrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daldavel.module.activeuser.downloadcheck.InstallReceiver;

import java.lang.reflect.Method;

public class MultiReferrerReceiver extends BroadcastReceiver {
    
	String[] trackers = {"it.dorlatro.sdk.ReferrerReceiver", "com.adjust.sdk.AdjustReferrerReceiver", 
			"com.singular.sdk.SingularInstallReceiver"};
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        Log.i("MultiReferrerReceiver", "MultiReferrerReceiver onReceive");
		
		new InstallReceiver().onReceive(context, intent);
		
		sendReferrerDataToThirdparty(context, intent);
	}
	
	private void sendReferrerDataToThirdparty(Context context, Intent intent)
	{
		for(String tracker : trackers)
		{
			// Each tracker has its own try block, so a class absent from the build or a failing
			// call is logged and skipped while the rest still run.
			try
			{
				Class<?> receiverClass = Class.forName(tracker);
				Object receiver = receiverClass.newInstance();
		        Method method = receiverClass.getMethod("onReceive", Context.class, Intent.class);
		        method.invoke(receiver, context, intent);
		        Log.i("MultiReferrerReceiver", tracker + " onReceive");
			}
			catch(Exception e)
			{
				Log.w("MultiReferrerReceiver", tracker + " exception : " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
