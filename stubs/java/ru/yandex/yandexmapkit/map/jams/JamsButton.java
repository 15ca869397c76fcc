// Stand-in for the map library's missing traffic button (compile-only).
package ru.yandex.yandexmapkit.map.jams;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import ru.yandex.BallCounter;

public class JamsButton extends View {
    public boolean stopped;
    public int state;
    public Drawable[] stateDrawables;
    public int blinkLevel;
    public Handler handler;

    public JamsButton(Context context) {
        super(context);
    }

    public void update(BallCounter counter) {
    }
}
