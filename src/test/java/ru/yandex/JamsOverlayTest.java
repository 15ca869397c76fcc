/*
 * Drives JamsOverlay against a MapController whose model, downloader, size, startup controller and
 * tiled surface are replaced in the test, with the downloader counting type-2 requests in
 * jamsRequests. The test answers a type-1 download with a styles document, which leads to one
 * type-2 request. It then answers that request with a tile body carrying only a time and checks
 * that updateJams(true) requests the same area again. Downloader.serverConfig is static, so it is
 * set inside the test and cleared after it.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

@RunWith(RobolectricTestRunner.class)
public class JamsOverlayTest {

    private static final int X = 1 << 28, Y = 1 << 28, ZOOM = 10;

    private int jamsRequests;

    /**
     * Returned by the controller's getTiledSurface; the test assigns it before the overlay is
     * built.
     */
    private TiledSurface surface;

    private final MapModel model = new MapModel() {
        @Override public int getX() { return X; }
        @Override public int getY() { return Y; }
        @Override public int getZoom() { return ZOOM; }
        // Fixed point and zoom; a new JamsRequest is built on each call.
        @Override public JamsRequest getPosition() { return new JamsRequest(X, Y, ZOOM); }
    };

    private final Downloader downloader = new Downloader() {
        @Override
        public void downloadProccess(DownloadHandler handler, int type) {
            // Only type-2 downloads are counted; downloads of any other type are ignored.
            if (type == 2) jamsRequests++;
        }
    };

    private final MapController controller =
            new MapController(null, new MapView(RuntimeEnvironment.getApplication(), null)) {
        @Override public MapModel getMapModel() { return model; }
        @Override public Downloader getDownloader() { return downloader; }
        @Override public StartupController getStartupController() {
            // A new StartupController on each call.
            return new StartupController();
        }
        @Override public int getWidth() { return 480; }
        @Override public int getHeight() { return 800; }
        @Override public TiledSurface getTiledSurface() { return surface; }
    };

    /** Keeps only render listeners: the stand-in tile size 0 fails the real constructor. */
    private static TiledSurface bareSurface() throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the object without running any constructor, so every field is
        // left at its default.
        TiledSurface surface = (TiledSurface) ((sun.misc.Unsafe) unsafe.get(null))
                .allocateInstance(TiledSurface.class);
        Field listeners = TiledSurface.class.getDeclaredField("tileRenderListeners");
        listeners.setAccessible(true);
        // Without this the listener field would stay null after allocateInstance.
        listeners.set(surface, new ArrayList());
        return surface;
    }

    @After
    public void forgetServerConfig() {
        // serverConfig is a static field; clearing it keeps this test's config out of later tests.
        Downloader.serverConfig = null;
    }

    private static DownloadJob answer(final int type, String body) {
        final byte[] data = body.getBytes();
        // Getters are overridden so the job reports the given type, HTTP 200 and the body,
        // whatever the constructor stored.
        return new DownloadJob(type, "", null) {
            @Override public int getType() { return type; }
            @Override public int getResponseCode() { return 200; }
            @Override public byte[] getData() { return data; }
        };
    }

    @Test
    public void unparsableJamsTileLetsTheSameAreaBeRequestedAgain() throws Exception {
        surface = bareSurface();
        Downloader.serverConfig = new Downloader.ServerConfig() {
            // Reports every layer as available at every zoom.
            @Override
            public boolean hasLayer(String name, int zoom) {
                return true;
            }
        };
        JamsOverlay overlay = new JamsOverlay(controller);
        overlay.setVisible(true);
        // A type-1 answer with an empty styles document, after which exactly one type-2 request
        // has been made.
        overlay.onFinishDownload(answer(1, "<styles/>"), true);
        assertEquals(1, jamsRequests);

        DownloadJob tile = answer(2, "<tjam_tracks><meta><time>now</time></meta></tjam_tracks>");
        tile.setTag(new int[] {ZOOM, 0, 0, 1, 1, 0});
        overlay.onFinishDownload(tile, true);
        // A second update of the same area must issue a new request, raising the count to 2.
        overlay.updateJams(true);

        assertEquals(2, jamsRequests);
    }
}
