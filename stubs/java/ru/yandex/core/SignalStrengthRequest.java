// Stand-in for the map library's missing native signal strength request (compile-only).
package ru.yandex.core;

public class SignalStrengthRequest {
    public static boolean lastSignalStrengthKnown;
    public static int lastSignalStrength;

    public static boolean isCancelled(SignalStrengthRequest request) {
        return true;
    }

    public static long getNativeHandle(SignalStrengthRequest request) {
        return 0;
    }

    public static void reportSignalStrength(long handle, boolean known, int strength) {
    }
}
