package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A single shared helper for "accounts.db" at schema version 1, created by the first getInstance
 * call.
 */
public class AccountsDatabase extends SQLiteOpenHelper {
	public static AccountsDatabase instance = null;
	private SQLiteDatabase writableDatabase = null;
	public SQLiteDatabase database = null;
	
	private AccountsDatabase(Context context) {
		super(context, "accounts.db", null, 1);
	}
	
	/**
	 * Returns null until getInstance has been called. After that, the writable handle is opened
	 * once and reused.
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
	
	public static synchronized AccountsDatabase getInstance(Context context) {
		if (instance == null)
			instance = new AccountsDatabase(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Login is unique. Inserting an existing login replaces the whole row, so any column not
		// given, such as last_time_logged_in, falls back to its default of 0.
		db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY," +
	    		"login TEXT UNIQUE ON CONFLICT REPLACE," +
	    		"oauth_token TEXT," +
	    		"last_time_logged_in INTEGER DEFAULT 0" +
	    		");");
	}

	/**
	 * The version is fixed at 1, so there is no upgrade step to run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
