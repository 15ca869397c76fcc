// Stand-in for the map library's missing TileRenderListener (layers drawn on tiles; compile-only).
package ru.yandex.yandexmapkit.map;

import android.graphics.Canvas;

public interface TileRenderListener {
    byte getPriority();

    boolean isVisible();

    boolean needsUpdate(Tile tile);

    TileRenderEntry createEntry(Tile tile);

    boolean renderTile(Tile tile, Canvas canvas);
}
