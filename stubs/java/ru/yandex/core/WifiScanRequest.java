// Stand-in for the map library's missing native Wi-Fi scan request (compile-only).
package ru.yandex.core;

public class WifiScanRequest {

    public static boolean access$000(WifiScanRequest request) {
        return true;
    }

    public static long access$100(WifiScanRequest request) {
        return 0;
    }

    public static void access$200(long handle, String[] bssids, String[] ssids, int[] levels) {
    }
}
