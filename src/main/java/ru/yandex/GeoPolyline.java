/*
 * Collects a polyline's points as projected integer x/y pairs in a growable array and tracks their
 * bounding box, along with the style, stroke width and colour used to draw it.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class GeoPolyline {
   RoadStyle[] items;
   // interleaved x/y pairs
   int[] coords;
   int size;
   int minX;
   int minY;
   int maxX;
   int maxY;
   Point scratchPoint;
   int style;
   float strokeWidth;
   int color;

   public GeoPolyline(int style, float strokeWidth, int color, int capacity) {
      // At least two slots are kept so the first x/y pair always fits.
      if(capacity < 2) {
         capacity = 2;
      }

      this.coords = new int[capacity];
      this.size = 0;
      this.minX = Integer.MAX_VALUE;
      this.minY = Integer.MAX_VALUE;
      this.maxX = 0;
      this.maxY = 0;
      this.scratchPoint = new Point();
      this.style = style;
      this.strokeWidth = strokeWidth;
      this.color = color;
   }

   public void addPoint(GeoPoint point) {
      // Growth triggers when fewer than two slots remain and doubles the array; with capacity 4,
      // the second point sees size 2 < 3 and fits, while the third sees 4 ≥ 3 and grows the array
      // to 8.
      if(this.size >= this.coords.length - 1) {
         int[] grown = new int[this.coords.length << 1];
         System.arraycopy(this.coords, 0, grown, 0, this.coords.length);
         this.coords = grown;
      }

      Point xy = CoordConversion.toXY(point, this.scratchPoint);
      // The casts truncate fractional coordinates toward zero.
      int x = (int)xy.x;
      int y = (int)xy.y;
      if(x < this.minX) {
         this.minX = x;
      }

      if(y < this.minY) {
         this.minY = y;
      }

      if(x > this.maxX) {
         this.maxX = x;
      }

      if(y > this.maxY) {
         this.maxY = y;
      }

      int[] target = this.coords;
      int position = this.size;
      this.size = position + 1;
      target[position] = x;
      target = this.coords;
      position = this.size;
      this.size = position + 1;
      target[position] = y;
   }
}
