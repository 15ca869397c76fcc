/*
 * Orders TileRenderListener objects by ascending getPriority(), so a sort puts lower priority
 * values first and equal priorities compare as 0.
 */
package ru.yandex;

import java.util.Comparator;

import ru.yandex.yandexmapkit.map.TileRenderListener;

public class RenderListenerComparator implements Comparator {
    public int comparePriority(TileRenderListener first, TileRenderListener second) {
        if (first.getPriority() < second.getPriority()) return -1;
        else  if (first.getPriority() > second.getPriority()) return 1;
        else return 0;
    }

    @Override
    public int compare(Object first, Object second) {
        // Both arguments are cast, so passing anything but a TileRenderListener throws
        // ClassCastException.
        return comparePriority((TileRenderListener)first, (TileRenderListener)second);
    }
}
