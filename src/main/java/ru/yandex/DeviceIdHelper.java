package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A second helper for "device_id.db" with the same table and version as DeviceIdDatabase. It keeps
 * its own separate instance.
 */
public class DeviceIdHelper extends SQLiteOpenHelper {
	public static DeviceIdHelper instance = null;
	private SQLiteDatabase writableDatabase = null;
	public SQLiteDatabase database = null;
	
	private DeviceIdHelper(Context context) {
		super(context, "device_id.db", null, 1);
	}
	
	/**
	 * Null until getInstance runs. The first call opens the writable handle and later calls reuse
	 * it.
	 */
	public static SQLiteDatabase getDatabase() {
		if (instance != null) {
			if(instance.writableDatabase == null) {
				instance.writableDatabase = instance.getWritableDatabase();
				instance.writableDatabase.setLockingEnabled(false);
			}
			return instance.writableDatabase;
		} else {
			return null;
		}
	}
	
	public static synchronized DeviceIdHelper getInstance(Context context) {
		if (instance == null)
			instance = new DeviceIdHelper(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Duplicate device_id values are rejected, because UNIQUE here defaults to aborting the
		// insert.
		db.execSQL("CREATE TABLE device_id (_id INTEGER PRIMARY KEY," +
	    		"device_id TEXT UNIQUE" +
	    		");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
