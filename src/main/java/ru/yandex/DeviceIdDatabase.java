package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A helper for "device_id.db" at version 1. It uses the same file name and table as
 * DeviceIdHelper.
 */
public class DeviceIdDatabase extends SQLiteOpenHelper {
	public static DeviceIdDatabase instance = null;
	private SQLiteDatabase writableDatabase = null;
	public SQLiteDatabase database = null;
	
	private DeviceIdDatabase(Context context) {
		super(context, "device_id.db", null, 1);
	}
	
	/**
	 * Returns null until getInstance has been called. The writable handle is opened once and then
	 * cached.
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
	
	public static synchronized DeviceIdDatabase getInstance(Context context) {
		if (instance == null)
			instance = new DeviceIdDatabase(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE column has no conflict clause, so inserting a device_id already present fails
		// instead of replacing it.
		db.execSQL("CREATE TABLE device_id (_id INTEGER PRIMARY KEY," +
	    		"device_id TEXT UNIQUE" +
	    		");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
