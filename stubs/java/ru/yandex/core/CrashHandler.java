// Stand-in for the map library's missing crash report screen (compile-only).
package ru.yandex.core;

import android.app.Activity;

public class CrashHandler extends Activity {

    public static void startEmailIntent(String log) {
    }
}
