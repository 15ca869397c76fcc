// Stand-in for the map library's missing MapView: a flat map with overlays, balloons and buttons.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.yandex.MapControlsClickListener;
import ru.yandex.ZoomButtonsUpdater;

/**
 * Layers, bottom to top: the map drawn by MapStaticView, the balloon container of the balloon
 * overlay, and the built-in buttons. No street map is drawn.
 */
public class MapView extends FrameLayout {
    final MapStaticView staticView;
    private final MapController mapController;
    LinearLayout zoomControls;
    Button zoomInButton;
    Button zoomOutButton;
    Button findButton;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        staticView = new MapStaticView(context, this);
        addView(staticView);
        mapController = new MapController(null, this);
    }

    public MapController getMapController() {
        return mapController;
    }

    /**
     * Zoom in, zoom out and find-me buttons at the right edge.
     */
    public void showBuiltInScreenButtons(boolean show) {
        if (zoomControls == null) {
            MapControlsClickListener listener = new MapControlsClickListener(mapController);
            zoomControls = new LinearLayout(getContext());
            zoomControls.setOrientation(LinearLayout.VERTICAL);
            zoomInButton = addButton("+", listener);
            zoomOutButton = addButton("\u2212", listener);
            findButton = addButton("\u25CE", listener);
            addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            new ZoomButtonsUpdater(mapController).run();
        }
        zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private Button addButton(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        zoomControls.addView(button);
        return button;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapController.getOverlayManager().getMyLocation().setTracking(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        mapController.getOverlayManager().getMyLocation().setTracking(false);
        super.onDetachedFromWindow();
    }
}
