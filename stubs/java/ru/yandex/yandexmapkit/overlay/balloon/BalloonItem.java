// Stand-in for the map library's missing BalloonItem: a text balloon view anchored at a geo point.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.BalloonClickListener;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * balloonView is the balloon's root view and textView its text view; the constructor builds them
 * through inflateView. A click on balloonView goes to the listener that viewListeners maps it to.
 */
public class BalloonItem extends OverlayItem {
    protected View balloonView;
    protected TextView textView;
    public float scale = 100;
    public Map<View, OnBalloonListener> viewListeners = new HashMap<>();
    private OnBalloonListener onBalloonListener;
    private boolean changed;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, null);
        inflateView(context);
    }

    public void inflateView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        textView = new TextView(context);
        frame.addView(textView);
        balloonView = frame;
    }

    public void setText(String text) {
        textView.setText(text);
        changed = true;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        onBalloonListener = listener;
        viewListeners.put(balloonView, listener);
        balloonView.setOnClickListener(new BalloonClickListener(this));
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChange(boolean changed) {
        this.changed = changed;
    }

    /**
     * The balloon view; the map view's size limits it through the container's layout.
     */
    public View getBalloonView(int maxWidth, int maxHeight) {
        return balloonView;
    }
}
