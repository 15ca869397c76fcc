package ru.yandex;

import java.util.Comparator;

import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * Orders listeners by ascending getPriority(), and equal priorities compare as 0. Arguments that
 * are not TileRenderListener throw ClassCastException.
 */
public class RenderListenerComparator implements Comparator {
    public int comparePriority(TileRenderListener tileRenderListener, TileRenderListener tileRenderListener1) {
        if (tileRenderListener.getPriority() < tileRenderListener1.getPriority()) return -1;
        else  if (tileRenderListener.getPriority() > tileRenderListener1.getPriority()) return 1;
        else return 0;
    }

    @Override
    public int compare(Object o, Object o1) {
        return comparePriority((TileRenderListener)o, (TileRenderListener)o1);
    }
}
