// Stand-in for the map library's missing native core entry points (compile-only).
package ru.yandex.core;

import android.content.Context;

import ru.yandex.yandexmapkit.MapsCoreApplicationParams;

public class CoreApplication {

    public static void initOnce(Context context, MapsCoreApplicationParams params) {
    }

    public static void registerCurrentThread() {
    }

    public static void unregisterCurrentThread() {
    }

    public static void registerCurrentThreadAsMain() {
    }

    public static void unregisterCurrentThreadAsMain() {
    }

    public static void redraw() {
    }
}
