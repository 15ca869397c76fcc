/*
 * Each test builds a TileCache for the application context and the ru-RU locale and gives it tiles
 * from tile(), with listener supplying a MapController and counting down answered. The first test
 * queues a save, stops the worker without waiting, then checks that the worker ends within 5 s and
 * that tile 7 is in the database. The second fetches a zoom-23 tile with no data and checks that
 * the cache answers within 5 s and stays enabled.
 */
package ru.yandex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;

/**
 * The tile cache's worker: saves to the cache database and loads from the cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A count of 1, so the first onTileLoaded call releases the await in the zoom-23 test.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    /** Gives the cache an API key and counts down answered for each tile the cache answers. */
    private final TileListener listener = new TileListener() {
        private final MapController controller = new MapController(null, new MapView(context, null)) {
            @Override
            public String getApiKey() {
                return "key";
            }
        };

        @Override
        public MapController getController() {
            return controller;
        }

        @Override
        public void onTileLoaded(Tile tile, boolean loaded) {
            answered.countDown();
        }
    };

    /**
     * Anonymous Tile returning the given id and data; zoom is also assigned to the field directly
     * after construction.
     */
    private static Tile tile(final long id, int zoom, final byte[] data) {
        Tile tile = new Tile(null, id, 0, 0, zoom, 0, null, false, false) {
            @Override
            public long getId() {
                return id;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
        tile.zoom = zoom;
        tile.e = true;
        return tile;
    }

    @Test
    public void stopWithoutWaitingSavesTheQueuedTile() throws Exception {
        TileCache cache = new TileCache(context, "ru-RU");
        cache.requestTile(tile(7, 0, new byte[8]), listener);

        // stopThread(false) returns the worker thread, and join gives it up to 5 s to finish the
        // queued save.
        Thread worker = cache.stopThread(false);
        worker.join(5000);

        assertFalse(worker.isAlive());
        // A new helper on the same context reads tile 7 back from the cache database.
        assertNotNull(new CacheDatabaseHelper(context).readCache(7));
    }

    @Test
    public void loadAtZoom23KeepsCachingOn() throws Exception {
        TileCache cache = new TileCache(context, "ru-RU");
        cache.addListener(listener);

        cache.fetchTile(tile(9, 23, null), listener);

        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertTrue(cache.enabled);
    }
}
