// Stand-in for the map library's missing native Wi-Fi scan request (compile-only).
package ru.yandex.core;

public class WifiScanRequest {

    public static boolean isCancelled(WifiScanRequest request) {
        return true;
    }

    public static long getNativeHandle(WifiScanRequest request) {
        return 0;
    }

    public static void reportScanResults(long handle, String[] bssids, String[] ssids, int[] levels) {
    }
}
