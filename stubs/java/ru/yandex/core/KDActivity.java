// Stand-in for the map library's missing native core activity (compile-only).
package ru.yandex.core;

import android.app.Activity;
import android.view.View;

public class KDActivity extends Activity {
    public View window;
}
