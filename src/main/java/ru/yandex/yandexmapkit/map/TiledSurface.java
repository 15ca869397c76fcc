/*
 * Keeps a grid of map tiles that covers the view, draws it, and runs a worker thread that
 * processes queued tiles. updateLayout reads the centre and zoom from the MapModel and works out
 * the grid's screen origin and tile counts, allowing for rotation. It then fetches tiles from the
 * TileListener into nextTiles, queues the ones that need work through loadTile and enqueueTile,
 * and prefetches a one-tile ring before swapping nextTiles into currentTiles, which draw paints.
 * The queue is a circular array guarded by queueLock: enqueueTile writes at queueHead and wakes
 * run, which consumes at queueTail, calls tile.update and limits how often it asks for repaints.
 * Around a zoom, snapshotTiles keeps the old grid, which draw scales and fades until the new tiles
 * cover it or a 200 ms fade ends. setSize must run before draw or updateLayout do anything, and
 * start launches the worker.
 */
package ru.yandex.yandexmapkit.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.ParsedTile;
import ru.yandex.MetaDataParser;
import ru.yandex.RenderListenerComparator;
import ru.yandex.TileRenderWorker;
import ru.yandex.TileListener;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Implements Runnable so that start can run it as the tile worker thread; layout and drawing state
 * is guarded by this instance's monitor, and the queue indices by queueLock.
 */
public final class TiledSurface implements Runnable {
    private final RenderListenerComparator listenerComparator;
    /**
     * Re-sorted with listenerComparator after every add, so loadTile visits listeners in
     * comparator order.
     */
    private final List<TileRenderListener> tileRenderListeners;
    private final TileListener tileProvider;
    private MetaDataParser tileStats;
    /**
     * Reused by the worker in run to upscale a sub-square of a snapshot bitmap, so it is only
     * touched on that thread.
     */
    private final Matrix scaleMatrix;
    public final MapModel mapModel;
    private MapController mapController;
    /**
     * Source rectangle covering a whole scaled tile bitmap; resetTileBounds rebuilds it when the
     * tile size or scale changes.
     */
    private Rect tileBounds;
    /**
     * One rectangle reused for every cell in draw, so no object is allocated per tile per frame.
     */
    private RectF destRect;
    /**
     * Flag value 2 is Paint.FILTER_BITMAP_FLAG, so tiles are filtered when stretched to
     * fractional-zoom sizes.
     */
    private final Paint tilePaint;
    /**
     * Paints snapshot tiles; updateLayout lowers its alpha during the fade and resets it to 255
     * while zooming.
     */
    private final Paint fadePaint;
    /**
     * Set by setSize; until then draw and updateLayout return at once, because the grid arrays and
     * counts are not sized.
     */
    private boolean sizeReady;
    /**
     * This field stays 0 in the shown code; the local of the same name in updateLayout shadows it.
     */
    private int originX;
    private int width;
    private int height;
    /**
     * Map centre in world units as read from mapModel, where one unit is one pixel at zoom 23
     * before tile factors apply.
     */
    private int centerX;
    private int centerY;
    /**
     * Integer zoom whose tiles are fetched, while zoomCurrent is the fractional zoom used for
     * scaling.
     */
    private int zoom;
    /**
     * Number of grid rows drawn; setSize first sets it from the screen diagonal, and updateLayout
     * then replaces it with the layout's row count.
     */
    private int gridSide;
    private int diagonal;
    private int rowsNeeded;
    private int colsNeeded;
    /**
     * Number of grid columns drawn per row; draw walks tileSpan columns by gridSide rows.
     */
    private int tileSpan;
    /**
     * Screen position of the top-left tile's corner, zero or negative so the first tile starts at
     * or before the screen edge.
     */
    private float gridOriginX;
    private float gridOriginY;
    private int frameCounter;
    /**
     * On-screen size of one tile, the scaled tile size times 2^(zoomCurrent - zoom), e.g. 1.5
     * times that size at a 0.585 fractional offset.
     */
    private float tileSize;
    /**
     * Map centre in pixels at zoomCurrent, which updateLayout uses for the grid origin and
     * snapshotTiles uses for the anchor.
     */
    private double worldCenterX;
    private double worldCenterY;
    /**
     * currentTiles is what draw paints; nextTiles is filled by updateLayout and then swapped in,
     * so draw never sees a half-built grid.
     */
    private Tile[] currentTiles;
    private Tile[] nextTiles;
    private boolean zooming;
    private float zoomCurrent;
    /**
     * dissolving mirrors the model's flag. dissolveActive tells the worker to fill new tiles from
     * snapshot bitmaps. dissolveState is 0 with no snapshot, 2 after a zoom with deltaZoom above
     * 0.1, and 1 otherwise.
     */
    private boolean dissolving;
    private boolean dissolveActive;
    private int dissolveState;
    private long dissolveStartTime;
    /**
     * Copy of the grid taken by snapshotTiles(), drawn scaled over the new tiles until they load
     * or the fade ends.
     */
    private Tile[] snapshotTiles;
    /**
     * Starts at -1 until the first snapshot records zoomCurrent.
     */
    private float snapshotZoom;
    private int oldCols;
    private int oldRows;
    /**
     * World position of the snapshot grid's top-left corner in zoom-23 units, so it stays fixed
     * while the centre and zoom move.
     */
    private double anchorX;
    private double anchorY;
    /**
     * Current screen origin and cell size of the snapshot grid, recomputed by updateLayout from
     * the anchor and 2^deltaZoom.
     */
    private float oldOriginX;
    private float oldOriginY;
    private float snapshotTileSize;
    private float scaledTileSize;
    public static final byte[] sentinelBytes;
    /**
     * Circular queue: queueHead is the next slot to write and queueTail the next slot to process;
     * a slot is nulled only after processing, so a non-null tail slot marks a full queue when head
     * equals tail.
     */
    private Tile[] tileQueue;
    private int queueHead;
    private int queueTail;
    private final Object queueLock;
    /**
     * Notified by stopThread alongside queueLock and exposed through getWaitLock.
     */
    private Object waitLock;
    /**
     * Ends the worker loop; updateLayout also takes the unrotated grid branch when it is set.
     */
    private boolean stopRequested;
    private Thread thread;
    private int layerId;
    /**
     * Set while zooming so that the first layout after the zoom ends runs the reset branch exactly
     * once.
     */
    private boolean needsReset;
    /**
     * Static, so every surface shares the same placeholder bitmaps; reloadBitmaps recycles and
     * replaces them.
     */
    public static Bitmap emptyImage;
    public static Bitmap noMapImage;
    private ParsedTile[] painters;

    public TiledSurface(MapController controller, MapModel model, TileListener listener) {
        listenerComparator = new RenderListenerComparator();
        // Initial capacity of 50; setSize grows it to four times the grid cell count when that is
        // larger.
        tileQueue = new Tile[50];
        painters = new ParsedTile[50];
        waitLock = new Object();
        new Paint();
        snapshotZoom = -1.0f;
        new TileRenderWorker(this);
        tileRenderListeners = new ArrayList();
        tilePaint = new Paint(2);
        fadePaint = new Paint(2);
        fadePaint.setAntiAlias(false);
        mapController = controller;
        needsReset = false;
        dissolveActive = false;
        dissolveState = 0;
        // One-element arrays let draw and clearTiles index before setSize; setSize replaces
        // nextTiles but only allocates currentTiles when it is null.
        currentTiles = new Tile[1];
        nextTiles = new Tile[1];
        snapshotTiles = null;
        queueHead = 0;
        queueTail = 0;
        queueLock = new Object();
        originX = 0;
        frameCounter = 0;
        // Side of a scaled tile bitmap in pixels, e.g. a tile size of 256 at scale factor 1.5
        // gives 384.
        int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        tileBounds = new Rect(0, 0, tileSize, tileSize);
        destRect = new RectF();
        tileProvider = listener;
        mapModel = model;
        // Needs mapController already assigned, because it reads the context's resources and the
        // night-mode flag.
        reloadBitmaps();
        scaleMatrix = new Matrix();
        // Takes the layer id of the first map layer while holding the list's lock, and falls back
        // to 1 when the list is empty.
        synchronized (mapController.mapLayers) {
            layerId = mapController.mapLayers.size() > 0
                    ? ((MapLayer) mapController.mapLayers.get(0)).layerId
                    : 1;
        }
        sizeReady = false;
        tileStats = new MetaDataParser();
    }

    static {
        sentinelBytes = new byte[]{15, 15, 15};
    }

    /**
     * Prepares a tile through the provider when needed and queues it for the worker when a
     * listener, a dirty flag, a missing bitmap or the dissolve asks for it. Returns true only when
     * the tile had no bitmap before and still has none, which updateLayout ORs into its repaint
     * result.
     */
    private boolean loadTile(Tile tile, boolean priorityPass) {
        // Tiles outside the valid range for their zoom are neither prepared nor queued, and they
        // never request a repaint.
        if (!Utils.isValidTile(tile.column, tile.row, tile.zoom)) {
            return false;
        }

        // State 0 is always prepared; states 3, 4 and 5 are prepared again only for kind-0 tiles
        // in use on a normal pass, so ring prefetching (priorityPass true) does not re-prepare
        // them.
        boolean needsPrepare = tile.state == 0
                || ((tile.state == 5 || tile.state == 3 || tile.state == 4)
                    && tile.kind == 0
                    && tile.inUse
                    && !priorityPass);

        if (needsPrepare) {
            tileProvider.prepare(tile);
        }

        boolean wasEmpty = tile.getBitmap() == null;

        // A locked tile skips both the listener pass and queuing, though it may still have been
        // prepared above.
        if (!tile.locked) {
            boolean hasListeners = false;

            // Tiles showing the no-map placeholder skip the listener pass, so listeners never
            // attach to them.
            if (tile.getBitmap() != noMapImage) {
                for (int i = 0; i < tileRenderListeners.size(); i++) {
                    TileRenderListener listener = (TileRenderListener) tileRenderListeners.get(i);
                    boolean visible = listener.isVisible();

                    // A visible listener that reports needsUpdate is attached and marks the tile
                    // dirty; a hidden listener already attached also marks it dirty; a hidden
                    // listener not attached changes nothing.
                    if (visible || !tile.hasListener(listener)) {
                        if (visible && listener.needsUpdate(tile)) {
                            hasListeners = true;
                            tile.attachListener(listener);
                            tile.dirty = true;
                        }
                    } else {
                        tile.dirty = true;
                    }
                }
            }

            // Queues when a listener attached, the tile is dirty, it has no bitmap in state 3 or
            // 5, or a dissolve is filling kind-0 tiles that lack flag bit 4.
            if (hasListeners
                    || tile.dirty
                    || (tile.getBitmap() == null && (tile.state == 3 || tile.state == 5))
                    || (dissolveActive && tile.kind == 0 && (tile.flags & 4) != 4)) {
                enqueueTile(tile);
            }
        }

        // Compares with the bitmap state before preparation, so a tile that preparation filled
        // returns false.
        return wasEmpty && tile.getBitmap() == null;
    }

    /**
     * Converts a world point to unrotated screen pixels. Pixels per world unit are the tile
     * factors divided by 2^(23 - zoomCurrent); e.g. with a factor product of 1 at zoom 22, a point
     * 100 units right of the centre lands 50 px right of the screen's middle.
     */
    public PointF worldToScreen(Point point) {
        float zoomDiff = 23.0f - zoomCurrent;
        float tileSizePx = Tile.getFactorSizeTile()
                * Tile.getFactorScaleTile()
                / (float) Math.pow(2.0, zoomDiff);
        float screenX = (width >> 1) - (centerX - point.x) * tileSizePx;
        float screenY = (height >> 1) - (centerY - point.y) * tileSizePx;
        return new PointF(screenX, screenY);
    }

    /**
     * Converts a pixel distance, not a screen position, to world units: no centre offset is added.
     * The given point is filled, or a new one when null; e.g. 10 px at zoom 22 with factor product
     * 1 gives 20 units.
     */
    public Point pixelToWorld(float x, float y, Point point) {
        if (point == null) {
            point = new Point();
        }

        float zoomMultiplier = (float) Math.pow(2.0, 23.0f - zoomCurrent);
        float invScale = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
        point.x = (long) (Math.round(x) / invScale * zoomMultiplier);
        point.y = (long) (Math.round(y) / invScale * zoomMultiplier);
        return point;
    }

    public void start() {
        // Cleared before the new thread starts, so a surface stopped with stopThread can be
        // started again.
        stopRequested = false;
        thread = new Thread(this);
        thread.setName("ymm-img-creator");
        thread.start();
    }

    public void setLayerId(int id) {
        synchronized (this) {
            // Changing to another layer empties the snapshot so the dissolve cannot show the
            // previous layer's tiles; setting the same id keeps it.
            if (layerId != id && snapshotTiles != null && snapshotTiles.length > 0) {
                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                    snapshotTiles[i] = null;
                }
            }
            layerId = id;
        }
    }

    public void setSize(int screenW, int screenH) {
        synchronized (this) {
            width = screenW;
            height = screenH;
            // Screen diagonal, so the grid allocated below is large enough to cover the screen at
            // any rotation.
            diagonal = (int) Math.round(Math.sqrt(width * width + height * height));

            // Divides by 128 with ceiling plus one spare; e.g. 1080 gives 8 + 1 + 1 = 10, because
            // 1080 & 127 is 56.
            colsNeeded = (screenW >>> 7) + 1 + ((screenW & 0x7F) > 0 ? 1 : 0);
            rowsNeeded = (screenH >>> 7) + 1 + ((screenH & 0x7F) > 0 ? 1 : 0);
            // One more than the diagonal's count; e.g. 1080x1920 has a diagonal of 2203, giving 17
            // + 1 + 1 + 1 = 20, so nextTiles gets 400 cells and the queue grows to 1600.
            gridSide = (diagonal >>> 7) + 1 + 1 + ((diagonal & 0x7F) > 0 ? 1 : 0);
            tileSpan = Math.max(colsNeeded, rowsNeeded);

            if (currentTiles == null) {
                currentTiles = new Tile[gridSide * gridSide];
            }

            nextTiles = new Tile[gridSide * gridSide];

            // Replacing the queue resets both indices under queueLock, so any tiles still queued
            // are dropped and the worker sees an empty queue.
            synchronized (queueLock) {
                if ((gridSide * gridSide) << 2 > tileQueue.length) {
                    tileQueue = new Tile[(gridSide * gridSide) << 2];
                    queueHead = 0;
                    queueTail = 0;
                }
            }

            // Must be set before updateLayout, which returns early otherwise; the repaint then
            // shows the new layout.
            sizeReady = true;
            updateLayout();
            mapController.notifyRepaint();
        }
    }

    public void draw(Canvas canvas) {
        synchronized (this) {
            if (!sizeReady) {
                return;
            }

            // In normal mode each cell is drawn 0.5 px larger than tileSize, so rounding between
            // neighbouring float edges does not leave gaps.
            if (!zooming) {
                float curX = gridOriginX;
                float curY = gridOriginY;

                int cols = tileSpan;
                int rows = gridSide;
                Tile[] tiles = currentTiles;
                RectF rect = destRect;
                int idx = 0;

                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        Tile tile = tiles[idx];
                        rect.top = (float) curY;
                        rect.left = (float) curX;
                        rect.bottom = rect.top + tileSize + 0.5f;
                        rect.right = rect.left + tileSize + 0.5f;

                        // Tiles not marked in use are drawn as the empty image unless they hold
                        // the no-map placeholder, so off-screen-marked tiles never show stale
                        // content.
                        if (tile != null
                                && tile.getBitmap() != null
                                && !tile.getBitmap().isRecycled()
                                && (tile.inUse || tile.getBitmap() == noMapImage)) {
                            canvas.drawBitmap(tile.getBitmap(), tileBounds, rect, tilePaint);
                        } else {
                            canvas.drawBitmap(emptyImage, tileBounds, rect, tilePaint);
                        }

                        idx++;
                        curX += tileSize;
                    }

                    curX = gridOriginX;
                    curY += tileSize;
                }
            } else {
                // While zooming, only fill the background: white by day, black at night
                if (!mapController.isNightMode()) {
                    canvas.drawColor(Color.WHITE);
                } else {
                    canvas.drawColor(Color.BLACK);
                }
            }

            // Draw snapshot tiles if needed
            if (dissolveState != 0) {
                float curX = oldOriginX;
                float curY = oldOriginY;
                int idx = 0;
                RectF rect = destRect;

                for (int row = 0; row < oldRows; row++) {
                    for (int col = 0; col < oldCols; col++) {
                        Tile tile = snapshotTiles[idx];
                        if (tile != null && tile.getBitmap() != null) {
                            rect.top = (float) curY;
                            rect.left = (float) curX;
                            rect.bottom = rect.top + scaledTileSize + 0.5f;
                            rect.right = rect.left + scaledTileSize + 0.5f;
                            // Snapshot tiles are marked in use and reported to the provider on
                            // every frame they are drawn, so they stay marked while the snapshot
                            // is shown.
                            tile.inUse = true;
                            tileProvider.markUsed(tile);
                            canvas.drawBitmap(tile.getBitmap(), tileBounds, rect, fadePaint);
                        }
                        idx++;
                        curX += scaledTileSize;
                    }
                    curX = oldOriginX;
                    curY += scaledTileSize;
                }
            }
        }
    }

    /**
     * Adds a tile at queueHead unless it is already queued. The duplicate scan runs from tail to
     * head and includes the tail slot the worker is processing, because that slot is only nulled
     * afterwards.
     */
    public void enqueueTile(Tile tile) {
        synchronized (queueLock) {
            int localHead = queueHead;
            Tile[] queue = tileQueue;
            int length = tileQueue.length;
            int cursor = queueTail;

            // The cursor wraps to 0 at the array end; a wrap does not advance it, so the next pass
            // checks slot 0.
            while (cursor != localHead) {
                if (cursor == length) {
                    cursor = 0;
                    continue;
                }
                if (tile == queue[cursor]) {
                    return;
                }
                cursor++;
            }

            queue[localHead++] = tile;
            if (localHead == length) {
                localHead = 0;
            }

            queueHead = localHead;
            // Wakes the worker waiting in run's idle block.
            queueLock.notifyAll();
        }
    }

    public void addTileRenderListener(TileRenderListener listener) {
        tileRenderListeners.add(listener);
        // Sorted after every insertion, so the list is always ordered by listenerComparator when
        // loadTile iterates it.
        Collections.sort(tileRenderListeners, listenerComparator);
    }

    public PointF worldToRotatedScreen(Point point) {
        PointF screenPos = worldToScreen(point);
        // Applies the map rotator to the unrotated position from worldToScreen.
        return mapController.getMapRotator().rotatePoint(screenPos.x, screenPos.y);
    }

    /**
     * Inverse of worldToScreen: the offset from the screen centre is converted to world units and
     * added to the centre; e.g. a tap 10 px right of centre at zoom 22 with factor product 1 gives
     * centerX + 20.
     */
    public Point screenToWorld(float x, float y, Point point) {
        if (point == null) {
            point = new Point();
        }

        float zoomMultiplier = (float) Math.pow(2.0, 23.0f - zoomCurrent);
        float invScale = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
        point.x = (long) (((Math.round(x) - (width >> 1)) / invScale) * zoomMultiplier) + centerX;
        point.y = (long) (((Math.round(y) - (height >> 1)) / invScale) * zoomMultiplier) + centerY;
        return point;
    }

    public void reloadBitmaps() {
        synchronized (this) {
            Resources res = mapController.getContext().getResources();
            int scaledSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());

            // The shared statics are recycled before replacement, so any tile still pointing at
            // the old bitmaps sees recycled ones; draw checks isRecycled for that case.
            if (emptyImage != null) {
                emptyImage.recycle();
            }

            if (noMapImage != null) {
                noMapImage.recycle();
            }

            // Both placeholders are scaled to the scaled tile size, matching tileBounds so they
            // fill a cell exactly.
            emptyImage = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(res, R.drawable.ymk_empty_image, Tile.decodeOptions),
                    scaledSize,
                    scaledSize,
                    true
            );

            noMapImage = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(res, R.drawable.ymk_no_map_image, Tile.decodeOptions),
                    scaledSize,
                    scaledSize,
                    true
            );

            // In night mode both placeholders are converted with Utils.toNight after scaling.
            if (mapController.isNightMode()) {
                emptyImage = Utils.toNight(emptyImage);
                noMapImage = Utils.toNight(noMapImage);
            }

            // Gives the shared TileListener instance the fresh no-map bitmap, so it does not hold
            // the recycled one.
            if (TileListener.instance != null) {
                TileListener.instance.setBitmap(noMapImage);
            }
        }
    }

    /**
     * Decides whether a tile at the current integer zoom is on screen: it computes the tile's
     * centre in screen pixels, rotates it, and tests it against the screen grown by one tile to
     * the right and bottom and half a tile to the left and top.
     */
    public boolean isVisibleTile(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0) {
            return false;
        }

        float invScale = Tile.getFactorScaleTile();
        float scaleFactor = Tile.getFactorSizeTile();
        float zoomDiff = zoomCurrent - zoom;
        // Tile side in pixels at zoomCurrent; e.g. 256 at factor 1 and a zoom difference of 0.5
        // gives about 362, so halfTile is 181.
        float tilePixelSize = (float) (Tile.getSizeTile() * invScale * Math.pow(2.0, zoomDiff));

        int halfTile = (int) (tilePixelSize / 2.0f);

        float zoomScale = (float) Math.pow(2.0, 23.0f - zoomCurrent);
        // Screen-space origin: the centre in pixels minus half the screen, so tile pixel positions
        // minus this value are screen coordinates.
        long centerWorldPx = (long) ((long) centerX * scaleFactor * invScale / zoomScale) - (width >> 1);
        long centerWorldPy = (long) ((long) centerY * scaleFactor * invScale / zoomScale) - (height >> 1);

        long tileWorldX = (long) (tileX * tilePixelSize);
        long tileWorldY = (long) (tileY * tilePixelSize);

        int screenX = (int) (tileWorldX - centerWorldPx) + halfTile;
        int screenY = (int) (tileWorldY - centerWorldPy) + halfTile;

        PointF rotated = mapController.getMapRotator().rotatePoint(screenX, screenY);

        int drawW = width + (int) tilePixelSize;
        int drawH = height + (int) tilePixelSize;
        // Negative tile indices were rejected above, so only tiles from 0 upwards reach this
        // bounds test.
        return Utils.isInside(-halfTile, -halfTile, drawW, drawH, (int) rotated.x, (int) rotated.y);
    }

    /**
     * The point passed in receives the unrotated world value from screenToWorld; the rotated
     * result is returned as a new Point.
     */
    public Point screenToRotatedWorld(float x, float y, Point point) {
        Point screenPoint = screenToWorld(x, y, point);
        PointF rotated = mapController.getMapRotator().unrotatePoint(screenPoint.x, screenPoint.y);
        return new Point((long) rotated.x, (long) rotated.y);
    }

    /**
     * Call after the tile size or scale factor changes, so the placeholders and the source
     * rectangle match the new bitmap size.
     */
    public void resetTileBounds() {
        reloadBitmaps();
        int tileScaledSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        tileBounds = new Rect(0, 0, tileScaledSize, tileScaledSize);
    }

    /**
     * Rebuilds the grid from the model and advances the snapshot and dissolve states. Returns true
     * while some in-use tile lacks a usable bitmap, so the caller can schedule another pass.
     */
    public boolean updateLayout() {
        synchronized (this) {
            boolean needsRepaint = false;

            if (!sizeReady) {
                return false;
            }

            float deltaZoom;
            // Model fields are read together under the model's lock so centre, zoom and flags come
            // from one consistent state; the rotator is updated first.
            synchronized (mapModel) {
                mapController.getMapRotator().update();
                zoom = mapModel.getZoom();
                centerX = mapModel.getX();
                centerY = mapModel.getY();
                zooming = mapModel.isZooming();
                deltaZoom = mapModel.getDeltaZoom();
                dissolving = mapModel.isDissolving();
                zoomCurrent = mapModel.getZoomCurrent();
            }
            float scaleFactor = Tile.getFactorScaleTile();
            int sizeTile = Tile.getSizeTile();
            float tileFactor = Tile.getFactorSizeTile();

            // Places the snapshot: its cells grow by 2^deltaZoom, and its origin is the current
            // centre's offset from the anchor scaled the same way. E.g. deltaZoom 1 doubles both
            // the cell size and the distance from the screen middle.
            if (dissolveState != 0 || zooming) {
                float pow = (float) Math.pow(2.0, deltaZoom);
                scaledTileSize = pow * snapshotTileSize;
                float zoomDiff = 23.0f - snapshotZoom;
                float snapshotScale = (float) Math.pow(2.0, zoomDiff);
                float worldX = (float) (((double) centerX * tileFactor * scaleFactor - (double) anchorX) / snapshotScale);
                float worldY = (float) (((double) centerY * tileFactor * scaleFactor - (double) anchorY) / snapshotScale);
                oldOriginX = (width >> 1) - pow * worldX;
                oldOriginY = (height >> 1) - pow * worldY;
            }

            if (!zooming) {
                if (!needsReset) {
                    if (dissolveState != 0) {
                        // After a plain move, a state-1 snapshot is dropped once its whole grid
                        // lies off screen on any side.
                        if (!dissolving) {
                            boolean animating = (oldOriginX > width)
                                    || (oldOriginX < -oldCols * scaledTileSize)
                                    || (oldOriginY < -oldRows * scaledTileSize)
                                    || (oldOriginY > height);

                            if (dissolveState == 1 && animating) {
                                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                    Tile tile = snapshotTiles[i];
                                    if (tile != null) {
                                        tile.inUse = false;
                                        snapshotTiles[i] = null;
                                    }
                                }
                                dissolveState = 0;
                                dissolveActive = false;
                            }
                        } else {
                            // Fade alpha falls linearly from 255 to 0 over 200 ms; e.g. at 100 ms
                            // it is 255 - 127 = 128. Past 200 ms the model's dissolve stops and
                            // the snapshot is released.
                            long elapsed = System.currentTimeMillis() - dissolveStartTime;
                            if (elapsed <= 200L) {
                                int alpha = 255 - (int) (elapsed * 255L / 200L);
                                fadePaint.setAlpha(alpha);
                            } else {
                                mapModel.stopDissolveMap();
                                dissolveState = 0;
                                dissolveActive = false;

                                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                    Tile tile = snapshotTiles[i];
                                    if (tile != null) {
                                        tile.inUse = false;
                                        snapshotTiles[i] = null;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // First layout after a zoom: state 2 starts the timed fade and lets the worker
                    // fill tiles from the snapshot; in state 1 the snapshot is kept only when
                    // deltaZoom is at most -0.1, otherwise it is released.
                    needsReset = false;
                    if (dissolveState == 2) {
                        dissolveActive = true;
                        dissolveStartTime = System.currentTimeMillis();
                    } else {
                        dissolveActive = false;
                        if (mapModel.getDeltaZoom() > -0.1f) {
                            if (snapshotTiles != null) {
                                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                    Tile tile = snapshotTiles[i];
                                    if (tile != null) {
                                        tile.inUse = false;
                                        snapshotTiles[i] = null;
                                    }
                                }
                            }
                            dissolveState = 0;
                        }
                    }
                }

                float zoomDiff = 23.0f - zoomCurrent;
                float mapScaleFactor = (float) Math.pow(2.0, zoomDiff);
                worldCenterX = (double) centerX * tileFactor * scaleFactor / mapScaleFactor;
                worldCenterY = (double) centerY * tileFactor * scaleFactor / mapScaleFactor;

                float tileScaled = sizeTile * scaleFactor;
                float zoomDiff2 = zoomCurrent - zoom;
                // Tiles are fetched at the integer zoom and stretched to the fractional one; e.g.
                // zoomCurrent 12.5 at zoom 12 gives about 1.414 times the scaled size.
                tileSize = (float) (tileScaled * Math.pow(2.0, zoomDiff2));

                double originX = worldCenterX - (width >> 1);
                double originY = worldCenterY - (height >> 1);

                // Unrotated: the origin is minus the remainder, less one more tile when the world
                // origin is negative because Java's % keeps the sign; e.g. originX 300 with
                // tileSize 256 gives -44, and -100 gives 100 - 256 = -156.
                if (stopRequested || mapController.getMapRotator().getRotation() == 0.0f) {
                    gridOriginX = -(float) (originX % tileSize) - (originX < 0.0 ? tileSize : 0);
                    gridOriginY = -(float) (originY % tileSize) - (originY < 0.0 ? tileSize : 0);
                    tileSpan = (int) Math.ceil(width / tileSize) + 1;
                    gridSide = (int) Math.ceil(height / tileSize) + 1;
                } else {
                    // Rotated: the four screen corners are rotated about the rotation centre, and
                    // the grid covers their bounding box so no corner is left without tiles.
                    float right = (float) (originX + width);
                    float bottom = (float) (originY + height);
                    ScreenPoint center = mapController.getMapRotator().getRotationCenter();
                    float centerRX = (float) originX + center.getX();
                    float centerRY = (float) originY + center.getY();

                    PointF tl = mapController.getMapRotator().rotatePoint((float) originX, (float) originY, centerRX, centerRY);
                    PointF tr = mapController.getMapRotator().rotatePoint(right, (float) originY, centerRX, centerRY);
                    PointF bl = mapController.getMapRotator().rotatePoint((float) originX, bottom, centerRX, centerRY);
                    PointF br = mapController.getMapRotator().rotatePoint(right, bottom, centerRX, centerRY);

                    float minX = Math.min(Math.min(tl.x, tr.x), Math.min(bl.x, br.x));
                    float maxX = Math.max(Math.max(tl.x, tr.x), Math.max(bl.x, br.x));
                    float minY = Math.min(Math.min(tl.y, tr.y), Math.min(bl.y, br.y));
                    float maxY = Math.max(Math.max(tl.y, tr.y), Math.max(bl.y, br.y));
                    originX = Math.round(minX);
                    float tmpMaxX = Math.round(maxX);
                    originY = Math.round(minY);
                    float tmpMaxY = Math.round(maxY);

                    gridOriginX = (float) ((width >> 1) - (worldCenterX - originX) - originX % tileSize);
                    gridOriginY = (float) ((height >> 1) - (worldCenterY - originY) - originY % tileSize);
                    float gridRight = (float) ((width >> 1) + (tmpMaxX - worldCenterX) + tmpMaxX % tileSize);
                    float gridBottom = (float) ((height >> 1) + (tmpMaxY - worldCenterY) + tmpMaxY % tileSize);

                    tileSpan = (int) Math.ceil((gridRight - gridOriginX) / tileScaled);
                    gridSide = (int) Math.ceil((gridBottom - gridOriginY) / tileScaled);
                }

                // Floor division for the first tile index; e.g. originX -100 with tileSize 256
                // gives 0 - 1 = -1.
                int startTileX = (int) (originX / tileSize) - (originX < 0.0 ? 1 : 0);
                int startTileY = (int) (originY / tileSize) - (originY < 0.0 ? 1 : 0);
                int endTileX = startTileX + tileSpan;
                int endTileY = startTileY + gridSide;

                if (tileProvider != null) {
                    int idx = 0;
                    // Filled row by row, in the same order draw walks the grid, with each tile's
                    // inUse flag from isVisibleTile.
                    for (int py = startTileY; py < endTileY; py++) {
                        for (int px = startTileX; px < endTileX; px++) {
                            Tile tile = tileProvider.getTile(px, py, zoom, layerId);
                            tile.inUse = isVisibleTile(px, py);
                            nextTiles[idx++] = tile;
                        }
                    }

                    boolean allLoaded = true;
                    mapController.getServiceMapLayer();
                    int len = nextTiles.length;
                    for (int i = 0; i < len; i++) {
                        Tile tile = nextTiles[i];
                        if (tile != null && tile.inUse) {
                            // allLoaded stays true only if every in-use tile has flag bit 1 or bit
                            // 4.
                            allLoaded &= ((tile.flags & 1) == 1) || ((tile.flags & 4) == 4);
                            if (tile.getRawBitmap() == null || tile.getRawBitmap() == emptyImage) {
                                needsRepaint = true;
                            }
                            needsRepaint |= loadTile(tile, false);
                        }
                    }

                    // Flushes the provider once after the whole batch.
                    tileProvider.flush();

                    // Once the zoom has settled and no fade runs: when all tiles are loaded, state
                    // 1 starts the model's dissolve and state 2 ends; otherwise state 1 releases
                    // the snapshot cells that loaded tiles now cover.
                    if (dissolveState != 0 && !dissolving && !zooming) {
                        if (allLoaded) {
                            dissolveStartTime = System.currentTimeMillis();
                            dissolveActive = false;

                            if (dissolveState == 1) {
                                mapModel.startDissolveMap();
                            } else {
                                dissolveState = 0;
                            }
                        } else if (dissolveState == 1) {
                            int nextIdx = 0;
                            float px = gridOriginX;
                            float py = gridOriginY;
                            endTileX = startTileX + tileSpan;
                            endTileY = startTileY + gridSide;

                            for (int ty = startTileY; ty < endTileY; ty++) {
                                for (int tx = startTileX; tx < endTileX; tx++) {
                                    Tile tile = nextTiles[nextIdx];
                                    if ((tile.flags & 1) == 1) {
                                        float oldX = oldOriginX;
                                        float oldY = oldOriginY;
                                        int si = 0;

                                        float tileRight = px + tileSize;
                                        float tileBottom = py + tileSize;

                                        if (snapshotTiles != null) {
                                            for (int tyy = 0; tyy < oldRows; tyy++) {
                                                for (int txx = 0; txx < oldCols; txx++) {
                                                    Tile snap = snapshotTiles[si];
                                                    if (snap != null && snap.getBitmap() != null) {
                                                        // The snapshot cell is shrunk by 2 px on each side,
                                                        // so a cell counts as covered when it lies strictly
                                                        // inside a new tile with flag bit 1, despite
                                                        // rounding at shared edges.
                                                        int snapTop = (int) (oldY + 2.0f);
                                                        int snapLeft = (int) (oldX + 2.0f);
                                                        int snapBottom = (int) (snapTop + scaledTileSize - 4.0f);
                                                        int snapRight = (int) (snapLeft + scaledTileSize - 4.0f);

                                                        if (snapTop > py && snapLeft > px && snapBottom < tileBottom && snapRight < tileRight) {
                                                            snap.inUse = false;
                                                            snapshotTiles[si] = null;
                                                        }
                                                    }
                                                    si++;
                                                    oldX += scaledTileSize;
                                                }
                                                oldX = oldOriginX;
                                                oldY += scaledTileSize;
                                            }
                                        }
                                    }
                                    nextIdx++;
                                    px += tileSize;
                                }
                                px = gridOriginX;
                                py += tileSize;
                            }

                            // When every snapshot cell is released or bitmapless, the snapshot
                            // state ends early.
                            boolean allEmpty = true;
                            if (snapshotTiles != null) {
                                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                                    Tile snap = snapshotTiles[i];
                                    if (snap != null && snap.getBitmap() != null) {
                                        allEmpty = false;
                                        break;
                                    }
                                }
                            }
                            if (allEmpty) {
                                dissolveState = 0;
                                dissolveActive = false;
                            }
                        }
                    }

                    // Tiles of the previous grid that match no new tile by column, row, zoom and
                    // type are marked not in use; the shared TileListener instance is skipped.
                    for (int i = currentTiles.length - 1; i >= 0; i--) {
                        Tile tile = currentTiles[i];
                        if (tile != null && tile.getBitmap() != null && tile != TileListener.instance) {
                            boolean isOutdated = true;
                            for (int j = len - 1; j >= 0; j--) {
                                Tile tI = nextTiles[j];
                                if (tI != null && tile.column == tI.column && tile.row == tI.row
                                        && tile.zoom == tI.zoom && tile.type == tI.type) {
                                    isOutdated = false;
                                    break;
                                }
                            }
                            if (isOutdated) {
                                tile.inUse = false;
                            }
                        }
                    }

                    // Prefetches the ring one tile outside the grid, with corners covered by the
                    // wider row range; these passes run with priorityPass and their results do not
                    // affect repainting.
                    for (int ty = startTileY - 1; ty < endTileY + 1; ty++) {
                        loadTile(tileProvider.getTile(startTileX - 1, ty, zoom, layerId), true);
                        loadTile(tileProvider.getTile(endTileX, ty, zoom, layerId), true);
                    }
                    for (int tx = startTileX; tx < endTileX; tx++) {
                        loadTile(tileProvider.getTile(tx, startTileY - 1, zoom, layerId), true);
                        loadTile(tileProvider.getTile(tx, endTileY, zoom, layerId), true);
                    }

                    tileProvider.flush();

                    // The old array is cleared or resized to the new length and then becomes
                    // nextTiles, so the next pass fills an empty array of matching size.
                    if (currentTiles.length == nextTiles.length) {
                        for (int i = currentTiles.length - 1; i >= 0; i--) {
                            currentTiles[i] = null;
                        }
                    } else {
                        currentTiles = new Tile[nextTiles.length];
                    }

                    Tile[] swap = currentTiles;
                    currentTiles = nextTiles;
                    nextTiles = swap;
                }
            } else {
                // During a zoom the snapshot is drawn fully opaque and filtered; deltaZoom above
                // 0.1 chooses state 2, and needsReset makes the first settled pass run the reset
                // branch.
                fadePaint.setAlpha(255);
                fadePaint.setFilterBitmap(true);
                dissolveState = deltaZoom > 0.1f ? 2 : 1;
                needsReset = true;
            }

            return needsRepaint;
        }
    }

    public int getLayerId() {
        return layerId;
    }

    public void requestRepaint() {
        if (mapController != null) {
            mapController.notifyRepaint();
        }
    }

    public Thread stopThread() {
        // The flag is set before the notifies so a worker waking from either lock sees it and
        // leaves its loop; the returned thread lets the caller wait for it.
        stopRequested = true;
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        return thread;
    }

    /**
     * Does nothing while zooming. It lays out first so the copied grid matches the current centre
     * and zoom, and locks this instance like draw and updateLayout.
     */
    public synchronized void snapshotTiles() {
        // Earlier snapshot tiles are released before the copy, so a second snapshot does not leave
        // the first one's tiles marked in use.
        if (!mapModel.isZooming()) {
            dissolveActive = false;
            updateLayout();
            Tile[] currentSnapshot = currentTiles;

            if (snapshotTiles != null) {
                for (int i = 0; i < snapshotTiles.length; i++) {
                    Tile tile = snapshotTiles[i];
                    if (tile != null) {
                        tile.inUse = false;
                    }
                }
            }

            // Copies tile references, so the snapshot keeps the same Tile objects while
            // currentTiles is later cleared and reused.
            snapshotTiles = new Tile[currentSnapshot.length];
            System.arraycopy(currentSnapshot, 0, snapshotTiles, 0, currentSnapshot.length);
            oldCols = tileSpan;
            oldRows = gridSide;
            snapshotZoom = zoomCurrent;
            float zoomDiff = 23.0f - zoomCurrent;
            float mapScaleFactor = (float) Math.pow(2.0, zoomDiff);
            // The grid's top-left in pixels at zoomCurrent, multiplied by 2^(23 - zoomCurrent)
            // into zoom-23 units, so updateLayout can place it at any later zoom.
            anchorX = (worldCenterX - (width >> 1) + gridOriginX) * mapScaleFactor;
            anchorY = (worldCenterY - (height >> 1) + gridOriginY) * mapScaleFactor;
            snapshotTileSize = tileSize;
        }
    }

    public float getCurrentZoom() {
        return zoomCurrent;
    }

    public void clearTiles() {
        synchronized (this) {
            if (tileProvider != null) {
                // Clears the provider as well as both grid arrays; the snapshot and queue are left
                // as they are.
                tileProvider.clear();
            }

            for (int i = 0; i < currentTiles.length; i++) {
                currentTiles[i] = null;
            }

            for (int i = 0; i < nextTiles.length; i++) {
                nextTiles[i] = null;
            }
        }
    }

    public void removeTileRenderListener(TileRenderListener listener) {
        // Removes the listener from the provider's render worker as well as from the local list.
        tileProvider.getRenderWorker().removeListener(listener);
        tileRenderListeners.remove(listener);
    }

    @Override
    public void run() {
        long lastUpdateTimestamp = 0L;
        boolean hasUpdate = false;

        while (!stopRequested) {
            try {
                while (!stopRequested && hasPendingTiles()) {
                    Tile tile = peekQueuedTile();
                    // A null slot between tail and head is skipped by advancing the tail without
                    // processing.
                    if (tile == null) {
                        synchronized (queueLock) {
                            tileQueue[queueTail++] = null;
                            if (queueTail == tileQueue.length) {
                                queueTail = 0;
                            }
                        }
                    } else {
                        // Tiles with flag bit 4 and kind 1, or kind other than 0 without flag bit
                        // 1, or broken tiles are recycled and lose their dirty flag.
                        boolean isTileUseless = ((tile.flags & 4) == 4) && tile.kind == 1;
                        boolean isCorrupted = ((tile.flags & 1) != 1) && tile.kind != 0;

                        if (isTileUseless || isCorrupted || tile.isBroken()) {
                            new StringBuilder().append("tile = ").append(tile.getBitmap()).append(" i =").append(tile.column)
                                    .append(" j =").append(tile.row).toString();
                            hasUpdate |= Tile.recycle(tile);
                            tile.dirty = false;
                        }

                        if (dissolveActive && tile.kind == 0 && (tile.flags & 4) != 4) {
                            Tile[] snapshot = snapshotTiles;
                            // While the dissolve is active, a kind-0 tile is filled from the
                            // snapshot tile that covers it, limited to zoom differences below 8.
                            int zoomDiff = tile.zoom - (int) snapshotZoom;

                            if (zoomDiff < 8) {
                                // The parent index is the child index shifted by the zoom
                                // difference; e.g. a difference of 2 maps column 13 to 3 and takes
                                // sub-cell 13 & 3 = 1.
                                int snapshotX = tile.column >> zoomDiff;
                                int snapshotY = tile.row >> zoomDiff;

                                if (snapshot != null) {
                                    for (int i = snapshot.length - 1; i >= 0; i--) {
                                        Tile snapTile = snapshot[i];
                                        if (snapTile != null && snapTile.column == snapshotX && snapTile.row == snapshotY) {
                                            if (tile.pending != 0 && snapTile.getImageHandle() != null) {
                                                Tile.recycle(snapTile);
                                            }

                                            Bitmap snapBitmap = snapTile.getBitmap();
                                            if (snapBitmap != null && snapBitmap != emptyImage) {
                                                Bitmap resizedBitmap = null;
                                                int subTileScale = 1 << zoomDiff;
                                                int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
                                                // E.g. with a 256 px tile and difference 2, cellSize
                                                // is 64 and startX is 64, and the 64 px square is
                                                // scaled by 4 back to 256.
                                                int cellSize = tileSize >> zoomDiff;
                                                int startX = (tile.column & (subTileScale - 1)) * cellSize;
                                                int startY = (tile.row & (subTileScale - 1)) * cellSize;
                                                float scaleFactor = (float) Math.pow(2.0, zoomDiff);
                                                scaleMatrix.setScale(scaleFactor, scaleFactor);

                                                try {
                                                    resizedBitmap = Bitmap.createBitmap(snapBitmap, startX, startY, cellSize, cellSize, scaleMatrix, true);
                                                } catch (Exception e) {
                                                    // Bitmap creation failed
                                                }

                                                if (resizedBitmap != null) {
                                                    tile.setBitmap(resizedBitmap);
                                                    // Copies the snapshot tile's flags with bit 4 set
                                                    // and bit 1 cleared, so allLoaded in updateLayout
                                                    // accepts the tile through bit 4.
                                                    tile.flags = (byte) ((snapTile.flags | 4) & -2);
                                                    tile.clearLayers();
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (!dissolveActive) {
                            mapModel.isZooming();
                        }
                        hasUpdate |= tile.update();

                        // While processing, repaints are requested at most once every 250 ms; any
                        // update left pending is sent when the queue empties.
                        if (hasUpdate && System.currentTimeMillis() - lastUpdateTimestamp > 250L) {
                            lastUpdateTimestamp = System.currentTimeMillis();
                            if (!mapModel.isZooming() && !mapModel.isDissolving()) {
                                requestRepaint();
                                hasUpdate = false;
                            } else {
                                mapController.notifyRepaint();
                                hasUpdate = false;
                            }
                        }

                        // The tail advances only after processing, so enqueueTile's duplicate scan
                        // still sees the tile while it is worked on.
                        synchronized (queueLock) {
                            tileQueue[queueTail++] = null;
                            if (queueTail == tileQueue.length) {
                                queueTail = 0;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // A tile whose processing fails is dropped from the tail slot, so the worker goes
                // on with the next one instead of retrying it.
                synchronized (queueLock) {
                    tileQueue[queueTail++] = null;
                    if (queueTail == tileQueue.length) {
                        queueTail = 0;
                    }
                }
            }

            // The empty check and the wait share queueLock with enqueueTile, so a tile queued in
            // between cannot be missed before the wait.
            synchronized (queueLock) {
                if (!hasPendingTiles() && !stopRequested) {
                    if (hasUpdate) {
                        if (!mapModel.isZooming() && !mapModel.isDissolving()) {
                            requestRepaint();
                            hasUpdate = false;
                            lastUpdateTimestamp = System.currentTimeMillis();
                        } else {
                            mapController.notifyRepaint();
                            hasUpdate = false;
                            lastUpdateTimestamp = System.currentTimeMillis();
                        }
                    }
                    try {
                        queueLock.wait();
                    } catch (Exception e) {
                        // Interrupted
                    }
                }
            }
        }

        // After the loop, references held by the snapshot, both grids and the queue are cleared.
        if (snapshotTiles != null) {
            for (int i = 0; i < snapshotTiles.length; i++) {
                snapshotTiles[i] = null;
            }
        }

        for (int i = 0; i < currentTiles.length; i++) {
            currentTiles[i] = null;
        }

        for (int i = 0; i < nextTiles.length; i++) {
            nextTiles[i] = null;
        }

        for (int i = 0; i < tileQueue.length; i++) {
            tileQueue[i] = null;
        }
    }

    /**
     * Head equal to tail means either empty or full; a non-null tail slot marks the full case as
     * pending.
     */
    private boolean hasPendingTiles() {
        synchronized (queueLock) {
            return queueHead != queueTail || tileQueue[queueTail] != null;
        }
    }

    private Tile peekQueuedTile() {
        synchronized (queueLock) {
            return tileQueue[queueTail];
        }
    }

    /**
     * Static accessors giving other classes of the package access to private worker state.
     */
    public static int setFrameCounter(TiledSurface surface, int value) {
        return surface.frameCounter = value;
    }

    public static Object getWaitLock(TiledSurface surface) {
        return surface.waitLock;
    }

    public static int getFrameCounter(TiledSurface surface) {
        return surface.frameCounter;
    }

    public static int getOriginX(TiledSurface surface) {
        return surface.originX;
    }

    public static ParsedTile[] getPainters(TiledSurface surface) {
        return surface.painters;
    }

    /**
     * Post-increment, so it returns the counter's value before the increment.
     */
    public static int nextFrame(TiledSurface surface) {
        return surface.frameCounter++;
    }

    public static boolean isStopRequested(TiledSurface surface) {
        return surface.stopRequested;
    }

    public static MetaDataParser getTileStats(TiledSurface surface) {
        return surface.tileStats;
    }
}
