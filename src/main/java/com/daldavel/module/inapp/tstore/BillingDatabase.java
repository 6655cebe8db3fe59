/*
 * Keeps a local SQLite store of purchase records and log entries, with every database, table and
 * column name taken from Utility.getString by index. The constructor opens a writable database
 * through the inner SQLiteOpenHelper, which creates both tables on first use and adds the eleventh
 * purchase column when upgrading from version 1. Writers use replace, so a row whose primary-key
 * value already exists is overwritten, and deleters match on that same key. Readers copy every row
 * into a String[][] and close the cursor. The data methods are synchronized on the instance, and
 * mDb stays open until close is called.
 */
package com.daldavel.module.inapp.tstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Array;

public class BillingDatabase 
{
	/**
	 * Opened once in the constructor and shared by every data method below.
	 */
	private SQLiteDatabase    mDb;
    private DatabaseHelper    mDatabaseHelper;

    /**
     * Creates or upgrades the schema the first time a database is requested from it.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            // The database name comes from Utility.getString(0); a stored database with a version
            // below VERSION makes the helper run onUpgrade.
            super(context, Utility.getString(0), null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	createPurchaseTable(db);
        }
       
        private void createPurchaseTable(SQLiteDatabase db)
        {
            // Eleven TEXT columns, with the first as the primary key; this key is what lets
            // updatePurchase's replace overwrite rather than duplicate a row.
            db.execSQL("CREATE TABLE " + Utility.getString(1) + "("
                            +        Utility.getString(9) + " TEXT PRIMARY KEY, "
                            +        Utility.getString(10) + " TEXT, "
                            +        Utility.getString(11) + " TEXT, "
                            +        Utility.getString(12) + " TEXT, "
                            +        Utility.getString(13) + " TEXT, "
                            +        Utility.getString(14) + " TEXT, "
                            +        Utility.getString(15) + " TEXT, "
                            +        Utility.getString(16) + " TEXT, "
                            +        Utility.getString(17) + " TEXT, "
                            +        Utility.getString(18) + " TEXT, "
                            +        Utility.getString(21) + " TEXT )");
            
            // The log table has a single key column, so writing the same string twice leaves one
            // row.
            db.execSQL("CREATE TABLE " + Utility.getString(2) + "("
                            +        Utility.getString(19) + " TEXT PRIMARY KEY)");
        }

        /** 구버전 데이터베이스를 업데이트하기 위해 호출됨 */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // IF NOT EXISTS makes these statements do nothing when the tables are already there;
            // this form lists only ten purchase columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(1) + "("
                            +        Utility.getString(9) + " TEXT PRIMARY KEY, "
                            +        Utility.getString(10) + " TEXT, "
                            +        Utility.getString(11) + " TEXT, "
                            +        Utility.getString(12) + " TEXT, "
                            +        Utility.getString(13) + " TEXT, "
                            +        Utility.getString(14) + " TEXT, "
                            +        Utility.getString(15) + " TEXT, "
                            +        Utility.getString(16) + " TEXT, "
                            +        Utility.getString(17) + " TEXT, "
                            +        Utility.getString(18) + " TEXT )");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(2) + "("
                            +        Utility.getString(19) + " TEXT PRIMARY KEY)");

            // A version-1 table lacks the column named by Utility.getString(21), so it is added
            // here; for example 1 to 2 runs the ALTER, while any other oldVersion adds nothing.
            switch(oldVersion)
            {
            case 1:
                db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " +
                        Utility.getString(21) + " TEXT " );
                break;
            default:
                break;
            }
        }
    }
    
    public BillingDatabase(Context context)
    {
        mDatabaseHelper = new DatabaseHelper(context);
        // getWritableDatabase is what triggers onCreate or onUpgrade, on the calling thread.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close()
    {
        mDatabaseHelper.close();
    }
    
    /**
     * The parameter order maps to column indices 9 to 18 and then 21, the same order
     * getPurchaseData returns in each row.
     */
    public synchronized void updatePurchase(String orderkey, String pid, String quantity, String uid, String tid, String result, String errorValue, String errorCode, String dateLocal, String receiveData, String ordervalue)
    {
        ContentValues values = new ContentValues();
        values.put(Utility.getString(9), orderkey);
        values.put(Utility.getString(10), pid);
        values.put(Utility.getString(11), quantity);
        values.put(Utility.getString(12), uid);
        values.put(Utility.getString(13), tid);
        values.put(Utility.getString(14), result);
        values.put(Utility.getString(15), errorValue);
        values.put(Utility.getString(16), errorCode);
        values.put(Utility.getString(17), dateLocal);
        values.put(Utility.getString(18), receiveData);
        values.put(Utility.getString(21), ordervalue);
        
        // replace removes any row with the same orderkey before inserting, so repeated calls for
        // one order keep only the latest values.
        mDb.replace(Utility.getString(1), null, values);
    }

    public synchronized void deletePurchase(String hash) 
    {
        // The argument is matched against the primary-key column, the orderkey written by
        // updatePurchase.
        mDb.delete(Utility.getString(1), Utility.getString(9) + "=?", new String[]{hash});
    }
    
    public synchronized String[][] getPurchaseData()
    {
        // This column order fixes the positions 0 to 10 in each returned row.
        String[] cols = new String[]{
                Utility.getString(9),
                Utility.getString(10),
                Utility.getString(11),
                Utility.getString(12),
                Utility.getString(13),
                Utility.getString(14),
                Utility.getString(15),
                Utility.getString(16),
                Utility.getString(17),
                Utility.getString(18),
                Utility.getString(21) };
        Cursor results = mDb.query(Utility.getString(1), cols, null, null, null, null, null, null);
        // Null is returned only when the query itself yields no cursor; an empty table gives a
        // zero-length array instead.
        if(results == null)
        {
            return null;
        }
        // The row count sizes the array, for example 3 stored purchases give a 3 by 11 array.
        int arraySize[] = new int[] { results.getCount(), 11 };
        String purchase_data[][] = (String[][])Array.newInstance(String.class, arraySize);
        int cnt = 0;
        try
        {
            while(results.moveToNext())
            {
                purchase_data[cnt][0] = results.getString(0);
                purchase_data[cnt][1] = results.getString(1);
                purchase_data[cnt][2] = results.getString(2);
                purchase_data[cnt][3] = results.getString(3);
                purchase_data[cnt][4] = results.getString(4);
                purchase_data[cnt][5] = results.getString(5);
                purchase_data[cnt][6] = results.getString(6);
                purchase_data[cnt][7] = results.getString(7);
                purchase_data[cnt][8] = results.getString(8);
                purchase_data[cnt][9] = results.getString(9);
                purchase_data[cnt][10] = results.getString(10);
                cnt++;
            }
        }
        finally
        {
            if(results != null)
            {
                results.close();
            }
        }
        
       return purchase_data;
    }
    
    public synchronized void updateLogData(String data)
    {
        ContentValues values = new ContentValues();
        values.put(Utility.getString(19), data);
        
        // Same replace-on-key behavior as updatePurchase, with the whole string as the key.
        mDb.replace(Utility.getString(2), null, values);
    }
    
    public synchronized void deleteLogData(String hash) 
    {
        // Removes the log row whose whole text equals the argument.
        mDb.delete(Utility.getString(2), Utility.getString(19) + "=?", new String[]{hash});
    }
    
    public synchronized String[][] getLogData()
    {
        String[] cols = new String[]{ Utility.getString(19) };
        Cursor results = mDb.query(Utility.getString(2), cols, null, null, null, null, null, null);
        if(results == null)
        {
            return null;
        }
        // One column per row, so 5 log entries give a 5 by 1 array.
        int arraySize[] = new int[] { results.getCount(), 1 };
        String logData[][] = (String[][])Array.newInstance(String.class, arraySize);
        int cnt = 0;
        try
        {
            while(results.moveToNext())
            {
                logData[cnt][0] = results.getString(0);
                cnt++;
            }
        }
        finally
        {
            if(results != null)
            {
                results.close();
            }
        }
        
       return logData;
    }
    
    /**
     * Raising this makes existing installs run onUpgrade, which only handles an oldVersion of 1.
     */
    private static final int VERSION = 2;
}
