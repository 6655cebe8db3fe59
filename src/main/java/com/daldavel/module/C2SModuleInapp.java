/*
 * Connects the app's in-app purchase calls to the InApp library and turns the library's callbacks
 * back into C2SModuleArgument results. Each public static operation (RequestBalance, Prepare,
 * Restore, Purchase, Finish) takes either a JSON string parsed with gson or a ready argument. It
 * falls back to a handler that reports to delegate, then drives libInApp on the instance reached
 * through inapp. Prepare, Restore and Purchase put their handler into the shared static
 * completionHandler, which FnIapCB reads when the library later reports a purchase or restore,
 * posting the report to the UI thread through weakActivity. initialize must run before the
 * operations, because it configures the library, creates the helper and decides googlePlay_Lebi;
 * the lifecycle overrides pass activity events on to libInApp.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.inapp.LicenseCallback;

import java.util.ArrayList;

public class C2SModuleInapp extends C2SModule {

	/**
	 * Created in the constructor with a new FnIapCB as its callback; the lifecycle forwarders
	 * still check it for null before use.
	 */
	public InApp libInApp = null; 
	/**
	 * Built by initialize from its argument; Restore and Purchase call isExistRestoreData on
	 * inapp.helper, so they need an initialize to have run on that instance first.
	 */
	C2SModuleInappHelper helper;
	/**
	 * Set true by initialize only when the helper's target is 11, the case where a license
	 * authorization is started and its callbacks, not initialize's return value, complete the
	 * pending SocialInitialize request.
	 */
	public boolean asyncInitialize = false;
	/**
	 * Turned on by initialize when the helper returns target 99; RequestBalance and Prepare answer
	 * NotSupported unless it is true.
	 */
	public boolean googlePlay_Lebi = false;
	
	/**
	 * Shared by every instance and overwritten by each Prepare and Restore call and by each
	 * Purchase that reaches the store; FnIapCB sends purchase and restore results to the latest
	 * handler stored here and uses delegate only while it is null.
	 */
	public static C2SModuleCompletionHandler completionHandler = null;

	/**
	* Request balance.
	* 
	* @param jsonArg
	* 		Json string.
	*/
	public static C2SModuleError RequestBalance(String jsonArg)
	{
		C2SModuleArgument arg = null;
		try
		{
			// A null or empty string leaves arg null, which the two-argument overload replaces
			// with an empty argument, so missing JSON is not an error.
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			// Any gson failure, such as malformed JSON, is returned at once as InvalidJsonFormat
			// carrying the exception message, and no request reaches the library.
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return RequestBalance(arg, null);	
	}

	/**
	* Request balance.
	* 
	* @param jsonArg
	* 		Json string.
	* @param handler
	* 		Block to be called, when balance is received.<br>
	*/
	public static C2SModuleError RequestBalance(String jsonArg, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		try
		{
			// Same parsing rules as the one-argument overload, but the given handler is passed on,
			// so the result goes to it instead of to delegate.
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return RequestBalance(arg, handler);	
	}

	/**
	* Request balance.
	* 
	* @param arg
	* 		balance argument.
	*/
	public static C2SModuleError RequestBalance(C2SModuleArgument arg)
	{
		// A null handler makes the result go to delegate tagged InappRequestBalance.
		return RequestBalance(arg, null);	
	}

	/**
	* Request balance.
	* 
	* @param arg
	* 		balance argument.
	* @param handler
	* 		Block to be called, when balance is received.<br>
	* 
	* @return	
	* 		error object.
	*/
	public static C2SModuleError RequestBalance(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
	{
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappRequestBalance, arg, error);
				}
			};
		}
		
		// Final copies so the anonymous Runnable below can capture them.
		final C2SModuleArgument userArg = arg;
		final C2SModuleCompletionHandler handlerForCompletion = handler;

		if (inapp.googlePlay_Lebi) {
			// The uid is read on the calling thread, before the worker starts.
			final String uid = userArg.getString("uid");
			// The balance request blocks, so it runs off the calling thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The balance is stored under "value" in the caller's own argument object
						// and the handler runs on this worker thread, not on the UI thread as
						// FnIapCB results do; if iapRequestBalance throws, the trace is printed
						// and the handler is not called for this request.
						int balance = inapp.libInApp.iapRequestBalance(uid);
						userArg.putData("value", balance);
						handlerForCompletion.onComplete(userArg, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			// This no-argument error comes back as soon as the worker is started, before the
			// balance is known.
			return new C2SModuleError();
		} else {
			// Without googlePlay_Lebi no thread is started and the handler is not called.
			return new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);		
		}
	}

	/**
	* Prepare inapp.
	* 
	* @param jsonArg
	* 		Json string.
	* 		Json data
	*/
	public static C2SModuleError Prepare(String jsonArg)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		// With no handler the default set up below reports to delegate as InappPrepare.
		return Prepare(arg, null);	
	}

	/**
	* Prepare inapp.<br>
	* 
	* 
	* @param jsonArg
	* 		Json string.
	* @param handler
	* 		Block to be called, when complete prepare inapp.<br>
	*/	
	public static C2SModuleError Prepare(String jsonArg, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Prepare(arg, handler);	
	}


	/**
	* Prepare inapp.
	* 
	* @param arg
	* 		prepare argument.
	*/	
	public static C2SModuleError Prepare(C2SModuleArgument arg)
	{
		return Prepare(arg, null);	
	}

	/**
	* Prepare inapp.
	* 
	* @param arg
	* 		prepare argument.
	* @param handler
	* 		Block to be called, when complete prepare inapp.<br>
	* 
	* @return	
	* 		error object.
	*/	
	public static C2SModuleError Prepare(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
	{
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappPrepare, arg, error);
				}
			};
		}
		
		// Stored before the market check, so even a NotSupported Prepare replaces the handler that
		// later purchase and restore callbacks will use.
		completionHandler = handler;

		if (C2SModuleInapp.inapp.googlePlay_Lebi) {
			
			// The handler also travels with PrepareTargetCallback, which answers through it once
			// the library reports the selected target; this call returns before that happens.
			inapp.libInApp.iapSelectTarget(new PrepareTargetCallback(arg, handler));
			
			return new C2SModuleError();
		} else {
			return new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);		
		}
	}
	
	
	/**
	 * Receives the InApp library's asynchronous results; every method builds its argument on the
	 * calling thread and then posts the report to the UI thread with
	 * weakActivity.get().runOnUiThread.
	 */
	private class FnIapCB implements InAppCallback{
		
		/**
		* Get information of product.
		*/
		@Override
		public void GET_ITEM_LIST(String pid, int result, String productTitle,String productPrice, Object obj) {
			// The item data comes only from obj, which is cast to an InAppCallback.ItemList array.
			final InAppCallback.ItemList arrItem[] = (InAppCallback.ItemList[])obj;
			final int size = arrItem.length;
			// An empty array is reported under InappDescription as an InvalidArg error with a null
			// argument.
			if( size == 0){
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, null, new C2SModuleError("item list is empty", C2SModuleError.Code.InvalidArg));
					}
				});
			}
			else{
				
				ArrayList<C2SModuleArgument> list = new ArrayList<C2SModuleArgument>();
				
				// Each item becomes an argument with six keys; for example, two items yield a
				// two-element Object array stored under "list".
				for(int i=0; i<size; ++i){
					C2SModuleArgument item = new C2SModuleArgument();
					item.put("pid", arrItem[i].productID);
					item.put("formattedString", arrItem[i].formattedString);	
					item.put("localizedDescription", arrItem[i].localizedDescription);	
					item.put("localizedTitle", arrItem[i].localizedTitle);	
					item.put("currencyCode", arrItem[i].currencyCode);
					item.put("amountMicros", arrItem[i].amountMicros);
					
					list.add(item);
				}

				final C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("list", list.toArray(new Object[size]));
				
				// Item lists always go to delegate; completionHandler is not consulted here.
				weakActivity.get().runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, delegateArg, null);
					}
				});
			}
		}
		
		/**
		* Result of buy product success.(with transaction Id, after buy)
		*/	
		@Override
		public void BUY_SUCCESS(String pid, int result, String hubuid1,String hubtransactionid, Object obj) {
			// additionalInfo and transactionId both carry the hub transaction id, and quantity
			// carries the result code the library passed in.
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", result);
			delegateArg.put("additionalInfo", hubtransactionid);
			delegateArg.put("transactionId", hubtransactionid);
			
			C2SModuleArgument receipt = new C2SModuleArgument();
			// receipt data here...
			String[] param = (String[]) obj;
			// obj is a String array whose element 0 is the store number as decimal text, and that
			// number picks which fixed slots are copied into receipt. For example "15" copies
			// param[35] and param[36] as GOOGLEPLAY_RECEIPT and GOOGLEPLAY_SIGNATURE, "10" reads
			// up to param[40] so the array needs at least 41 elements, and a number with no case,
			// such as 1 or 14, leaves receipt empty. A non-numeric element 0 makes parseInt throw.
			switch (Integer.parseInt(param[0])) {
				case 0:
					break;
				case 2:		// Tstore
					receipt.put("TSTORE_TRANSACTION", param[4]);
					break;
				case 3:		// OllehMarket
					receipt.put("OLLEHMARKET_TRANSACTIONID", param[6]);
					receipt.put("OLLEHMARKET_DATELOCAL", param[7]);
					break;
				case 4:		// OzStore
					receipt.put("OZSTORE_DATELOCAL", param[8]);
					break;
				case 5:		// 3party
					receipt.put("THIRDPARTY_ADDITIONALINFO", param[9]);
					break;
				case 6:		// Qiip
					receipt.put("QIIP_DATELOCAL", param[10]);
					break;
				case 7:		// HAMI
					receipt.put("HAMI_DATELOCAL", param[11]);
					break;
				case 8:		// Lebi
					receipt.put("LEBI_BILLINGNUM", param[12]);
					break;
				case 9:		// Plasma
					receipt.put("PLASMA_PAYMENTID", param[13]);
					receipt.put("PLASMA_PURCHASEID", param[14]);
					receipt.put("PLASMA_ITEMID", param[15]);
					receipt.put("PLASMA_VERIFYURL", param[16]);
					receipt.put("PLASMA_PARAM1", param[17]);
					receipt.put("PLASMA_PARAM2", param[18]);
					receipt.put("PLASMA_PARAM3", param[19]);
					receipt.put("PLASMA_PURCHASEDATE", param[20]);
					break;
				case 10:	// Amazon
					receipt.put("AMAZON_PRODUCTID", param[21]);
					receipt.put("AMAZON_USERID", param[22]);
					receipt.put("AMAZON_RECEIPTID", param[23]);
					receipt.put("AMAZON_REQUESTID", param[24]);
					receipt.put("AMAZON_MARKETPLACE", param[40]);
					break;
				case 11:	// AppStore_Kddi
					receipt.put("KDDI_TRANSACTION", param[25]);
					receipt.put("KDDI_SIGNATURE", param[26]);
					break;
				case 12:	// MM.net
					receipt.put("MM_ORDERID", param[27]);
					receipt.put("MM_PURCHASEDATE", param[28]);
					break;
				case 13:	// Mbiz
					receipt.put("MBIZ_EMONEY", param[29]);
					receipt.put("MBIZ_PURCHASEDATE", param[30]);
					break;
				case 15:	// GooglePlay_Lebi
					receipt.put("GOOGLEPLAY_RECEIPT", param[35]);
					receipt.put("GOOGLEPLAY_SIGNATURE", param[36]);
					break;
			}
			delegateArg.put("receipt", receipt);
			
			// The most recently stored handler wins; delegate gets InappPurchase only when none
			// has been stored.
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( completionHandler != null )
						completionHandler.onComplete(delegateArg, null);
					else
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, null);
				}
			});
		}
		
		/**
		* Result of buy product failed.(with transaction Id, after buy)
		*/
		@Override
		public void BUY_FAILED(String pid, int result, String string_result, String hubtransactionid, Object obj) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", result);
			delegateArg.put("additionalInfo", hubtransactionid);
			delegateArg.put("transactionId", hubtransactionid);
			
			// obj must be an ErrorStateValue; its message, code and value are folded into a single
			// error text.
			final ErrorStateValue stateValue = (ErrorStateValue)obj;
			
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For example errorMsg "denied", errorCode 3 and errorValue "x" give "denied
					// (3: x)", reported as FailOperation.
					final C2SModuleError error = new C2SModuleError(stateValue.errorMsg + " ("+stateValue.errorCode + 
							": " +stateValue.errorValue + ")", C2SModuleError.Code.FailOperation);
					if( completionHandler != null )
						completionHandler.onComplete(delegateArg, error);
					else
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, delegateArg, error);
				}
			});
		}
		
		/**
		* Result of buy product Canceled.(with transaction Id, after buy)
		*/
		@Override
		public void BUY_CANCELED(String pid, int result, String string_result,String hubtransactionid, Object obj) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", result);
			delegateArg.put("additionalInfo", hubtransactionid);
			delegateArg.put("transactionId", hubtransactionid);

			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// obj is joined as text, so a null obj shows as "null"; cancellation uses
					// CancelOperation rather than FailOperation.
					final C2SModuleError error = new C2SModuleError("BUY_CANCELED : "+obj,C2SModuleError.Code.CancelOperation);
					if( completionHandler != null )
						completionHandler.onComplete(delegateArg, error);
					else
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, error);
				}
			});
		}
		
		/**
		* Result of restore product success.
		*/
		@Override
		public void RESTORE_SUCCESS(String pid, int result, String hubuid1, String hubtransactionid, Object obj) {
			
			// TextUtils.isEmpty is true for null or "", and that case completes with a null
			// argument and null error without parsing any receipt.
			if( TextUtils.isEmpty(pid) ) {
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( completionHandler != null )
							completionHandler.onComplete(null, null);
						else
							delegate.C2SModuleResult(C2SModuleApi.InappRestore, null, null);
					}
				});
			}
			else {
				final C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("pid", pid);
				delegateArg.put("quantity", result);
				delegateArg.put("additionalInfo", hubtransactionid);
				delegateArg.put("transactionId", hubtransactionid);

				C2SModuleArgument receipt = new C2SModuleArgument();
				
				// receipt data here...
				String[] param = (String[]) obj;
				// Same store-number switch and slot layout as in BUY_SUCCESS; both switches have
				// to change together when a store's slots change.
				switch (Integer.parseInt(param[0])) {
					case 0:
						break;
					case 2:		// Tstore
						receipt.put("TSTORE_TRANSACTION", param[4]);
						break;
					case 3:		// OllehMarket
						receipt.put("OLLEHMARKET_TRANSACTIONID", param[6]);
						receipt.put("OLLEHMARKET_DATELOCAL", param[7]);
						break;
					case 4:		// OzStore
						receipt.put("OZSTORE_DATELOCAL", param[8]);
						break;
					case 5:		// 3party
						receipt.put("THIRDPARTY_ADDITIONALINFO", param[9]);
						break;
					case 6:		// Qiip
						receipt.put("QIIP_DATELOCAL", param[10]);
						break;
					case 7:		// HAMI
						receipt.put("HAMI_DATELOCAL", param[11]);
						break;
					case 8:		// Lebi
						receipt.put("LEBI_BILLINGNUM", param[12]);
						break;
					case 9:		// Plasma
						receipt.put("PLASMA_PAYMENTID", param[13]);
						receipt.put("PLASMA_PURCHASEID", param[14]);
						receipt.put("PLASMA_ITEMID", param[15]);
						receipt.put("PLASMA_VERIFYURL", param[16]);
						receipt.put("PLASMA_PARAM1", param[17]);
						receipt.put("PLASMA_PARAM2", param[18]);
						receipt.put("PLASMA_PARAM3", param[19]);
						receipt.put("PLASMA_PURCHASEDATE", param[20]);
						break;
					case 10:	// Amazon
						receipt.put("AMAZON_PRODUCTID", param[21]);
						receipt.put("AMAZON_USERID", param[22]);
						receipt.put("AMAZON_RECEIPTID", param[23]);
						receipt.put("AMAZON_REQUESTID", param[24]);
						receipt.put("AMAZON_MARKETPLACE", param[40]);
						break;
					case 11:	// AppStore_Kddi
						receipt.put("KDDI_TRANSACTION", param[25]);
						receipt.put("KDDI_SIGNATURE", param[26]);
						break;
					case 12:	// MM.net
						receipt.put("MM_ORDERID", param[27]);
						receipt.put("MM_PURCHASEDATE", param[28]);
						break;
					case 13:	// Mbiz
						receipt.put("MBIZ_EMONEY", param[29]);
						receipt.put("MBIZ_PURCHASEDATE", param[30]);
						break;
					case 15:	// GooglePlay_Lebi
						receipt.put("GOOGLEPLAY_RECEIPT", param[35]);
						receipt.put("GOOGLEPLAY_SIGNATURE", param[36]);
						break;
				}
				delegateArg.put("receipt", receipt);

				// Falls back to delegate as InappRestore only when no handler has been stored.
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( completionHandler != null )
							completionHandler.onComplete(delegateArg, null);
						else
							delegate.C2SModuleResult(C2SModuleApi.InappRestore, delegateArg, null);
					}
				});
			}
		}
		
		/**
		* Result of purchase update.
		*/
		@Override
		public void PURCHASE_UPDATED(String pid, int result, String string_result, String hubtransactionid, Object obj) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", result);
			delegateArg.put("additionalInfo", hubtransactionid);
			delegateArg.put("transactionId", hubtransactionid);
			
			// Purchase updates always go to delegate as InappUpdated, bypassing completionHandler.
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					delegate.C2SModuleResult(C2SModuleApi.InappUpdated, delegateArg, null);
				}
			});
		}
		
	}
	
	/**
	 * Binds libInApp to the activity held by weakActivity and to a new FnIapCB, so an activity
	 * must be available there when the module is constructed.
	 */
	public C2SModuleInapp()
	{
		libInApp = new InApp(weakActivity.get(), new FnIapCB());
	}
	
	/**
	 * Configures and starts libInApp from arg. It returns a no-argument error once started,
	 * InvalidArg when pidList is absent, or the error object handed to helper.getTarget when the
	 * target is -1.
	 */
	public  C2SModuleError initialize(C2SModuleArgument arg) {
		// The app id comes from AppInfo unless arg supplies "inappId".
		String appId = AppInfo.getInstance().getAppId();
		if (arg.containsKey("inappId")) {
			appId = arg.getString("inappId");
		}
		
		boolean isLogged = arg.getBoolean("showLog");
		boolean isStage = arg.getBoolean("useStaging");
		boolean useAutoVerify = arg.getBoolean("autoVerify");
		
		String[] pids = null;
		// Only a missing pidList is rejected below, so an empty array passes. Copying stops at the
		// first non-String element and leaves later slots null, so ["a", 5, "b"] becomes ["a",
		// null, null].
		Object nativePid[] = (Object[])arg.getObject("pidList");
		if (nativePid != null) {
			pids = new String[nativePid.length];

			int index = 0;
			for (Object object : nativePid) {
				if (object instanceof String) {
					pids[index] = (String)object;
					index++;
				} else {
					break;
				}
			}
		}
		
		if (pids == null) {
			return new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
		} else {
			// Logging and the test server are set up before iapInitialize, which comes last.
			libInApp.setLogged(isLogged);

			if(isStage) {
				libInApp.iapUseTestServer();
			}

			helper = new C2SModuleInappHelper(arg);
			
			// Market
			C2SModuleError resError = new C2SModuleError();
			// getTarget may write an error into resError; that object is returned when the target
			// is -1, and then the library is not initialized.
			int target = helper.getTarget(resError);
			
			Log.e("Social init ", "target : " + target);

			if( -1 != target ) {
				// Target 99 is rewritten to 15, the same number as the GooglePlay_Lebi case of the
				// receipt switch, and saved in the helper; googlePlay_Lebi then enables
				// RequestBalance and Prepare.
				if( 99 == target ) {
					googlePlay_Lebi = true;
					target = 15;
					inapp.helper.setInappTarget(target);
				}
				
				// For target 11 the license check is requested before iapInitialize. Its callbacks
				// set social.initStatus and pop the pending SocialInitialize handler, with the DID
				// and authorization flag on success or FailInitialization on failure.
				if (11 == target)
				{
					asyncInitialize = true;
					
					libInApp.iapAuthorizeLicense(new LicenseCallback() {
						@Override
						public void AUTHORIZE_LICENSE_FAILED(Object o)
						{
							social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;

							C2SModuleError error = new C2SModuleError("AUTHORIZE_LICENSE_FAILED", C2SModuleError.Code.FailInitialization);
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
						}
						
						@Override
						public void AUTHORIZE_LICENSE_SUCCESS(Object o)
						{
							social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.Initted;

							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("isAuthorized", social.isAuthorized);
							delegateArg.put("did", ActiveUser.getDID());

							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
						}
					});
				}
				else
					asyncInitialize = false;

				// Reached for every target other than -1, including 11, whose license result may
				// still be pending.
				libInApp.iapInitialize(target, pids, appId, useAutoVerify);
				return new C2SModuleError();
			}
			return resError;
			
		}
	}
	
	/**
	 * Ends any store session before starting a new one; Restore and Purchase call this before each
	 * request.
	 */
	public void StoreStart() {
		libInApp.iapStoreEnd();
		libInApp.iapStoreStart();
	}
	/**
	 * Restore inapp purchase data.<br>
	 * 
	 * @param jsonArg
	 * 		Json string.
	 */	
	public static C2SModuleError Restore(String jsonArg)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Restore(arg, null);	
	}
	
	/**
	 * Restore inapp purchase data.<br>
	 * 
	 * @param jsonArg
	 * 		Json string.
	 * @param handler
	 * 		Block to be called, when complete restore inapp.<br>
	 */	
	public static C2SModuleError Restore(String jsonArg, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Restore(arg, handler);	
	}
	/**
	 * Restore inapp purchase data.<br>
	 * 
	 * @param arg
	 * 		add on argument.<br>		
	 */	
	public static C2SModuleError Restore(C2SModuleArgument arg)
	{
		return Restore(arg, null);	
	}
	
	/**
	 * Restore inapp purchase data.<br>
	 * 
	 * @param arg
	 * 		add on argument.<br>
	 * @param handler
	 * 		Block to be called, when complete restore inapp purchase data.<br>
	 * 
	 * @return	
	 * 		error object.
	 */	
	public static C2SModuleError Restore(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
	{
		if (arg == null)
			arg = new C2SModuleArgument();

		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappRestore, arg, error);
				}
			};
		}
		// Stored so that RESTORE_SUCCESS reports through this handler.
		completionHandler = handler;
		
		// Both branches restart the store, but only when the helper reports no pending restore
		// data is iapRestoreItem called with social.vid.
		boolean isDataExist = inapp.helper.isExistRestoreData();
		if( isDataExist ){
			inapp.StoreStart();
		}else{
			inapp.StoreStart();
			inapp.libInApp.iapRestoreItem(social.vid);
		}
		
		return new C2SModuleError();

	}
	
	/**
	 * Request pid (with argument)<br>
	 * 
	 * @param jsonArg
	 * 		Json string.
	 */	
	public static C2SModuleError Purchase(String jsonArg)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Purchase(arg, null);	
	}
	/**
	 * Request pid (with argument & completion Block)<br>
	 * 
	 * @param jsonArg
	 * 		Json string.
	 * @param handler
	 * 		Block to be called, when success request pid.<br>
	 */	
	public static C2SModuleError Purchase(String jsonArg, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Purchase(arg, handler);	
	}
	/**
	* Request pid<br>
	* 
	* @param arg
	* 		상품 pid.<br>
	*/	
	public static C2SModuleError Purchase(C2SModuleArgument arg)
	{
		return Purchase(arg, null);	
	}

	
	/**
	* Request pid<br>
	* 
	* @param arg
	* 		상품 pid.<br>
	* @param handler
	* 		Block to be called, when success request pid.<br>
	*/	
	public static C2SModuleError Purchase(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
	{
		// Assigned exactly once on every path, which the final declaration makes the compiler
		// check.
		final C2SModuleError error;
		
		// A null social.vid stops the purchase before the argument or handler is looked at.
		if (social.vid == null)
		{
			error  = new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
		}
		else
		{

			if (arg == null) {
				arg = new C2SModuleArgument();
			}
			
			if (handler == null) {
				handler = new C2SModuleCompletionHandler() {
					@Override
					public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, arg, error);
					}
				};
			}
			
			String productId = null;
			productId = arg.getString("pid");
			
			if (productId == null)
			{
				error = new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
			}
			else {

				// Pending restore data blocks a new purchase with OperationPending, and
				// completionHandler keeps its previous value.
				boolean isDataExist = inapp.helper.isExistRestoreData();
				if( isDataExist ){
					error = new C2SModuleError("need restore", C2SModuleError.Code.OperationPending);
				}else {
					// The handler is stored before the store restarts and the buy is issued, so a
					// callback from that buy finds it.
					completionHandler = handler;
					
					
					inapp.StoreStart();
					// The transaction id is taken from additionalInfo, then from transactionId,
					// and otherwise from the current time in milliseconds as decimal text.
					String hubTransactionId = arg.getString("additionalInfo");
					
					if( TextUtils.isEmpty(hubTransactionId) )
					{	
						hubTransactionId = arg.getString("transactionId");
					}
					
					if( TextUtils.isEmpty(hubTransactionId) )
					{	
						hubTransactionId = String.valueOf(System.currentTimeMillis());
					}		
					
					// Quantity defaults to 1 when the key is absent.
					int count = 1;
					if(arg.containsKey("quantity")){
						count = arg.getInteger("quantity");
					}
					// The buy is issued with social.uid, while the login check above tests
					// social.vid.
					inapp.libInApp.iapBuyItem(productId, count, social.uid, hubTransactionId);
					
					error = new C2SModuleError();
				}
			}
		}
		return error;
	}
	/**
	 * Close inapp after tx<br>
	 * 
	 * @param jsonArg
	 * 		Json string.
	 */	
	public static C2SModuleError Finish(String jsonArg)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Finish(arg, null);	
	}
	
	/**
	 * Close inapp after tx<br>
	 * 
	 * @param jsonArg
	 * 		Json string.
	 * @param handler
	 * 		Block to be called, when close inapp.<br>
	 */	
	public static C2SModuleError Finish(String jsonArg, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		try
		{
			if ( (jsonArg != null) && (!jsonArg.isEmpty()) )
			{
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			}
			
		}
		catch(Exception e)
		{
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Finish(arg, handler);	
	}

	/**
	 * Call after tx.<br>
	 * 
	 * @param arg
	 * 		add on argument.<br>
	 */	
	public static C2SModuleError Finish(C2SModuleArgument arg)
	{
		return Finish(arg, null);	
	}
	
	/**
	 * Call after tx.<br>
	 * 
	 * @param arg
	 * 		add on argument.<br>		
	 * @param handler
	 * 		Block to be called, when close inapp.<br>
	 * 
	 * @return	
	 * 		error object.
	 */	
	public static C2SModuleError Finish(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
	{
		
		if (arg == null)
			arg = new C2SModuleArgument();
		
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappFinish, arg, error);
				}
			};
		}
		
		final C2SModuleCompletionHandler handlerForCompletion = handler;
		
		// Ends the buy on the library, then posts the handler with a null argument and null error;
		// this path does not consult completionHandler.
		inapp.libInApp.iapBuyFinish();
		
		weakActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handlerForCompletion.onComplete(null, null);
			}
		});
		
		return new C2SModuleError();
	}
	
	/**
	 * The lifecycle overrides from here on pass the matching activity event to libInApp, skipping
	 * it while the field is null.
	 */
	@Override
	public void onResumeInternal()
	{
		if (libInApp != null)
		    libInApp.onActivityResumed();
	}
	@Override
	public void onPauseInternal()
	{
		if (libInApp != null)
		    libInApp.onActivityPaused();
	}
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data)
	{
		// Request code, result code and intent are passed through unchanged.
		if (libInApp != null)
			libInApp.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onStartInternal()
	{
		if (libInApp != null)
			libInApp.onActivityStarted();
	}
	@Override
	public void onStopInternal()
	{
		if (libInApp != null)
			libInApp.onActivityStopped();
	}
	@Override
	public void onRestartInternal()
	{
		if (libInApp != null)
			libInApp.onActivityRestarted();
	}
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus)
	{
		// The focus flag is passed on as received.
		if (libInApp != null)
			libInApp.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onNewIntentInternal(Intent intent)
	{
		if (libInApp != null)
			libInApp.onNewIntent(intent);
	}
	@Override
	public void onDestroyInternal()
	{
		// Destruction is forwarded like the other events, and libInApp itself is kept.
		if (libInApp != null)
			libInApp.onActivityDestroyed();
	}
}
