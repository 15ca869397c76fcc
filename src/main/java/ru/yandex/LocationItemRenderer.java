/*
 * Draws a location item on a canvas in a style chosen by item.getType(). Type 1 draws the item's
 * drawable rotated by its bearing unless the item is unrotated. Type 2 treats the item as a
 * DirectionLocationItem and applies a blue multiply filter while it is directional. Type 3 paints
 * a ShapeDrawable twice, filled and then outlined. Any other type draws nothing, and draw is the
 * IRender entry point that casts to MyLocationItem.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;

public class LocationItemRenderer implements IRender
{

    /**
     * fillPaint is a fill with alpha 0x33, about 20% opacity; strokePaint is an opaque 1 px
     * anti-aliased outline.
     */
    Paint fillPaint;
    Paint strokePaint;

    public LocationItemRenderer()
    {
        new Paint(Paint.FILTER_BITMAP_FLAG);
        fillPaint = new Paint();
        fillPaint.setColor(0x33BB9F82);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(0xff968373);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
    }

    public void drawItem(final Canvas canvas, final MyLocationItem item)
    {
        item.getOffsetCenterX();
        item.getOffsetX();
        item.getOffsetCenterY();
        item.getOffsetY();
        Drawable drawable;
        switch (item.getType())
        {
            case 1:
                drawable = item.getDrawable();
                if (!item.isUnrotated())
                {
                    canvas.save();
                    // Rotates by the bearing around the item's screen point, only when item.isUnrotated() is
                    // false.
                    canvas.rotate(item.getBearing(), item.getScreenPoint().getX(), item.getScreenPoint().getY());
                    // Bounds are set and drawing happens inside the save/restore pair, so the
                    // rotation applies only to this drawable and later items see an unrotated
                    // canvas.
                    drawable.setBounds(item.getRectBounds());
                    drawable.draw(canvas);
                    canvas.restore();
                } else
                {
                    drawable.setBounds(item.getRectBounds());
                    drawable.draw(canvas);
                }
                break;
            case 2:
                // Throws ClassCastException if a type-2 item isn't a DirectionLocationItem.
                // DirectionLocationItem sets type 2 in its own constructor.
                DirectionLocationItem li = (DirectionLocationItem) item;
                drawable = item.getDrawable();
                drawable.setBounds(item.getRectBounds());
                if (!li.isDirectional())
                {
                    // Clearing is needed because the drawable keeps any filter set by an earlier
                    // directional draw.
                    drawable.clearColorFilter();
                } else
                {
                    // MULTIPLY with opaque blue keeps only each pixel's blue channel, so white
                    // becomes blue and red becomes black.
                    drawable.setColorFilter(0xff0000ff, PorterDuff.Mode.MULTIPLY);
                }
                drawable.draw(canvas);
                break;
            case 3:
                // filled circle with an outline
                ShapeDrawable shapeDrawable = (ShapeDrawable) item.getDrawable();
                // Paint.set copies every setting into the shape's own paint. The fill is drawn
                // first so the outline lands on top of it.
                shapeDrawable.getPaint().set(fillPaint);
                shapeDrawable.setBounds(item.getRectBounds());
                shapeDrawable.draw(canvas);
                shapeDrawable.getPaint().set(strokePaint);
                shapeDrawable.setBounds(item.getRectBounds());
                shapeDrawable.draw(canvas);
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas, OverlayItem item)
    {
        drawItem(canvas, (MyLocationItem) item);
    }
}
