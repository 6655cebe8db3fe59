/*
 * Stores JSON log records as individual files in a subdirectory of the app's files directory,
 * optionally encrypting each one with a key hashed from its own file name. generateLogFileName
 * produces timestamp-based names, so a plain lexicographic sort of the directory listing orders
 * files by age. getSavedLogFileList and clearLogFile both rely on that sort to pick the oldest
 * entries. Every file method resolves the directory again from Configuration.getContext(), so that
 * context must be available before construction and before any later call.
 */
package com.daldavel.module.hivepromotion.base;

import android.content.Context;

import com.daldavel.module.hivepromotion.Configuration;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class LogPersister
{
	public String logPath	 	= null;
	
	/**
	 * Two-digit suffix appended to each generated name; it is only changed inside the synchronized
	 * generateLogFileName.
	 */
	private volatile int tickCounter = 0;
	
	//------------------------------------------------------------------------------------------------
	// Public Method
	//------------------------------------------------------------------------------------------------
	public LogPersister( String logPath )
	{
		this.logPath = logPath;
		
		Context context = Configuration.getContext();
		// The directory is created up front so that later writes have a parent directory; an
		// existing directory is left as it is.
		File dir = new File( context.getFilesDir(), logPath );
		if( !dir.exists() ){
			dir.mkdirs();
		}
		
		this.tickCounter = 0;
	}
	
	/**
	 * 로그 파일명을 생성한다
	 * 
	 * @return ("밀리초 단위의 시간" + 증가 카운터(0~99))
	 */
	synchronized public String generateLogFileName()
	{
		long timeInMills = System.currentTimeMillis();
		
		this.tickCounter++;
		// The counter is incremented before use and reset once it passes 99, so successive calls
		// yield 1 through 99 and then 0.
		if( this.tickCounter > 99 ) this.tickCounter = 0;
		
		// The suffix is zero-padded to two digits so that names built from timestamps with the
		// same number of digits have equal length; for example, time 123456789 with counter 5
		// gives "12345678905".
		return "" + timeInMills + ( this.tickCounter < 10 ? "0" : "" ) + this.tickCounter;
	}
	
	/**
	 * 저장되어 있는 로그 파일 목록을 반환한다
	 * 
	 * @param maxCount
	 * @return 로그 파일 목록
	 */
	public String[] getSavedLogFileList( int maxCount )
	{
		String[] list = null;
		
		Context context = Configuration.getContext();
		File dir = new File( context.getFilesDir(), this.logPath );
		
		do{
			if( !dir.exists() ) {
				list = new String[0];
				break;
			}
			
			String[] realList = dir.list();
			if( realList == null ) {
				list = new String[0];
				break;
			}
			
			// Sorting is lexicographic, which puts equal-length timestamp names oldest first, so
			// the cut below keeps the oldest maxCount names; five files with maxCount 3 return the
			// first three. maxCount must not be negative, or copyOf throws.
			Arrays.sort( realList );
			if( realList.length > maxCount ) {
				realList = Arrays.copyOf( realList, maxCount );
			}
			if( realList == null ) {
				list = new String[0];
				break;
			}
			
			list = realList;
		}
		while( false );
		
		return list;
	}
	
	/**
	 * 로그를 반환한다
	 * @param fileName
	 * @param isCrypt
	 * @return 로그
	 */
	public JSONObject loadLogFile( String fileName, Boolean isCrypt )
	{
		JSONObject jLogData = null;
		
		String fallbackName = this.logPath + fileName;
		Context context = Configuration.getContext();
		
		do{
			if( Resource.isExistFile( context, fallbackName ) == false ) {
				break;
			}
			
			try{
				File file = new File( context.getFilesDir(), fallbackName );
				
				String serialData = Resource.readFile( file );
				if( serialData == null ){
					jLogData = null;
					break;
				}
				
				if( isCrypt )
				{
					// The key is derived from the bare file name rather than the path, so a file
					// must be loaded under the same name it was saved with; a failed decrypt
					// returns null at once.
					String strKey = Crypto.createHash( Crypto.CryptoHashType.MD5, fileName.getBytes() );
					serialData = Crypto.decryptAES( Crypto.CryptoHashType.MD5, strKey, serialData );
					if( serialData == null ) return null;
				}
				
				jLogData = new JSONObject( serialData );
			}catch( Exception e ){
				e.printStackTrace();
			}
		}
		while( false );
		
		return jLogData;
	}
	
	/**
	 * 로그를 저장한다
	 * @param fileName
	 * @param jLogData
	 * @param isCrypt
	 * @return true for 성공, false for 실패
	 */
	public boolean saveLogFile( String fileName, JSONObject jLogData, Boolean isCrypt )
	{
		boolean bRet = false;
		
		Context context = Configuration.getContext();
		
		String fallbackName = this.logPath + fileName;
		
		do{
			try{
				String serialData = jLogData.toString();
				
				if( isCrypt )
				{
					// This is the same name-derived key that loadLogFile uses, which is what lets
					// an encrypted file be read back.
					String strKey = Crypto.createHash( Crypto.CryptoHashType.MD5, fileName.getBytes() );
					serialData = Crypto.encryptAES( Crypto.CryptoHashType.MD5, strKey, serialData );
				}
				
				File file = new File( context.getFilesDir(), fallbackName );
				
				bRet = Resource.writeFile( file, serialData );
			}catch( Exception e ){
				e.printStackTrace();
			}
		}
		while( false );
		
		return bRet;
	}
	
	/**
	 * 로그를 삭제한다
	 * @param fileName
	 * @return true for 성공, false for 실패
	 */
	public boolean deleteLogFile( String fileName )
	{
		Context context = Configuration.getContext();
		
		String fallbackName = this.logPath + fileName;
		
		do{
			if( Resource.isExistFile( context, fallbackName ) == false ) {
				return false;
			}
			
			File file = new File( context.getFilesDir(), fallbackName );
			return file.delete();
		}
		while( false );
	}
	
	/**
	 * 최신 로그 보관 수보다 초과되는 오래된 로그는 삭제한다
	 * @param maxCount
	 */
	public void clearLogFile( int maxCount )
	{
		Context context = Configuration.getContext();
		
		File dir = new File( context.getFilesDir(), this.logPath );
		
		do{
			if( !dir.exists() ) break;
			
			String[] realList = dir.list();
			if( realList == null ) break;
			
			Arrays.sort( realList );
			
			do{
				if( realList.length <= maxCount ) break;
				
				// Deletes the first length minus maxCount sorted names, which are the oldest; with
				// 10 files and maxCount 7, three are removed and the seven newest remain.
				String[] deleteList = Arrays.copyOf( realList, realList.length - maxCount );
				for( String fileName : deleteList ){
					deleteLogFile( fileName );
				}
			}
			while( false );
		}
		while( false );
	}
}
