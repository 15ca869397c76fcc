package ru.yandex;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the accounts exposed by another package's content provider, at the "/accounts" path under
 * that provider's authority.
 */
public class AccountInfoReader {

	@SuppressWarnings({ "unused", "null" })
	public static AccountInfo readAccountInfo(ContentResolver cr,
			ProviderInfo pi) {
		// Returns the first account with a non-empty login, or null
		Cursor c = null;
		AccountInfo ret = null;
		try {
			Uri uri = Uri.parse("content://" + pi.authority + "/accounts");
			String msg = "pi.authority='" + pi.authority + "' uri='" + uri
					+ "'";
			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String login = c.getString(c
							.getColumnIndex("login"));
					String oauthToken = c.getString(c
							.getColumnIndex("oauth_token"));
					// Rows with a null or empty login are skipped, but the token in the returned
					// pair may still be null.
					if (login != null && login.length() > 0) {
						ret = new AccountInfo(login, oauthToken);
						break;
					}
				}
			}
		} catch (Exception e) {
			String msg = "fail to read auth info from " + pi.packageName;
		} finally {
			// The cursor is closed on every path, including when reading a row throws.
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

}
