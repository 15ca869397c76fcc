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
        synchronized (TiledSurface.getWaitLock(surface)) {
            return (TiledSurface.getFrameCounter(surface)) != TiledSurface.getOriginX(surface);
        }
    }

    private ParsedTile nextRenderer() {
        synchronized (TiledSurface.getWaitLock(surface)) {
            if (TiledSurface.getFrameCounter(surface) >= TiledSurface.getPainters(surface).length)
                TiledSurface.setFrameCounter(surface, 0);
            return TiledSurface.getPainters(surface)[TiledSurface.nextFrame(surface)];
        }
    }

    public void run() {
        // The loop stops only when isStopRequested(surface) returns true. Any Throwable, including
        // an interrupt during wait(), is swallowed and the loop goes on.
        while (!TiledSurface.isStopRequested(surface)) {
            try {
                while (!TiledSurface.isStopRequested(surface) && hasPendingWork()) {
                    // get next job to do
                    final ParsedTile renderer = nextRenderer();
                    // A null slot is skipped and the pending-work test is run again.
                    if (renderer == null) continue;

                    // process it
                    renderer.loadMetaData(TiledSurface.getTileStats(surface));
                }

                // wait until there's a job to do
                synchronized (TiledSurface.getWaitLock(surface)) {
                    // This is rechecked under the same lock that wait() releases, so a notify on
                    // that lock between the inner loop and the wait is not missed.
                    if (!TiledSurface.isStopRequested(surface) && !hasPendingWork()) {
                        TiledSurface.getWaitLock(surface).wait();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
