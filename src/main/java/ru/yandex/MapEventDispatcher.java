/*
 * Drains the model's event queue on whatever thread runs it. It holds the event lock only to wait
 * or to take one event, and releases it before calling listeners, so enqueuing is not blocked
 * during dispatch. Any exception, including an interrupt during wait, is caught and the loop
 * continues.
 */
package ru.yandex;

import java.util.Iterator;

import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;

/**
 * Runs until MapModel.isStopped returns true. It takes queued MapEvents one at a time and passes
 * each one to every OnMapListener.
 */
public class MapEventDispatcher implements Runnable {

    final MapModel mapModel;

    public MapEventDispatcher(MapModel mapModel) {
        this.mapModel = mapModel;
    }

    @Override
    public void run() {

        while (!MapModel.isStopped(mapModel)) {
            try {
                MapEvent event = null;
                //noinspection SynchronizeOnNonFinalField
                synchronized (MapModel.getEventLock(mapModel)) {
                    if (MapModel.getEventQueue(mapModel).isEmpty()) {
                        // wait returns only on a notify or spuriously, so code that enqueues
                        // events or stops the model must notify this lock, or the loop stays
                        // parked.
                        MapModel.getEventLock(mapModel).wait();
                    } else {
                        event = MapModel.getEventQueue(mapModel).getFirst();
                        MapModel.getEventQueue(mapModel).remove(event);
                    }
                }
                if (event != null) {

                    //noinspection SynchronizeOnNonFinalField
                    synchronized (MapModel.getMapListeners(mapModel)) {
                        // Holding the listener collection's lock during dispatch blocks other code
                        // that synchronizes on it. A listener that throws skips the remaining
                        // listeners for this event.
                        for (Iterator<OnMapListener> iterator = MapModel.getMapListeners(mapModel).iterator();
                             iterator.hasNext(); ) {
                            OnMapListener l = iterator.next();
                            l.onMapActionEvent(event);
                        }
                    }
                }
            } catch (Exception e) {
                // ignored, the loop keeps dispatching
            }
        }
    }
}
