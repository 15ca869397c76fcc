// Stand-in for the map library's missing BalloonOverlay: one balloon view above its geo point.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import ru.yandex.BalloonUpdater;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The balloon view lives in a full-size container laid over the map, which sizes it to its content.
 * Each frame moves it so that its bottom centre sits on the balloon's geo point.
 */
public class BalloonOverlay extends Overlay {
    /** Length of the opening animation in ms. */
    public static int animationDuration = 400;

    private final ViewGroup container;
    private final Metrics metrics = new Metrics();
    private BalloonItem balloonItem;
    private boolean opening;

    public BalloonOverlay(MapController mapController) {
        super(mapController);
        container = new RelativeLayout(mapController.getContext());
        mapController.getMapView().addView(container);
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void showBalloon(BalloonItem item) {
        hideBalloon();
        opening = true;
        new BalloonUpdater(this, item).run();
        getMapController().notifyRepaint();
    }

    public void hideBalloon() {
        BalloonItem item = balloonItem;
        if (item != null) {
            balloonItem = null;
            container.removeAllViews();
            if (item.getOnBalloonListener() != null) {
                item.getOnBalloonListener().onBalloonHide(item);
            }
        }
    }

    @Override
    public List prepareDraw() {
        if (balloonItem != null) {
            ScreenPoint point = getMapController().getScreenPoint(balloonItem.getGeoPoint());
            View view = balloonItem.balloonView;
            view.setTranslationX(point.getX() - view.getWidth() / 2f);
            view.setTranslationY(point.getY() - view.getHeight());
        }
        return super.prepareDraw();
    }

    /** Balloon size limits: the horizontal margin and the maximum height. */
    public static class Metrics {
        public int horizontalMargin;
        public int maxHeight;

        public float a() {
            return 0;
        }
    }

    public static boolean isOpening(BalloonOverlay overlay) {
        return overlay.opening;
    }

    public static void setOpening(BalloonOverlay overlay, boolean opening) {
        overlay.opening = opening;
    }

    public static void setBalloonItem(BalloonOverlay overlay, BalloonItem item) {
        overlay.balloonItem = item;
    }

    public static Metrics getMetrics(BalloonOverlay overlay) {
        return overlay.metrics;
    }

    public static void notifyShow(BalloonOverlay overlay, BalloonItem item) {
        if (item.getOnBalloonListener() != null) {
            item.getOnBalloonListener().onBalloonShow(item);
        }
    }

    public static ViewGroup getContainer(BalloonOverlay overlay) {
        return overlay.container;
    }
}
