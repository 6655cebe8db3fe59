/*
 * Supplies image bytes by URL through two cache levels: an in-memory LruCache of soft references,
 * and files under the app cache dir named by the SHA-256 hex of each URL. loadImage queues a
 * request carrying the listener and a main-looper Handler, then signals four HiveImageWorker
 * instances. The queue is shared with those workers through the synchronized peek and poll
 * methods. readCache checks memory before disk, and writeCache stores to both. getInstance keeps
 * one loader per process.
 */
package com.daldavel.module.hiveiap.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;

public class HiveImageLoader {

    private static final Logger logger = LoggerGroup.createLogger("HiveIAP");
    
    private static final int    AVAILABLE_THREAD_COUNT = 4;
    private static final long   MEMORY_CACHE_SIZE      = 1 * 1024 * 1024 * 4;  // 4MB
    /**
     * Checked only in writeDiskCache, against files already stored before the new file is written.
     */
    private static final long   DISK_CACHE_SIZE        = 1 * 1024 * 1024 * 50; // 50MB
    
    /**
     * Values are SoftReferences, so the garbage collector may clear an entry's bytes;
     * readMemoryCache then yields null and the lookup falls through to disk.
     */
    private LruCache<String, SoftReference<byte[]>> memoryCache = new LruCache<String, SoftReference<byte[]>>((int)MEMORY_CACHE_SIZE);  

    private String DISK_CACHE_PATH;   
    private File   diskCacheDir;
    
    /**
     * A plain LinkedList that is not thread-safe; it is touched only inside synchronized methods,
     * which all lock this same instance.
     */
    private Queue<HiveImageRequestData> taskQueue;  
    private HiveImageWorker[] workers;
    
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static HiveImageLoader instance = null;
    
    private HiveImageLoader(Context context) {
        logger.v("[HiveIAPImageLoader] create"); 

    	this.taskQueue = new LinkedList<HiveImageRequestData>();
    	this.workers = new HiveImageWorker[AVAILABLE_THREAD_COUNT];
        for (int i = 0; i < AVAILABLE_THREAD_COUNT; i++) {
			workers[i] = new HiveImageWorker(context);
		}
        
        // readDiskCache returns null for a missing file, and writeDiskCache recreates the
        // directory if it has gone.
        DISK_CACHE_PATH = context.getCacheDir().getPath() + "/hiveiapcache";
        diskCacheDir = new File(DISK_CACHE_PATH);
        try {
            if (!diskCacheDir.exists()) diskCacheDir.mkdirs();
            logger.d("[HiveIAPImageLoader] make disk cache dir success: " + DISK_CACHE_PATH);
        } catch (Exception e) {
            logger.w("[HiveIAPImageLoader] make disk cache dir failed: " + e.toString());
        }
    }  
    
    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static HiveImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (HiveImageLoader.class) {
                if (instance == null) {
                    instance = new HiveImageLoader(context);
                }
            }
        }
        return instance;
    }
    
    public synchronized void loadImage(final String  url, final HiveImageLoadingListener  listener) {
        logger.d("[HiveIAPImageLoader] loadImage: " + url); 
        
        if (listener == null) {
            logger.w("[HiveIAPImageLoader] loadImage: " + url + " listener is null"); 
        } else {
            if (TextUtils.isEmpty(url)) {
                logger.w("[HiveIAPImageLoader] loadImage url is empty");
                listener.onLoadingFailed(url, "loadImage url is empty"); 
            } else {
            	// The Handler is bound to the main looper whatever thread calls loadImage, and
            	// travels with the request.
            	taskQueue.offer(new HiveImageRequestData(new Handler(Looper.getMainLooper()), url, listener));  
            	doWork();
            }
        }
    }
    
    /**
     * Synchronized on the loader, the same lock loadImage holds while offering, so a peek or poll
     * never overlaps an insert.
     */
    protected synchronized HiveImageRequestData peekTaskQueue() {
        return taskQueue.peek();  
    }
    
    protected synchronized HiveImageRequestData pollTaskQueue() {
        return taskQueue.poll();  
    }

    /*
     * Cache API
     */
    
    protected byte[] readCache(String url) {
        logger.d("[HiveIAPImageLoader] readCache: " + url); 
        
        byte[] data = null;
        if (!TextUtils.isEmpty(url)) {

            // memory cache
            data = readMemoryCache(url);
            // A disk hit is returned without being copied into memory, so repeated reads of that
            // url keep going to disk.
            if (data != null) // contain memory cache
            {
                return data;
            }
            
            // disk cache
            data = readDiskCache(url);
            if (data != null) // contain disk cache
            {
                return data;
            }
        }
        
        return data;
    }
    
    private byte[] readMemoryCache(String url) {
        logger.d("[HiveIAPImageLoader] readMemoryCache: " + url);
        return (memoryCache.get(url) != null ? memoryCache.get(url).get() : null);
    }
    
    private byte[] readDiskCache(String url) {
        logger.d("[HiveIAPImageLoader] readDiskCache: " + url);  
    	
        String hashUrl = makeToSHA256(url);
        if (TextUtils.isEmpty(hashUrl)) {
            logger.w("[HiveIAPImageLoader] readDiskCache invaild hash string: " + hashUrl); 
            return null; 
        }
        
        // The file name is the 64-character hex SHA-256 of the url, which gives fixed-length names
        // with no path characters.
        File newFile = new File(DISK_CACHE_PATH + "/" + hashUrl);
        if (!newFile.exists()) {
            logger.d("[HiveIAPImageLoader] not found disk cache file (not exception)"); 
            return null;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        FileInputStream fis = null;
        byte[] readBuff = new byte[8096];

        try {
        	fis = new FileInputStream(newFile);

            // Reads 8096-byte chunks until read returns -1 at end of file; a zero-byte file
            // therefore yields an empty array rather than null.
            while (true) {
                int length = fis.read(readBuff);  
                if (length > 0) baos.write(readBuff, 0, length);  
                else break;  
            }
            
            return baos.toByteArray();
        } catch (Exception e) {
            logger.w("[HiveIAPImageLoader] read file failed: " + e.toString());
            return null;
            
        }
        finally {
            // If opening the file threw, fis is still null here and the empty catch absorbs the
            // resulting NullPointerException.
            try { fis.close(); } catch (Exception innerEx){ }
            try { baos.close(); } catch (Exception innerEx) {}
        }

    }

    protected synchronized void writeCache(String url, byte[] data) {
        logger.d("[HiveIAPImageLoader] writeCache: " + url);  

        if (!TextUtils.isEmpty(url) && data != null) {
            writeMemoryCache(url, data);
            writeDiskCache(url, data);
        }
    }

    private synchronized void writeMemoryCache(String url, byte[] data) {
        logger.d("[HiveIAPImageLoader] writeMemoryCache: " + url);
        memoryCache.put(url, new SoftReference<byte[]>(data)); 
    }
    
    private synchronized void writeDiskCache(String url, byte[] data) {
        logger.d("[HiveIAPImageLoader] writeDiskCache: " + url);  

        // check disk cache size
        if (diskCacheDir.exists()) {
            long size = 0;
            File[] cacheFiles = diskCacheDir.listFiles();
            if (cacheFiles != null) {
                for (File f : cacheFiles) {
                    size += f.length();
                }
            }
            
            logger.i("[HiveIAPImageLoader] disk cache size: " + size); 
            // Eviction is all-or-nothing: when the stored files total over 50MB, every file is
            // deleted before the new one is written. For example, 49MB stored plus a 3MB write
            // leaves 52MB, and the next write clears the directory first.
            if (size > DISK_CACHE_SIZE) // exceeds max. Clear all
            {
                logger.i("[HiveIAPImageLoader] disk cache size overflow. now delete cache files.");  
                if (cacheFiles != null) {
                    for (File f : cacheFiles) { f.delete(); }
                }
            }
        }

        String hashUrl = makeToSHA256(url);
        if (TextUtils.isEmpty(hashUrl)) {
            logger.w("[HiveIAPImageLoader] writeDiskCache invaild hash string: " + hashUrl);
            return;
        }
        
        File newFile = new File(DISK_CACHE_PATH + "/" + hashUrl);
        FileOutputStream fos = null;
        try {
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            if (!newFile.exists()) {
                newFile.createNewFile();
            }
        } catch (Exception e) {
            logger.w("[HiveIAPImageLoader] create file failed: " + e.toString());
            return;
        }
        
        try {
        	// FileOutputStream truncates an existing file, so writing the same url again replaces
        	// its bytes.
        	fos = new FileOutputStream(newFile);
            fos.write(data);  
            fos.flush();
        } catch (Exception e) {
            logger.w("[HiveIAPImageLoader] write file failed: " + e.toString());
        } finally {
            try { fos.close(); } catch (Exception innerEx) { }
        }
    }

    /*
     * Worker API
     */
    
    private void doWork() { for (HiveImageWorker worker : workers) worker.work(); }
    
    /*
     * tool method
     */
    
    private String makeToSHA256(String str)  { 
    	
        // Each byte is masked to 0–255 and offset by 0x100 so that Integer.toString gives three
        // hex digits; substring(1) keeps the last two and preserves a leading zero: 0x0a gives
        // 266, then "10a", then "0a".
        String SHA = null;
        try { 
            MessageDigest sh = MessageDigest.getInstance("SHA-256"); 
            sh.update(str.getBytes()); 
            byte byteData[] = sh.digest(); 
            StringBuffer sb = new StringBuffer(); 
            for (int i = 0; i < byteData.length; i++) { 
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            SHA = sb.toString(); 

        } catch (Exception e) {
            logger.w("[HiveIAPImageLoader] makeToSHA256 exception: " + e.toString());
            // Both disk methods treat a null hash as empty and skip the disk cache.
            SHA = null; 
        } 

        return SHA;
    }

}
