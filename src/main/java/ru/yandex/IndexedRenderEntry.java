/*
 * A tile render entry that also carries an integer index, which is reset on cleanup and kept
 * across cloning.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;

public class IndexedRenderEntry extends TileRenderEntry {
   public int index;

   public IndexedRenderEntry(TileRenderListener listener) {
      super(listener);
   }

   @Override
   public void cleanup() {
      super.cleanup();
      // -1 marks an entry that no longer has an index.
      this.index = -1;
   }

   @Override
   protected Object clone() {
      // The copy shares this entry's render listener, and fillClone then copies the base state and
      // the index.
      IndexedRenderEntry copy = new IndexedRenderEntry(this.getRenderListener());
      this.fillClone(copy);
      return copy;
   }

   @Override
   public void fillClone(TileRenderEntry entry) {
      super.fillClone(entry);
      ((IndexedRenderEntry)entry).index = this.index;
   }
}
