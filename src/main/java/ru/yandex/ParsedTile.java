/*
 * A tile that parses its bytes into metadata through a shared MetaDataParser once, and reports
 * whether that has happened.
 */
package ru.yandex;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;

public class ParsedTile extends Tile {
   private ParsedMetaData metaData = null;

   public ParsedTile(Context context, long key, int x, int y, int zoom, int layer, String path, boolean enabled) {
      super(context, key, x, y, zoom, layer, path, enabled, false);
   }

   public void loadMetaData(MetaDataParser parser) {
      // Nothing happens unless the inherited flag e is set.
      if(this.e) {
         if(!this.isLoaded()) {
            try {
               byte[] data = this.h();
               // Bytes from h() are parsed only when non-empty; any exception is swallowed and
               // leaves metaData null, so isLoaded stays false and a later call tries again.
               if(data != null && data.length > 0) {
                  this.metaData = parser.parseMetaData(data);
                  parser.drainItems();
               }
            } catch (Exception ignored) {
               ;
            }
         } else {
            parser.drainItems();
         }
      }

   }

   public boolean isLoaded() {
      return this.metaData != null;
   }
}
