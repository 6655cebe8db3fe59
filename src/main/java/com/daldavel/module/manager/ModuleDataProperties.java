/*
 * Keeps small key/value settings such as timezone and country in one static Properties table
 * backed by a private app file. setContext must come first: until it has run, reads return null
 * and writes, loads and stores do nothing. Changes stay in memory until storeProperties writes the
 * whole table back.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ModuleDataProperties {
	public static final String MODULE_DATA_TIMEZONE = "timezone";
	public static final String MODULE_DATA_HIVE_COUNTRY = "hive_country";

	private static Properties moduleDataProp = new Properties();
	private static String moduleDataPropName = "moduleData.props";

	private static Context context = null;

	public static void setContext(Context _context) {
		if (context == null) {
			// Only the first context is kept, and its application context is stored rather than
			// the one passed in.
			context = _context.getApplicationContext();
		}
	}

	public static String getProperty(String name) {
		if (context == null) {
			return null;
		}

		return moduleDataProp.getProperty(name);
	}

	public static void setProperty(String name, String value) {
		if (context == null) {
			return;
		}

		moduleDataProp.setProperty(name, value);
	}

	public static void loadProperties() {
		if(context == null) {
			return;
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean outputOpened = false;

		try {
			try {
				fis = context.openFileInput(moduleDataPropName);
				// load adds the file's entries to the table in memory without clearing keys
				// already there.
				moduleDataProp.load(fis);
			} catch(FileNotFoundException fe) {
				// No stored file yet: create an empty one
				try {
					// Private mode truncates any existing file.
					fos = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
					outputOpened = true;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
				finally {
					if(outputOpened) {
						try {
							fos.close();
						} catch(IOException ioe) { }
					}
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException ioe) { }
			}
		}
	}

	public static void storeProperties() {
		if(context == null) {
			return;
		}

		FileOutputStream fos = null;

		try {
			fos = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
			moduleDataProp.store(fos, null);
		} catch(FileNotFoundException fe) {
			fe.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException ioe) { }
			}
		}
	}

	/**
	 * Unlike the other methods this works without a context, and it only changes the table in
	 * memory.
	 */
	public static void removeProperties(String key) {
		moduleDataProp.remove(key);
	}
}
