/*
 * Holds mutable static settings for the API host and app name. getHost recomputes currentHost on
 * each call from testMode, useDefaultHost and defaultHost, and isYandexHost caches a substring
 * check of that host.
 */
package ru.yandex;

public final class ApiConfig {
    public static boolean testMode = false;

    public static boolean useDefaultHost = true;
    public static String defaultHost = "https://api.mobile.maps.yandex.net/mapkit";
    public static String currentHost = "https://api.mobile.maps.yandex.net/mapkit";

    public static String getSuffix() {
        return "";
    }

    public static String getAppName() {
        return "yandexmapkit" + getSuffix();
    }

    /**
     * currentHost is overwritten on every call, so assigning it directly has no lasting effect on
     * what getHost returns.
     */
    public static String getHost() {
        if (!testMode) {
            if (!useDefaultHost) {
                currentHost = "https://api.mobile.maps.yandex.net/mapkit";
            } else {
                currentHost = defaultHost;
            }
        } else {
            currentHost = "$test_host";
        }
        return currentHost;
    }

    /**
     * -1 means not yet computed, 1 true, 0 false. It is set on the first isYandexHost call only,
     * so later changes to the host settings don't change the answer.
     */
    private static int yandexHostCache = -1;

    public static boolean isYandexHost() {
        if (yandexHostCache == -1) {
            yandexHostCache = getHost().contains("api.mobile") ? 1 : 0;
        }
        return yandexHostCache == 1;
    }
}
