// Stand-in for the map library's missing device id provider (compile-only).
package ru.yandex.core.device.id;

import android.net.Uri;

public class DeviceIdProvider {

    public static Uri getContentUri() {
        return null;
    }
}
