package ru.yandex;

import ru.yandex.yandexmapkit.map.TiledSurface;

/**
 * Background worker that processes the queued tiles of a surface.
 */
public class TileRenderWorker implements Runnable {

    final TiledSurface surface;


    public TileRenderWorker(TiledSurface surface) {
        this.surface = surface;
    }

    private boolean hasPendingWork() {
        synchronized (TiledSurface.a(surface)) {
            return (TiledSurface.b(surface)) != TiledSurface.c(surface);
        }
    }

    private ParsedTile nextRenderer() {
        synchronized (TiledSurface.a(surface)) {
            if (TiledSurface.b(surface) >= TiledSurface.d(surface).length)
                TiledSurface.a(surface, 0);
            return TiledSurface.d(surface)[TiledSurface.e(surface)];
        }
    }

    public void run() {
        // The loop stops only when f(surface) returns true. Any Throwable, including an interrupt
        // during wait(), is swallowed and the loop goes on.
        while (!TiledSurface.f(surface)) {
            try {
                while (!TiledSurface.f(surface) && hasPendingWork()) {
                    // get next job to do
                    final ParsedTile renderer = nextRenderer();
                    // A null slot is skipped and the pending-work test is run again.
                    if (renderer == null) continue;

                    // process it
                    renderer.loadMetaData(TiledSurface.g(surface));
                }

                // wait until there's a job to do
                synchronized (TiledSurface.a(surface)) {
                    // This is rechecked under the same lock that wait() releases, so a notify on
                    // that lock between the inner loop and the wait is not missed.
                    if (!TiledSurface.f(surface) && !hasPendingWork()) {
                        TiledSurface.a(surface).wait();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
