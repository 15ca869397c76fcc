/*
 * Puts two tiles into a TileLruCache built with 10 and 1, then calls notifyRenderListeners. Each
 * tile records itself in visited when its b method is called, so the list shows that only the
 * second tile is still held.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;

public class TileLruCacheTest {

    private final List<Tile> visited = new ArrayList<>();

    private Tile tile(final long id) {
        return new Tile(null, id, 0, 0, 0, 0, null, false, false) {
            @Override
            public long getId() {
                return id;
            }

            @Override
            public void b(TileRenderListener listener) {
                visited.add(this);
            }
        };
    }

    @Test
    public void evictedTileIsNoLongerVisited() {
        TileLruCache cache = new TileLruCache(10, 1);
        Tile second = tile(2);
        // Tile 1 goes in first and is the one the cache no longer visits after tile 2 is added.
        cache.put(1, tile(1));
        cache.put(2, second);

        cache.notifyRenderListeners(null);

        assertEquals(Collections.singletonList(second), visited);
    }
}
