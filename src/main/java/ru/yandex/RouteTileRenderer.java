/*
 * Draws styled polylines from a JamsOverlay's tile data onto map tile canvases, as the
 * TileRenderListener the map consults for each tile. needsUpdate compares the tile's
 * IndexedRenderEntry (version and zoom index) with the JamsTile's uid and zoom, and drawTile
 * stamps the entry with those same values after rendering. A tile is therefore redrawn when its
 * data gets a newer uid or a JamsTile nearer the tile's zoom appears. Each track's style rules are
 * looked up once and cached on its GeoPolyline until the day/night mode flips. Each track is
 * stroked as an outline, then overlaid with arrowed dashes by drawDashLine when its rule asks for
 * them.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;
import ru.yandex.yandexmapkit.utils.Utils;

public final class RouteTileRenderer implements TileRenderListener
{
    /**
     * The three paints are static, so every instance shares them, and colours and widths are
     * rewritten for each part. borderPaint strokes the outline with rounded corners and caps,
     * dashPaint strokes dash pieces carried across vertices, and linePaint draws whole dashes and
     * arrowheads.
     */
    static Paint linePaint;
    static Paint borderPaint;
    static Paint dashPaint;

    /**
     * linePath holds the outline of the current part; dashPath holds the dash piece still open at
     * a vertex, which drawDashLine extends and flushes.
     */
    static Path linePath;
    static Path dashPath;

    static {
        // Anti-alias, dither and stroke style are set before the two copies below, so borderPaint
        // and dashPaint inherit them through the Paint copy constructor.
        linePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint(linePaint);
        borderPaint.setPathEffect(new CornerPathEffect(15));
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        dashPaint = new Paint(linePaint);
        dashPaint.setPathEffect(new CornerPathEffect(5));

        linePath = new Path();
        dashPath = new Path();
        new Path();
    }

    /**
     * Set from the map controller on each draw and used to choose the night style code (style +
     * 100).
     */
    private boolean nightMode = false;

    private final JamsOverlay tileLayer;

    public RouteTileRenderer(JamsOverlay tileLayer)
    {
        this.tileLayer = tileLayer;
    }

    @Override
    public byte getPriority()
    {
        return 0;
    }

    @Override
    public boolean isVisible()
    {
        return tileLayer.isVisible();
    }

    @Override
    public boolean needsUpdate(Tile tile)
    {
        IndexedRenderEntry entry = (IndexedRenderEntry) tile.findRenderEntry(this);

        if (tileLayer.isVisible()) {
            JamsTile jamsTile = tileLayer.findTile(tile);
            if (jamsTile != null) {
                // Worked example: tile.zoom 15, last drawn from a JamsTile of zoom 13 (entry.index
                // 13), and now a zoom-15 JamsTile is found: |13-15| - |15-15| = 2 > 0, so the tile
                // is redrawn. A missing entry or an older version also forces a redraw.
                return (entry == null
                            || entry.getVersion() < jamsTile.uid
                            || Math.abs(entry.index - tile.zoom) - Math.abs(jamsTile.zoom - tile.zoom) > 0);
            }
        }

        // An invisible layer or no JamsTile for this tile means there is nothing to update.
        return false;
    }

    @Override
    public TileRenderEntry createEntry(Tile tile)
    {
        return new IndexedRenderEntry(this);
    }

    @Override
    public boolean renderTile(Tile tile, Canvas canvas)
    {
        // Returns true only when at least one part's box touched the tile. It returns false when
        // the layer is hidden, no data is found, nothing intersects, or drawing throws.
        return drawTile(tile, canvas);
    }

    private boolean drawTile(Tile tile, Canvas canvas)
    {
        boolean result = false;

        if (isVisible())
            try {
                JamsTile jamsTile = tileLayer.findTile(tile);
                if (jamsTile != null) {
                    // zoomLevel indexes part.items and drives the coordinate scale. Example:
                    // tile.zoom 17 gives zoomLevel 6 and scaleNew 64, so tile i = 3 starts at x =
                    // 3 * 64 * 128 = 24576 in the coordinate space of part.coords.
                    int zoomLevel = 23 - tile.zoom;

                    float scaleNew = (float) Math.pow(2, zoomLevel);
                    float scaleRatio = Tile.getFactorScaleTile();

                    int x_start = (int) (tile.i * scaleNew * 128f);
                    int y_start = (int) (tile.j * scaleNew * 128f);

                    StyleParser jamsData = tileLayer.getJamsData();
                    RoadStyle rule;

                    boolean draw = false;
                    // A day/night switch forces the cached rules of every part to be looked up
                    // again. Each jams tile keeps the mode of its rules, so each sees the switch.
                    boolean reload = jamsTile.nightMode != tileLayer.getMapController().isNightMode();
                    nightMode = jamsTile.nightMode = tileLayer.getMapController().isNightMode();
                    int len = jamsTile.trackCount;
                    for (int i = 0; i < len; i++) {
                        GeoPolyline part = jamsTile.tracks[i];

                        if (part.items == null || reload) {
                            // Night rules live under style + 100 and fall back to the day style
                            // when absent. For example, style 3 at night tries 103, then 3.
                            part.items = jamsData.findRules(!nightMode ? part.style : part.style + 100
                                    , zoomLevel, part.strokeWidth);
                            if (part.items == null && nightMode)
                                part.items = jamsData.findRules(part.style
                                        , zoomLevel, part.strokeWidth);
                        }

                        if (part.items == null)
                            continue;

                        // A rule array may have no entry for this zoom, which means the part is
                        // not drawn here.
                        rule = part.items[zoomLevel];
                        if (rule == null)
                            continue;

                        // The part's box is widened by halfLineWidth on each side before the tile
                        // test. For example, halfLineWidth 4 moves left and top by 4 and grows
                        // width and height by 8.
                        int mw = rule.halfLineWidth << 1;
                        float scale = scaleRatio / scaleNew;
                        int bbLeft = (int) ((part.minX - x_start) * scale) - rule.halfLineWidth;
                        int bbTop = (int) ((part.minY - y_start) * scale) - rule.halfLineWidth;

                        int bbWidth = (int) ((part.maxX - part.minX) * scale) + mw;
                        int bbHeight = (int) ((part.maxY - part.minY) * scale) + mw;

                        if (!Utils.intersectsTile(bbLeft, bbTop, bbWidth, bbHeight))
                            continue;

                        // Set once a part's box touches the tile, even if all its segments later
                        // fall outside.
                        draw = true;
                        float lineScale = scale * Tile.getFactorSizeTile();
                        float lineWidth = rule.lineWidth;
                        if (Tile.j())
                            lineWidth *= 1.5;
                        // Each colour step above 1 narrows the line. For example, width 10,
                        // modifier 2 and color 3 give 10 - 2*2 = 6.
                        lineWidth -= rule.streetWidthModifier * (part.color - 1);
                        // half of the line width used to widen the visibility box
                        int hlw = Utils.a(lineWidth);

                        int fullLineWidth = hlw << 1;

                        int size = part.size;
                        int[] xy = part.coords;
                        // coords holds interleaved x,y pairs and size counts ints, so the walk
                        // starts at the first pair and steps by 2.
                        int a_x = (int) ((xy[0] - x_start) * lineScale);
                        int b_x;

                        int a_y = (int) ((xy[1] - y_start) * lineScale);
                        int b_y;

                        int minx;
                        int miny;
                        int w;
                        int h;

                        linePaint.setColor(rule.lineColor);
                        linePaint.setStrokeWidth(lineWidth);
                        borderPaint.setColor(rule.lineColor);
                        borderPaint.setStrokeWidth(lineWidth);

                        // direction of the last visible segment
                        float cpdx = 0;
                        float cpdy = 0;

                        // pxStart/pyStart track the end of the last visible segment; pxEnd/pyEnd
                        // track a point 4 units past the end of the latest segment.
                        float pxStart = 0;
                        float pyStart = 0;

                        float pxEnd = 0;
                        float pyEnd = 0;

                        // Rewinding clears the shared path left over from the previous part.
                        linePath.rewind();
                        linePath.moveTo(a_x, a_y);
                        boolean lineStarted = false;
                        boolean nl = false;
                        for (int idx = 2; idx < size; idx += 2) {
                            b_x = (int) ((xy[idx] - x_start) * lineScale);
                            b_y = (int) ((xy[idx + 1] - y_start) * lineScale);

                            // Segments that round to a single pixel are skipped, which keeps
                            // distance non-zero for the divisions below.
                            if (a_x != b_x || a_y != b_y) {
                                int dx = b_x - a_x;
                                int dy = b_y - a_y;

                                float distance = (float) Math.sqrt(dx * dx + dy * dy);

                                float dx_cell_size = dx / distance;
                                float dy_cell_size = dy / distance;

                                w = Utils.abs(b_x - a_x);
                                h = Utils.abs(b_y - a_y);
                                minx = b_x <= a_x ? b_x : a_x;
                                miny = b_y <= a_y ? b_y : a_y;

                                // Off-tile segments only move the pen, so no stroke crosses them,
                                // and nl records that the latest segment was hidden.
                                if (!Utils.intersectsTile(minx - hlw, miny - hlw, w + fullLineWidth, h + fullLineWidth)) {
                                    linePath.moveTo(b_x, b_y);
                                    nl = false;
                                }
                                else {
                                    // The first visible segment starts 4 units behind its start
                                    // point, extending the stroke backwards.
                                    if (!lineStarted)
                                        linePath.moveTo(a_x - dx_cell_size * 4, a_y - dy_cell_size * 4);

                                    linePath.lineTo(b_x, b_y);

                                    lineStarted = true;
                                    nl = true;

                                    pxStart = b_x;
                                    pyStart = b_y;

                                    cpdx = dx_cell_size;
                                    cpdy = dy_cell_size;
                                }

                                pxEnd = b_x + dx_cell_size * 4;
                                pyEnd = b_y + dy_cell_size * 4;

                                a_x = b_x;
                                a_y = b_y;
                            }
                        }

                        // When the last segment was hidden, the closing stub is drawn from the end
                        // of the last visible segment in that segment's direction instead.
                        if (!nl)
                        {
                            linePath.moveTo(pxStart, pyStart);
                            pxEnd = pxStart + cpdx * 4;
                            pyEnd = pyStart + cpdy * 4;
                        }

                        linePath.lineTo(pxEnd, pyEnd);

                        canvas.drawPath(linePath, borderPaint);

                        if (rule.hasArrows) {
                            float dashScale = scale * Tile.getFactorSizeTile();

                            // Half of Utils.a's result for rule.thickness, used to widen each
                            // segment's box for the dash tile test.
                            int halfThickness = Utils.a(rule.thickness) >> 1;

                            linePaint.setColor(rule.color);
                            dashPaint.setColor(rule.color);

                            // Carries the dash phase returned by drawDashLine from one segment to
                            // the next, so the pattern continues across vertices. Segments that
                            // fail the tile test do not advance it.
                            float prevDistance = 0;

                            int fullThickness = (halfThickness << 1);

                            a_x = (int) ((xy[0] - x_start) * dashScale);
                            a_y = (int) ((xy[1] - y_start) * dashScale);

                            dashPath.rewind();
                            for (int idx = 2; idx < part.size; idx += 2) {
                                b_x = (int) ((xy[idx] - x_start) * dashScale);
                                b_y = (int) ((xy[idx + 1] - y_start) * dashScale);

                                if (a_x != b_x || a_y != b_y) {
                                    w = Utils.abs(b_x - a_x);
                                    h = Utils.abs(b_y - a_y);
                                    minx = b_x <= a_x ? b_x : a_x;
                                    miny = b_y <= a_y ? b_y : a_y;

                                    if (Utils.intersectsTile(minx - halfThickness, miny - halfThickness, w + fullThickness, h + fullThickness))
                                        prevDistance = drawDashLine(canvas, dashPath, prevDistance, a_x, a_y, b_x, b_y, rule);

                                    a_x = b_x;
                                    a_y = b_y;
                                }
                            }
                            // Strokes the dash piece still open after the last segment, then
                            // clears it for the next part.
                            canvas.drawPath(dashPath, dashPaint);
                            dashPath.rewind();
                        } // if hasArrows
                    }

                    result = draw;

                    // mark tile as drawn with zoom level
                    IndexedRenderEntry ientry = (IndexedRenderEntry) tile.findRenderEntry(this);

                    // Stamps the entry with the values needsUpdate compares, even when nothing
                    // intersected.
                    ientry.setVersion(jamsTile.uid);
                    ientry.index = jamsTile.zoom;
                }
            } catch (Throwable e) {
                // rendering errors are ignored
            }

        return result;
    }

    /**
     * Lays dashes of rule.dash separated by rule.space along one segment, each ending in a
     * two-stroke arrowhead at its tip. On entry and on return, prevDistance is the distance from
     * the segment start to the next dash start; a value above space means a dash begun on an
     * earlier segment is still open in path. Example with dash 10, space 5, prevDistance 0 and
     * length 35: dashes cover 0-10 and 15-25, path keeps 30-35, and 10 is returned. On the next
     * segment the open dash gets its tip 5 units in and its arrowhead.
     */
    private float drawDashLine(Canvas canvas, Path path, float prevDistance, int x1, int y1, int x2, int y2, RoadStyle rule)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;

        if (dx == 0 && dy == 0)
            return prevDistance;

        float posX = x1, posY = y1;

        // total segment length
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        float dx_cell_size = (x2 - posX) / distance;
        float dy_cell_size = (y2 - posY) / distance;

        float spaceSize = rule.space;
        float dashSize = rule.dash;
        float d = dashSize + spaceSize;

        float arrowDelta = rule.arrowHeight;
        float arrowLen = rule.arrowLength;
        float thickness = rule.thickness;

        // Perpendicular to the segment and scaled by arrowHeight, giving the sideways spread of
        // each barb.
        float arrowOffsetX = -dy_cell_size * arrowDelta;
        float arrowOffsetY = dx_cell_size * arrowDelta;

        // These per-call widths replace the outline width set in drawTile.
        linePaint.setStrokeWidth(thickness);
        dashPaint.setStrokeWidth(thickness);

        float cx1;
        float cy1;
        float cx2;
        float cy2;

        if (prevDistance > spaceSize) {
            // The open dash ends on this segment, so its arrowhead is drawn here. Otherwise the
            // whole segment continues the dash.
            if (distance >= prevDistance - spaceSize) {
                float current_dist = prevDistance - spaceSize;
                cx1 = posX + dx_cell_size * current_dist;
                cy1 = posY + dy_cell_size * current_dist;

                cx2 = cx1 - dx_cell_size * arrowLen;
                cy2 = cy1 - dy_cell_size * arrowLen;

                path.lineTo(cx1 + dx_cell_size * current_dist * 0.35f,
                        cy1 + dy_cell_size * current_dist * 0.35f);

                canvas.drawLine(cx1, cy1, cx2 + arrowOffsetX, cy2 + arrowOffsetY, linePaint);
                canvas.drawLine(cx1, cy1, cx2 - arrowOffsetX, cy2 - arrowOffsetY, linePaint);
            }
            else {
                path.lineTo(x2, y2);
            }
        }

        // The segment ends before the next dash starts, so only the remaining distance is passed
        // on.
        if (distance <= prevDistance)
            return prevDistance - distance;

        distance -= prevDistance;
        posX += dx_cell_size * prevDistance;
        posY += dy_cell_size * prevDistance;

        // how many arrows fit into the rest of the segment
        int c = (int) (distance / d);
        // Example: a remainder of 40 with d 15 gives c = 2 and leaves 10, so prevDistance becomes
        // 5. Because 10 reaches dash, a third whole dash fits and c becomes 3.
        distance -= c * d;

        // remember this pos
        prevDistance = d - distance;
        if (distance >= dashSize)
            ++c;

        float deltaDash = 0;
        for (int i = 0; i < c; ++i) {
            float tipDistance = deltaDash + dashSize;

            // arrow tip pos
            cx1 = posX + dx_cell_size * tipDistance;
            cy1 = posY + dy_cell_size * tipDistance;

            cx2 = cx1 - dx_cell_size * arrowLen;
            cy2 = cy1 - dy_cell_size * arrowLen;

            canvas.drawLine(cx1, cy1, cx2 + arrowOffsetX, cy2 + arrowOffsetY, linePaint);
            canvas.drawLine(cx1, cy1, cx2 - arrowOffsetX, cy2 - arrowOffsetY, linePaint);

            canvas.drawLine(posX + dx_cell_size * deltaDash, posY + dy_cell_size * deltaDash, cx1, cy1, linePaint);

            deltaDash += d;
        }

        // Draws the open piece this segment finished, before path is reused.
        canvas.drawPath(path, dashPaint);

        path.rewind();
        // A remainder shorter than a dash starts a new open piece from its start to the segment
        // end, for the next segment to finish.
        if (distance < dashSize) {
            deltaDash = d * c;
            cx1 = posX + dx_cell_size * (deltaDash);
            cy1 = posY + dy_cell_size * (deltaDash);

            path.moveTo(cx1, cy1);
            path.lineTo(x2, y2);
        }

        return prevDistance;
    }
}
