/*
 * Keeps one in-memory Properties table of in-app purchase state (the pending purchase transaction,
 * its product id and store extras, and the selected market) and saves it to a private app file.
 * setStaging picks the file name for the live, staging or sandbox server. loadProperties and
 * storeProperties read that name each time they run, so setStaging should come first. Callers get
 * the shared instance, load once, then read, set or remove keys, and call storeProperties to write
 * the whole table back.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class HiveIAPProperties {	
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	/**
	 * Created on first use, so every caller of getInstance works on the same Properties table.
	 */
	private volatile static HiveIAPProperties mInstance = null;
	private static final String LIVE_HIVEIAP_PROPERTIES = "hiveiap.props";
	private static final String STAGING_HIVEIAP_PROPERTIES = "test-hiveiap.props";
	private static final String SANDBOX_HIVEIAP_PROPERTIES = "sandbox-hiveiap.props";
	/**
	 * File name read by loadProperties and storeProperties on each call; it stays the live name
	 * until setStaging changes it.
	 */
	protected static String TARGET_HIVEIAP_PROPERTIES  = LIVE_HIVEIAP_PROPERTIES;		
	Context context;
	private Properties prop = null;
	
	public final static String PURCHASE_TRANSACTION_PROPERTY				= "purchase_transaction"; 
	public final static String PURCHASE_TRANSACTION_PID_PROPERTY			= "purchase_transaction_game_pid";
	public final static String PURCHASE_TRANSACTION_ONESTORE_RESPONSE_PROPERTY	= "purchase_transaction_onestore_response";
	public final static String PURCHASE_TRANSACTION_ONESTORE_ADDITIONAL_INFO_PROPERTY = "purchase_transaction_onestore_additional_info";
	public final static String PURCHASE_TRANSACTION_LEBI_ADDITIONAL_INFO_PROPERTY = "purchase_transaction_lebi_additional_info";
	public final static String PURCHASE_TRANSACTION_LEBI_TRADENO_PROPERTY	= "purchase_transaction_lebi_tradeno";
	public final static String SELECTED_MARKET_PROPERTY		= "selected_market";
	
	public final static String PURCHASE_TRANSACTION_VALUE_NONE			= "purchase_transaction_none";
	public final static String SELECTED_MARKET_VALUE_APPLE_APPSTORE		= String.valueOf(1);
	public final static String SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE	= String.valueOf(2);
	public final static String SELECTED_MARKET_VALUE_DALDAVEL_LEBI		= String.valueOf(3);
	public final static String SELECTED_MARKET_VALUE_LOCAL_ONESTORE		= String.valueOf(4);
	
	/**
	 * Transaction values reuse the market ids, so a stored purchase_transaction value of "2"
	 * equals SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE, while PURCHASE_TRANSACTION_VALUE_NONE is a
	 * separate text value.
	 */
	public final static String PURCHASE_TRANSACTION_VALUE_APPLE_APPSTORE	= SELECTED_MARKET_VALUE_APPLE_APPSTORE;
	public final static String PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE	= SELECTED_MARKET_VALUE_GOOGLE_PLAYSTORE;
	public final static String PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI		= SELECTED_MARKET_VALUE_DALDAVEL_LEBI;
	public final static String PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE	= SELECTED_MARKET_VALUE_LOCAL_ONESTORE;

	private HiveIAPProperties(final Context context){
		logger.v("[HiveIAP] create HiveIAPProperties");
		// Keeps the application context rather than the caller's, so the shared instance does not
		// hold on to an Activity.
		this.context = context.getApplicationContext();
		prop = new Properties();		
	}
	
	public static HiveIAPProperties getInstance(final Context context) {
        if (mInstance == null) {
			mInstance = new HiveIAPProperties(context.getApplicationContext());         
        }
        return mInstance;
    }
	
	/**
	 * Any state other than staging or sandbox, including live, selects the live file name.
	 * Changing it does not reload the table; the next storeProperties writes the current table
	 * under the new name.
	 */
	protected static void setStaging(final ModuleManager.SERVER_STATE server_state) {
		switch (server_state) {
			case STAGING_SERVER:
				TARGET_HIVEIAP_PROPERTIES = STAGING_HIVEIAP_PROPERTIES;
				break;
			case SANDBOX_SERVER:
				TARGET_HIVEIAP_PROPERTIES = SANDBOX_HIVEIAP_PROPERTIES;
				break;
			default:
				TARGET_HIVEIAP_PROPERTIES = LIVE_HIVEIAP_PROPERTIES;
				break;
		}
	}
	
	public String getProperty(final String name) {	
		String value = prop.getProperty(name);
		logger.d("[HiveIAP][getProperty]"+"name=" + name + ", value=" + value);
		return value;
	}
	
	public void setProperty(final String name, final String value){
		logger.d("[HiveIAP][setProperty]" + "name=" + name + ", value=" + value);
		// Null or empty values are stored as the empty string, because Properties, being a
		// Hashtable, rejects null values; getProperty then returns "" rather than null for such a
		// key.
		String _value = "";
		if(!TextUtils.isEmpty(value)){
			_value = value;
		}
		prop.setProperty(name, _value);
	}
	
	public void removeProperty(final String name){
		logger.d("[HiveIAP][removeProperty] " + name);
		prop.remove(name);
	}

	/**
	 * Merges the file's entries into the current table without clearing it, so keys set before
	 * loading survive unless the file holds the same key. A missing file, as on first run, or a
	 * read error only logs a warning and leaves the table as it was.
	 */
	public void loadProperties() {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(TARGET_HIVEIAP_PROPERTIES);
			prop.load(fis);
		} catch (FileNotFoundException e) {
			logger.w("[HiveIAP][loadProperties]" + " FileNotFoundException " + e.toString());
		} catch (IOException e)	{
			logger.w("[HiveIAP][loadProperties]" + " IOException " + e.toString());
		} catch (Exception e) {
			logger.w("[HiveIAP][loadProperties]" + " Exception " + e.toString());
		} finally{
			// Closing in finally releases the stream on both the success and the failure path; a
			// close error is ignored because the read has already finished or failed.
			try	{
				if (fis != null) {
					fis.close();
					fis = null;
				}
			} catch (IOException e) {
				// Ignore
				fis = null;
			}
		}
		logger.d("[HiveIAP][loadProperties]" + prop.toString());
	}

	/**
	 * Rewrites the whole file in MODE_PRIVATE, replacing its earlier contents with the current
	 * table, so removed keys leave the disk only after this call. Failures are logged and not
	 * reported to the caller.
	 */
	public synchronized void storeProperties(){
		logger.d("[HiveIAP] [storeProperties]" + prop.toString());
		FileOutputStream fos = null;
		try	{
			fos = context.openFileOutput(TARGET_HIVEIAP_PROPERTIES, Context.MODE_PRIVATE);
			// With a null comment, only the timestamp header line comes before the key=value
			// entries.
			prop.store(fos, null);
		}catch (FileNotFoundException e) {
			logger.w("[HiveIAP][storeProperties]" + " FileNotFoundException " + e.toString());
		} catch (IOException e)	{
			logger.w("[HiveIAP][storeProperties]" + " IOException " + e.toString());
		} catch (Exception e) {
			logger.w("[HiveIAP][storeProperties]" + " Exception " + e.toString());
		} finally{
			try	{
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
				// Ignore
				fos = null;
			}
		}
	}

}
