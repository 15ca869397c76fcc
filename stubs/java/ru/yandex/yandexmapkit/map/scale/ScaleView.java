// Stand-in for the map library's missing scale bar (compile-only).
package ru.yandex.yandexmapkit.map.scale;

import android.content.Context;
import android.widget.TextView;

public class ScaleView extends TextView {
    public StringBuilder scaleText = new StringBuilder();

    public ScaleView(Context context) {
        super(context);
    }
}
