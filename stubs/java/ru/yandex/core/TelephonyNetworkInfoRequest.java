// Stand-in for the map library's missing native cell info request (compile-only).
package ru.yandex.core;

public class TelephonyNetworkInfoRequest {

    public static boolean access$000(TelephonyNetworkInfoRequest request) {
        return true;
    }

    public static long access$100(TelephonyNetworkInfoRequest request) {
        return 0;
    }

    public static void access$200(long handle, int cid, int lac, String networkCode, String countryCode) {
    }
}
