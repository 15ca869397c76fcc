// Stand-in for the map library's missing native cell info request (compile-only).
package ru.yandex.core;

public class TelephonyNetworkInfoRequest {

    public static boolean isCancelled(TelephonyNetworkInfoRequest request) {
        return true;
    }

    public static long getNativeHandle(TelephonyNetworkInfoRequest request) {
        return 0;
    }

    public static void reportNetworkInfo(long handle, int cid, int lac, String networkCode, String countryCode) {
    }
}
