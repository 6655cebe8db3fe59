/*
 * Opens Android share choosers for text or images on the current Activity and reports the result
 * through a PlatformHelperListener. Each share call stores its listener in a static field, then
 * starts the chooser with its own request code. The host must forward onActivityResult here so
 * that the stored listener receives the result. Only one listener is kept, so a second share
 * started before the first returns replaces it. When no Activity is available, the listener is
 * told false at once.
 */
package com.daldavel.module.hivepromotion.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.PlatformHelper;
import com.daldavel.module.hivepromotion.base.Logger;

import java.util.ArrayList;

public class PlatformHelperImpl {


	private static final int REQUEST_CODE_SHARE_TEXT = 1623;
	private static final int REQUEST_CODE_SHARE_MEDIA = 1624;

	/**
	 * Listener of the most recent share call, shared by both share kinds.
	 */
	private static PlatformHelper.PlatformHelperListener mPlatformHelperListener;
	
    private static final PlatformHelperImpl platformHelperImpl = new PlatformHelperImpl();
    private static Context context = null;
    
    /**
     * Copies Configuration's context on the first call that finds one; later calls keep that
     * context.
     */
    public static PlatformHelperImpl getInstance() {
    	if(context == null)
    		context = Configuration.getContext();
    	
        return platformHelperImpl;
    }

	public void shareText(String m_sText, PlatformHelper.PlatformHelperListener m_Listener) {
		mPlatformHelperListener = m_Listener;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/*");
		intent.putExtra(Intent.EXTRA_TEXT, m_sText);

		Activity activity = Configuration.getActivity();
		if( activity != null) {
			activity.startActivityForResult(Intent.createChooser(intent, "Share"),
					REQUEST_CODE_SHARE_TEXT);
		}
		else {
			Log.e("HIVE", "PlatformHelperImpl shareText activity is null.");
			if (m_Listener != null) {
				m_Listener.onShare(false);
			}
		}
	}

	public void shareMedia(String[] m_sFiles, String m_sText, PlatformHelper.PlatformHelperListener m_Listener) {

		mPlatformHelperListener = m_Listener;

		ArrayList<Uri> uris = new ArrayList<Uri>();

		// Uri.parse throws NullPointerException for a null entry, which is printed and skipped, so
		// the shared list can be shorter than the input. A null array itself is not caught.
		for (String uri_string : m_sFiles) {
			try {
				uris.add(urifromString(uri_string));
			}
			catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		
		Logger.d("uris to string() : " + uris.toString());
		
		

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		if (!TextUtils.isEmpty(m_sText)) {
			intent.putExtra(Intent.EXTRA_TEXT, m_sText);
		}

		intent.setType("image/*");

		Activity activity = Configuration.getActivity();
		if( activity == null ) {
			Log.e("HIVE", "PlatformHelperImpl shareMedia activity is null.");
			if (m_Listener != null) {
				m_Listener.onShare(false);
			}
		}
		else {
			Configuration.getActivity().startActivityForResult(Intent.createChooser(intent, "Share"),
					REQUEST_CODE_SHARE_MEDIA);			
		}
	}

	private static Uri urifromString(String uri_string)
			throws NullPointerException {
			return Uri.parse(uri_string);
	}

	public void onActivityResult(Activity act, int requestCode, int resultCode,
			Intent data) {
		
		Logger.d(PlatformHelper.TAG, "onActivityResult :: requestCode : " 
				+ " " + requestCode + ", resultCode : " + resultCode);
		
		// Request codes other than the two share codes are ignored, and nothing is reported when
		// no listener is stored.
		switch (requestCode) {

		case REQUEST_CODE_SHARE_TEXT:
		case REQUEST_CODE_SHARE_MEDIA: {

			if (mPlatformHelperListener != null) {

				// both OK and CANCELED count as shared; any other result is a failure
				switch (resultCode) {

				case Activity.RESULT_OK:
				case Activity.RESULT_CANCELED:
					mPlatformHelperListener.onShare(true);
					break;

				default:
					mPlatformHelperListener.onShare(false);
					break;

				}

			}
			break;
		}

		}

	}

}
