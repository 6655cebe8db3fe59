/*
 * Keeps a string key-value set in an encrypted properties file under the app's files directory,
 * using one file per configuration zone when isPrefixFileName is set. getInstance returns a shared
 * instance bound to "Hivev2Prop.dat", while the public constructors bind other file names.
 * getValue and setValue first go through checkZoneAndLoad, which reloads whenever
 * Configuration.getZone() differs from the zone of the last load. The load, write, get, set and
 * delete methods are synchronized on the instance, so these steps do not interleave.
 */
package com.daldavel.module.hivepromotion.base;

import android.content.Context;

import com.daldavel.module.hivepromotion.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

public class Property {
	/**
	 * This is the default file name, and it is also the hash input when no Android id is
	 * available.
	 */
	private static final String COMMON_DATA = "Hivev2Prop.dat";
	private static final Property propertiesInstance = new Property();
	/**
	 * Holds the zone of the most recent load attempt; it is null before the first load and after
	 * deletePropertyFile, which makes the next access load.
	 */
	private Configuration.ZoneType lastZoneType;
	private String propertiesFileName;
	private Properties properties;
	private Boolean isLoaded;
	private Boolean isAutoLoad;
	private Boolean isAutosave;
	private Boolean isPrefixFileName;
	
	private Property() {
		this.propertiesFileName = COMMON_DATA;
		this.properties = new Properties();
		this.isLoaded = false;
		// By default the set loads on first access, changes stay in memory until writeProperties
		// unless autosave is turned on, and the file name gets a zone prefix.
		this.isAutoLoad = true;
		this.isAutosave = false;
		this.isPrefixFileName = true;
	}
	
	public Property(final Context context, final String propertiesFileName) {
		this.propertiesFileName = propertiesFileName;
		this.properties = new Properties();
		this.isLoaded = false;
		this.isAutoLoad = true;
		this.isAutosave = false;
		this.isPrefixFileName = true;
	}
	
	public Property(final String propertiesFileName) {
		this.propertiesFileName = propertiesFileName;
		this.properties = new Properties();
		this.isLoaded = false;
		this.isAutoLoad = true;
		this.isAutosave = false;
		this.isPrefixFileName = true;
	}
	
	
	public static Property getInstance() {
		return propertiesInstance;
	}
	
	public Boolean isLoaded() {
		return this.isLoaded;
	}
	
	public Boolean isAutoLoad() {
		return this.isAutoLoad;
	}
	
	public void setIsAutoLoad(final Boolean isAutoLoad) {
		this.isAutoLoad = isAutoLoad;
	}
	
	public Boolean isAutosave() {
		return this.isAutosave;
	}
	
	public void setIsAutosave(final Boolean isAutosave) {
		this.isAutosave = isAutosave;
	}
	
	public Configuration.ZoneType getLastZoneType() {
		return this.lastZoneType;
	}
	
	public Boolean isPrefixFileName() {
		return this.isPrefixFileName;
	}
	
	public void setIsPrefixFileName(final Boolean isPrefixFileName) {
		this.isPrefixFileName = isPrefixFileName;
	}
	
	public synchronized Boolean loadProperties() {
		final Context context = Configuration.getContext();
		Boolean isSuccess = true;
		
		do {
			if (context == null) {
				isSuccess = false;
				break;
			}
			
			// The map is replaced and the zone recorded before the file check. A missing or
			// unreadable file therefore leaves an empty set, not the previous zone's values, and a
			// missing file is not retried on each access until the zone changes.
			properties = new Properties();
			this.lastZoneType = Configuration.getZone();
			
			String fallbackName = this.propertiesFileName;
			if (this.isPrefixFileName) {
				// For example, zone value "x" with file "Hivev2Prop.dat" gives "x_Hivev2Prop.dat".
				fallbackName = Configuration.getZone().getValue() + "_" + this.propertiesFileName;
			}
			
			if (Resource.isExistFile(context, fallbackName) == false) {
				this.isLoaded = false;
				return false;
			}
			
			do {
				try {
					File file = new File(context.getFilesDir(), fallbackName);
					String data = Resource.readFile(file);
					if (data == null) {
						this.isLoaded = false;
						isSuccess = false;
						break;
					}
					
					String androidId = Android.getAndroidId(context);
					if (androidId == null) {
						androidId = COMMON_DATA;
					}
					
					// The key is the MD5 hash (via Crypto) of the Android id, and writeProperties
					// derives the same key, so a file is read back only with the id it was written
					// under.
					String keyBigString = Crypto.createHash(Crypto.CryptoHashType.MD5, androidId.getBytes());
					data = Crypto.decryptAES(Crypto.CryptoHashType.MD5, keyBigString, data);
					
					properties.load(new ByteArrayInputStream(data.getBytes()));
				} catch (Exception e) {
					e.printStackTrace();
					
					this.isLoaded = false;
					isSuccess = false;
					break;
				}
				
				this.isLoaded = true;
				this.lastZoneType = Configuration.getZone();
			} while (false);
		} while (false);
		
		return isSuccess;
	}
	
	public synchronized Boolean writeProperties() {
		final Context context = Configuration.getContext();
		Boolean isSuccess = true;
		
		do {
			if (context == null) {
				isSuccess = false;
				break;
			}
			
			if (this.properties == null) {
				isSuccess = false;
				break;
			}
			
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				properties.store(out, null);
				
				String androidId = Android.getAndroidId(context);
				if (androidId == null) {
					androidId = COMMON_DATA;
				}
				String keyString = Crypto.createHash(Crypto.CryptoHashType.MD5, androidId.getBytes());
				String data = Crypto.encryptAES(Crypto.CryptoHashType.MD5, keyString, out.toString());
				
				String fallbackName = this.propertiesFileName;
				if (this.isPrefixFileName) {
					// The file name uses the zone current at write time, not lastZoneType.
					fallbackName = Configuration.getZone().getValue() + "_" + this.propertiesFileName;
				}
				
				File file = new File(context.getFilesDir(), fallbackName);
				isSuccess = Resource.writeFile(file, data);
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
			}
		} while (false);
		
		return isSuccess;
	}
	
	public synchronized Boolean loadProperties(Context context) {
		return this.loadProperties();
	}
	
	public synchronized Boolean writeProperties(Context context) {
		return this.writeProperties();
	}
	
	private Boolean checkZoneAndLoad() {
		Boolean isSuccess = true;
		
		do {
			// With auto-load off this returns false without loading; getValue and setValue ignore
			// the result and work on whatever set is in memory.
			if (!this.isAutoLoad) {
				isSuccess = false;
				break;
			}
			
			Configuration.ZoneType zoneType = Configuration.getZone();
			// Because lastZoneType starts as null, the first getValue or setValue triggers a load.
			if (lastZoneType != zoneType) {
				isSuccess = this.loadProperties();
			}
		} while (false);
		
		return isSuccess;
	}
	
	public synchronized String getValue(final String name) {
		this.checkZoneAndLoad();
		
		return properties == null ? null : properties.getProperty(name);
	}
	
	public synchronized String getValue(final String name, final String defaultValue) {
		this.checkZoneAndLoad();
		
		return properties == null ? defaultValue : properties.getProperty(name, defaultValue);
	}
	
	public synchronized Boolean setValue(final String name, final String value) {
		this.checkZoneAndLoad();
		
		Boolean isSuccess = true;
		
		do {
			if (properties == null) {
				isSuccess = false;
				break;
			}
			
			properties.setProperty(name, value);
			
			// Autosave rewrites the whole file on every set; without it the change exists only in
			// memory until writeProperties is called.
			if (this.isAutosave) isSuccess = this.writeProperties();
		} while (false);
		
		return isSuccess;
	}
	
	public synchronized boolean deletePropertyFile() {
		final Context context = Configuration.getContext();
		boolean isSuccess = false;
		
		do {
			if (context == null) break;
			
			// In-memory values are cleared and lastZoneType is reset before the delete, so even if
			// the delete fails, the next access loads from the current zone's file.
			properties = new Properties();
			this.isLoaded = false;
			this.lastZoneType = null;
			
			do {
				try {
					String fallbackName = this.propertiesFileName;
					if (this.isPrefixFileName) {
						fallbackName = Configuration.getZone().getValue() + "_" + this.propertiesFileName;
					}
					
					File file = new File(context.getFilesDir(), fallbackName);
					isSuccess = file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (false);
			
		} while (false);
		
		return isSuccess;
	}
}
