package ru.yandex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import ru.yandex.core.device.id.DeviceIdProvider;

/**
 * Reads and stores the device id, either through another package's provider or through the local
 * DeviceIdProvider.
 */
public class DeviceIdReader {

	@SuppressWarnings({ "unused", "null" })
	public static String readDeviceId(ContentResolver cr, ProviderInfo pi) {
		String deviceId = null;
		Cursor c = null;
		try {
			// The query targets the "/device_id" path under the other package's authority.
			Uri uri = Uri.parse("content://" + pi.authority + "/device_id");
			String msg = "pi.authority='" + pi.authority + "' uri='" + uri
					+ "'";
			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String id = c.getString(c
							.getColumnIndex("device_id"));
					msg = "login=" + id;
					// The first non-empty id wins. Null is returned if no row has one or if the
					// query fails.
					if (id != null && id.length() > 0) {
						deviceId = id;
						break;
					}
				}
			}
		} catch (Exception e) {
			String msg = "fail to read device_id info from " + pi.packageName;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return deviceId;
	}

	public static String getDeviceId(Context context) {
		String deviceId = null;
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			// This reads the local provider and looks only at the first row. A null or empty value
			// there yields null.
			Uri uri = DeviceIdProvider.getContentUri();
			c = cr.query(uri, null, null, null, null);
			if (c != null && c.moveToNext()) {
				String id = c.getString(c
						.getColumnIndex("device_id"));
				if (id != null && id.length() > 0) {
					deviceId = id;
				}
			}
		} catch (Exception e) {
			String msg = "fail to read device_id info from " +  DeviceIdProvider.getContentUri();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return deviceId;
	}

	public static void saveDeviceId(Context ctx, String deviceId) {
		
		ContentResolver cr = ctx.getContentResolver();
		try {
			// An id is written only when none is stored, so an existing id is never overwritten. A
			// failed read also returns null and counts as nothing stored.
			if (DeviceIdReader.getDeviceId(ctx) == null) {
				ContentValues cv = new ContentValues();
				cv.put("device_id", deviceId);
				cr.insert(DeviceIdProvider.getContentUri(), cv);
			}
		} catch (Exception e) {
			String msg = "error while update " +  DeviceIdProvider.getContentUri();
		}
	}
}
