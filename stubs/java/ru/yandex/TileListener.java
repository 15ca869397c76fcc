// Stand-in for the map library's missing tile manager (compile-only).
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;

public class TileListener {
    public static Tile instance;

    public static TileListener getInstance() {
        return null;
    }

    public MapController getController() {
        return null;
    }

    public void prepare(Tile tile) {
    }

    public void markUsed(Tile tile) {
    }

    public Tile getTile(int x, int y, int zoom, int layer) {
        return null;
    }

    public void flush() {
    }

    public void clear() {
    }

    public TileListener getRenderWorker() {
        return this;
    }

    public void removeListener(TileRenderListener listener) {
    }

    public void onTileLoaded(Tile tile, boolean loaded) {
    }
}
