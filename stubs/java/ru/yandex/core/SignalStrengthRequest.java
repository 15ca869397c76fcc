// Stand-in for the map library's missing native signal strength request (compile-only).
package ru.yandex.core;

public class SignalStrengthRequest {
    public static boolean lastSignalStrengthKnown;
    public static int lastSignalStrength;

    public static boolean access$000(SignalStrengthRequest request) {
        return true;
    }

    public static long access$100(SignalStrengthRequest request) {
        return 0;
    }

    public static void access$200(long handle, boolean known, int strength) {
    }
}
