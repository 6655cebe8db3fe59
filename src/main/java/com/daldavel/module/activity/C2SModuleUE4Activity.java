/*
 * A NativeActivity that registers itself in C2SModule.weakActivity when constructed and passes
 * each lifecycle, result, intent, focus and permission callback on to the matching static
 * C2SModule method.
 */
package com.daldavel.module.activity;

import android.app.NativeActivity;
import android.content.Intent;

import com.daldavel.module.C2SModule;

import java.lang.ref.WeakReference;

public class C2SModuleUE4Activity extends NativeActivity {
	
    public C2SModuleUE4Activity() {
        // A weak reference lets C2SModule reach this activity without keeping it alive after it is
        // destroyed; it is set before VMInitialize runs.
        C2SModule.weakActivity = new WeakReference<>(this);
    	
        C2SModule.VMInitialize();
    }
	
	@Override
	protected void onResume() {
		// Start, restart, resume and focus calls go to C2SModule after super; pause, stop and
		// destroy calls go before super.
		super.onResume();
		
		C2SModule.onResume();
	}
	
	@Override
	protected void onPause() {
		C2SModule.onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		C2SModule.onActivityResult(requestCode,resultCode,data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		C2SModule.onStart();
	}
	
	@Override
	protected void onStop() {
		C2SModule.onStop();
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		C2SModule.onRestart();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		C2SModule.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		

		C2SModule.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		C2SModule.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// C2SModule takes these arguments in a different order, with requestCode last.
		C2SModule.onRequestPermissionsResult(permissions, grantResults, requestCode);
	}
}
