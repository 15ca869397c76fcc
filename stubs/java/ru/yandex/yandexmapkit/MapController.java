// Stand-in for the map library's missing MapController: map position, zoom, projection, touch.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.JamsBallCounter;
import ru.yandex.JamsOverlay;
import ru.yandex.JamsRequest;
import ru.yandex.ScaleGestureHandler;
import ru.yandex.StaticViewHandler;
import ru.yandex.ZoomButtonsUpdater;
import ru.yandex.MapGestureListener;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Holds the map centre in world units (CoordConversion) and an integer zoom from MIN_ZOOM to
 * MAX_ZOOM. At zoom z one dp spans 2^(22 - z) world units, so the whole world is 256 dp wide at
 * zoom 0. Touches go through ScaleGestureHandler: a drag pans, a double tap zooms in, a two-finger
 * tap zooms out, a pinch zooms by whole steps when it ends, and a single tap goes to the overlays.
 * The tile renderer's parts (model, rotator, tiled surface, downloads, traffic) are not run here:
 * their getters return null.
 */
public class MapController implements MapGestureListener {
    public static final int MIN_ZOOM = 1;
    public static final int MAX_ZOOM = 17;
    private static final GeoPoint DEFAULT_CENTER = new GeoPoint(55.755814, 37.617635);
    private static final int DEFAULT_ZOOM = 10;
    private static final int BACKGROUND_COLOR = 0xFFEAE6DF;

    public final List mapLayers = new ArrayList();
    private final MapView mapView;
    private final Handler repaintHandler;
    private final ScaleGestureHandler gestureHandler;
    private final float density;
    private final OverlayManager overlayManager;
    private final Point center;
    private int zoom = DEFAULT_ZOOM;
    private float pinchScale = 1;

    public MapController(MapTextureView mapTextureView, MapView mapView) {
        this.mapView = mapView;
        repaintHandler = new StaticViewHandler(mapView.staticView);
        gestureHandler = new ScaleGestureHandler(mapView.getContext(), this);
        density = mapView.getResources().getDisplayMetrics().density;
        center = CoordConversion.toXY(DEFAULT_CENTER, null);
        overlayManager = new OverlayManager(this);
    }

    public Context getContext() {
        return mapView.getContext();
    }

    public MapView getMapView() {
        return mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public int getWidth() {
        return mapView.getWidth();
    }

    public int getHeight() {
        return mapView.getHeight();
    }

    /**
     * Safe from any thread: the map view redraws on the main thread.
     */
    public void notifyRepaint() {
        repaintHandler.sendEmptyMessage(0);
    }

    /**
     * Centres the map on the point at once.
     */
    public void setPositionAnimationTo(GeoPoint geoPoint) {
        CoordConversion.toXY(geoPoint, center);
        notifyRepaint();
    }

    public void showBalloon(BalloonItem balloonItem) {
        overlayManager.getBalloonOverlay().showBalloon(balloonItem);
    }

    /**
     * The position in view pixels of a geo point at the current centre and zoom.
     */
    public ScreenPoint getScreenPoint(GeoPoint geoPoint) {
        Point point = CoordConversion.toXY(geoPoint, null);
        double unitsPerPixel = getUnitsPerPixel();
        return new ScreenPoint((float) (getWidth() / 2.0 + (point.x - center.x) / unitsPerPixel),
                (float) (getHeight() / 2.0 + (point.y - center.y) / unitsPerPixel));
    }

    /**
     * The centre and zoom; x and y are world units.
     */
    public JamsRequest getVisibleGeoPoint() {
        return new JamsRequest((int) center.x, (int) center.y, zoom);
    }

    public void zoomIn() {
        setZoom(zoom + 1);
    }

    public void zoomOut() {
        setZoom(zoom - 1);
    }

    private void setZoom(int newZoom) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        new ZoomButtonsUpdater(this).run();
        notifyRepaint();
    }

    private double getUnitsPerPixel() {
        return Math.pow(2, 22 - zoom) / density;
    }

    public View getZoomControls() {
        return mapView.zoomControls;
    }

    public View getZoomInButton() {
        return mapView.zoomInButton;
    }

    public View getZoomOutButtons() {
        return mapView.zoomOutButton;
    }

    public View getFindBatton() {
        return mapView.findButton;
    }

    public void drawMap(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
    }

    public boolean onTouchEvent(MotionEvent event) {
        gestureHandler.handleTouchEvent(event);
        return true;
    }

    @Override
    public void onScroll(float dx, float dy, float x, float y) {
        double unitsPerPixel = getUnitsPerPixel();
        center.x += (long) (dx * unitsPerPixel);
        center.y += (long) (dy * unitsPerPixel);
        notifyRepaint();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        return overlayManager.onSingleTapUp(x, y);
    }

    @Override
    public void onDoubleTap(float x, float y) {
        zoomIn();
    }

    @Override
    public void onTwoFingersSingleTap(float x, float y) {
        zoomOut();
    }

    @Override
    public void onScaleBegin(float x, float y) {
        pinchScale = 1;
    }

    @Override
    public void onScale(float x, float y, float scale) {
        pinchScale = scale;
    }

    @Override
    public void onScaleEnd() {
        setZoom(zoom + (int) Math.round(Math.log(pinchScale) / Math.log(2)));
    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public void onUp(float x, float y) {
    }

    @Override
    public void onFling(float vx, float vy) {
    }

    @Override
    public void onLongPress(float x, float y) {
    }

    // The tile renderer's members below are compile-only.

    public MapModel getMapModel() {
        return null;
    }

    public MapRotatorAdapter getMapRotator() {
        return null;
    }

    public TiledSurface getTiledSurface() {
        return null;
    }

    public MapLayer getServiceMapLayer() {
        return null;
    }

    public Downloader getDownloader() {
        return null;
    }

    public StartupController getStartupController() {
        return null;
    }

    public void addMapListener(OnMapListener listener) {
    }

    public void jamsInformerIsUpdated(JamsBallCounter informer) {
    }

    public boolean isNightMode() {
        return false;
    }

    public String getApiKey() {
        return null;
    }

    public JamsButton getJamButton() {
        return null;
    }

    public JamsOverlay getTrafficControl() {
        return null;
    }

    public void setJamsVisible(boolean visible) {
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    public void sizeChanged(int width, int height) {
    }

    public void startAll() {
    }

    public void stopAll() {
    }

    public void surfaceCreated() {
    }

    public void surfaceDestroyed() {
    }
}
