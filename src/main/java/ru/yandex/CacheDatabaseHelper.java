/*
 * Keeps byte arrays in a one-table SQLite file keyed by a long id. writeCache counts the rows,
 * drops one row once the count exceeds 2000, and then replaces any row with the same id. readCache
 * returns that id's blob, or null.
 */
package ru.yandex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDatabaseHelper extends SQLiteOpenHelper {
    public CacheDatabaseHelper(Context context) {
        super(context, "cache.db", null, 1);
    }

    @Override
    public void  onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache (" + CacheColumn.ID + " LONG PRIMARY KEY," + CacheColumn.CACHE + " BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Counting, eviction, delete and insert run as separate statements on the caller's thread, not
     * in one transaction.
     */
    public void writeCache(long cacheId, byte[] data) {
        String s = " wite "+cacheId+" "+data.length;
		int maxCacheSize = 2000;
		long numEntries = 0;
        SQLiteDatabase db = getWritableDatabase();
        numEntries = DatabaseUtils.queryNumEntries(db, "cache");
        // evict one entry when the cache is full
        if (numEntries > maxCacheSize) {
            // With no ORDER BY, the row dropped is whichever one SQLite returns first. Because the
            // check runs before the insert, a new id takes the table from 2001 rows down to 2000
            // and back to 2001.
            Cursor c = db.query("cache", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(CacheColumn.ID.toString()));
                db.delete("cache", CacheColumn.ID + "=?", new String[] {
                    id
                });
            }
            c.close();
        }
        ContentValues contentvalues = new ContentValues();
        contentvalues.put(CacheColumn.ID.toString(), Long.valueOf(cacheId));
        contentvalues.put(CacheColumn.CACHE.toString(), data);
        // Deleting first lets the insert act as a replace, since the primary key would reject a
        // second row with this id.
        db.delete("cache", CacheColumn.ID + " = ?", new String[] {
            Long.toString(cacheId)
        });
        long l = db.insert("cache", null, contentvalues);
        s = " wite insert " + cacheId + " " + l;
    }

    public byte[] readCache(long cacheId) {
        String s = " read " + cacheId;
        byte data[] = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("cache", new String[] { CacheColumn.CACHE.toString() }, CacheColumn.ID + " = ?", new String[] {
            Long.toString(cacheId)
        }, null, null, null);
        try {
            // Only the first matching row is read; when no row matches, data stays null.
            if (c.moveToNext()) {
                int ind = c.getColumnIndex(CacheColumn.CACHE.toString());
                data = c.getBlob(ind);
            }
        } catch (Exception e) {
            // a missing or unreadable entry yields null
        } finally {
            c.close();
        }
        s = " read " + data;
        return data;
    }
}
