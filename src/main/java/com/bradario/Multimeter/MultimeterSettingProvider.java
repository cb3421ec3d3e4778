/*
 * Serves one SQLite table of meter settings (high and low limits, sampling interval, fill mode,
 * record switch and record count) through the content provider interface. onCreate builds the open
 * helper and checks whether the database file already existed before opening it. Opening can run
 * the helper's onUpgrade, which sets the shared onUpdateDatabase flag that onCreate reads right
 * afterwards to reseed the table. insert fills in a default for each missing column, while delete
 * and update target the one row whose id is the URI's last path segment. Changes are announced
 * through the content resolver, and query registers its cursor on the request URI for those
 * notices.
 */
package com.bradario.Multimeter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MultimeterSettingProvider extends ContentProvider {
    
    /**
     * Kept false, so MSG_DEBUG prints nothing, while MSG_ERROR logs every time it is called.
     */
    protected static final boolean Debug = false;
    protected String TAG = "MultimeterSetttingProvider";
    private void MSG_DEBUG(String message) 
    {
        if(Debug == true) 
        {
            Log.d(TAG, "[ Multimeter ][ " + TAG + " ] :: Debug :: " + message);
        }
    }
    
    private void MSG_ERROR(String message) 
    {
        Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + message);
    }
    
    private static final String DB_NAME = "MultimeterSetting.db";
    /**
     * Raising this makes onUpgrade drop and rebuild the table on the next open, and onCreate then
     * reseeds it with the upgrade defaults.
     */
    private static final int DB_VERSION = 2;
    
    public static final String KEY_ID = "_id";
    public static final String KEY_HI_LIMIT = "hi_limit";
    public static final String KEY_LOW_LIMIT = "low_limit";
    
    public static final String KEY_SAMPLING_INTERVAL = "sampling_interval";
    public static final String KEY_FILL_MODE = "fill_mode";
    public static final String KEY_REC_ON = "record_on";
    public static final String KEY_REC_NUM = "record_number";
    
    private static final String MULTIMETER_SETTING_DB_TABLE = "multimeter_setting";
    /**
     * Authority URI that insert appends new row ids to; delete and update read the id back from
     * the last path segment.
     */
    public static final Uri CONTENT_URI =  Uri.parse("content://com.bradario.Multimeter.provider");
    
    /**
     * Written by the inner helper's onUpgrade while onCreate calls getWritableDatabase, then read
     * and cleared by onCreate in the same call.
     */
    private boolean onUpdateDatabase = false;
    
    private Context mContext;
    private DBOpenHelper mDbOpenHelper;
    
    private class DBOpenHelper extends SQLiteOpenHelper
    {
        /**
         * Limits, interval and record count are text columns; only the fill mode and record-on
         * flags are declared boolean.
         */
        private static final String DB_CREATE = "create table " +
                MULTIMETER_SETTING_DB_TABLE + " (" +
                KEY_ID + " integer primary key autoincrement, " +
                KEY_HI_LIMIT + " text not null, " +
                KEY_LOW_LIMIT + " text not null, " +
                KEY_SAMPLING_INTERVAL + " text not null, " +
                KEY_FILL_MODE + " boolean, " +
                KEY_REC_NUM + " text, " +
                KEY_REC_ON + " boolean); ";
        
        public DBOpenHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) 
        {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
            MSG_DEBUG("SQLiteOpenHelper onCreate # execSQL() to create table ");
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // Runs the same way for every oldVersion, so stored settings are discarded rather than
            // migrated.
            db.execSQL("DROP TABLE IF EXISTS " + MULTIMETER_SETTING_DB_TABLE);
            MSG_DEBUG(DB_NAME + " onUpgrade# DROP TABLE IF EXISTS");
            db.execSQL(DB_CREATE);
            // Without this flag the rebuilt table would stay empty, because onCreate's dbExists
            // check is true for an upgraded file and skips seeding.
            onUpdateDatabase = true;
        }
    }
    
    @Override
    public boolean onCreate() 
    {
        MSG_DEBUG("1.onCreate");
        mContext =  getContext();
        mDbOpenHelper = new DBOpenHelper(mContext, DB_NAME, null, DB_VERSION);
        // opening the database creates the file, so check for it first
        File destFile =  mContext.getDatabasePath(DB_NAME);
        boolean dbExists = destFile.exists();
        // getWritableDatabase runs the helper's onCreate or onUpgrade synchronously, which is why
        // the upgrade flag is tested only after this call.
        SQLiteDatabase db =  mDbOpenHelper.getWritableDatabase();

        /*
         *  if Database is upgraded, call initMultimeterSettingDatabase() to initial Table
         */
        if(onUpdateDatabase == true) 
        {
            MSG_DEBUG("2.onUpdateDatabase ");
            onUpdateDatabase = false;
            // Upgrade path: reseeds with a record number of "30".
            if(initMultimeterSettingDatabase(db, true) == false) 
            {
                return false;
            }
        }
        
        
        // Fresh-install path: the file was absent before opening, so the new table is seeded with
        // a record number of "60".
        if (!dbExists) 
        {
            MSG_DEBUG("4. " + DB_NAME + " is not exists,now initDatabase");
            if(initMultimeterSettingDatabase(db, false) == false) 
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Deletes every row and inserts one default row, so the table holds a single settings row
     * afterwards; returns false only when db is null, and the flag chooses the record number ("30"
     * after an upgrade, "60" otherwise).
     */
    private boolean initMultimeterSettingDatabase(SQLiteDatabase db, boolean onUpdateDatabase) 
    {
        boolean result = false;
        if(db != null) 
        {
            db.delete(MULTIMETER_SETTING_DB_TABLE, null, null);
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_HI_LIMIT, "22000");
            initialValues.put(KEY_LOW_LIMIT, "-22000");
            initialValues.put(KEY_SAMPLING_INTERVAL, "500");
            initialValues.put(KEY_FILL_MODE, false);
            initialValues.put(KEY_REC_ON, false);
            initialValues.put(KEY_REC_NUM, onUpdateDatabase == true ? "30" : "60");
        
            db.insert(MULTIMETER_SETTING_DB_TABLE, null, initialValues);
            MSG_DEBUG("3. initMultimeterSettingDatabase");
            result = true;
        }
        return result;
    }
	@Override
	public String getType(Uri url) {
		// The same item type is returned for every URI.
		return "vnd.android.cursor.item/multimeter_configuration";
	}
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        int count = 0;
        MSG_DEBUG("delete, uri = " + uri);
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        count = db.delete(MULTIMETER_SETTING_DB_TABLE, 
                KEY_ID + "=?", new String[]{uri.getLastPathSegment()});
        // Notifies even when no row was deleted, unlike update.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
        MSG_DEBUG("insert, uri = " + uri);
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        ContentValues values;

        if (initialValues != null) 
        {
            // Works on a copy, so the defaults added below never end up in the caller's
            // ContentValues.
            values = new ContentValues(initialValues);
        } 
        else 
        {
            values = new ContentValues();
        }

        if (!values.containsKey(KEY_HI_LIMIT)) 
        {
            values.put(KEY_HI_LIMIT, "22000");
        }

        if (!values.containsKey(KEY_LOW_LIMIT)) 
        {
            values.put(KEY_LOW_LIMIT, "-22000");
        }
        
        if (!values.containsKey(KEY_SAMPLING_INTERVAL)) 
        {
            // These insert defaults differ from the seed row: interval "10" instead of "500", and
            // record number "500" instead of "30" or "60".
            values.put(KEY_SAMPLING_INTERVAL, "10");
        }
        
        if (!values.containsKey(KEY_FILL_MODE)) 
        {
            values.put(KEY_FILL_MODE, false);
        }
        
        if (!values.containsKey(KEY_REC_ON)) 
        {
            values.put(KEY_REC_ON, false);
        }
        
        if (!values.containsKey(KEY_REC_NUM)) 
        {
            values.put(KEY_REC_NUM, "500");
        }

        long RowID = db.insert(MULTIMETER_SETTING_DB_TABLE, null, values);
        if (RowID > 0) 
        {
            Uri newUri = ContentUris.withAppendedId(CONTENT_URI, RowID);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) 
    {
        MSG_DEBUG("query, uri = " + uri);
        SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MULTIMETER_SETTING_DB_TABLE);
        // No URI matching is done: every query reads the whole table under the caller's selection,
        // and the URI serves only for change notification.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
	
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        MSG_DEBUG("update, uri = " + uri);
        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
        int count = db.update(MULTIMETER_SETTING_DB_TABLE, values, 
                KEY_ID + "=?", new String[]{uri.getLastPathSegment()});
        // Notifies only when at least one row actually changed.
        if(count > 0) 
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
