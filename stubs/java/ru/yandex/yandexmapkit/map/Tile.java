// Stand-in for the map library's missing map tile (compile-only).
package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Carries both field name families the tile code uses (column/row and i/j name the same cell).
 */
public class Tile {
    public static int a;
    public static BitmapFactory.Options decodeOptions;

    public int column;
    public int row;
    public int zoom;
    public int type;
    public int state;
    public int kind;
    public int pending;
    public boolean inUse;
    public boolean locked;
    public boolean dirty;
    public byte flags;

    public int i;
    public int j;
    public int recordStart;
    public int indexPosition;
    public int recordLength;
    public boolean e;
    public boolean u;
    public boolean w;
    public String cacheFile;
    public Tile prev;
    public Tile next;

    public Tile(Context context, long key, int x, int y, int zoom, int layer, String path, boolean enabled, boolean locked) {
    }

    public static int getSizeTile() {
        return 0;
    }

    public static float getFactorScaleTile() {
        return 0;
    }

    public static float getFactorSizeTile() {
        return 0;
    }

    public static boolean recycle(Tile tile) {
        return false;
    }

    public static boolean j() {
        return false;
    }

    public long getId() {
        return 0;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public Bitmap getRawBitmap() {
        return null;
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public boolean hasListener(TileRenderListener listener) {
        return false;
    }

    public void attachListener(TileRenderListener listener) {
    }

    public TileRenderEntry findRenderEntry(TileRenderListener listener) {
        return null;
    }

    public boolean isBroken() {
        return false;
    }

    public Object getImageHandle() {
        return null;
    }

    public void clearLayers() {
    }

    public boolean update() {
        return false;
    }

    public Object k() {
        return null;
    }

    public void d() {
    }

    public void b(TileRenderListener listener) {
    }

    public byte[] getData() {
        return null;
    }

    public void setData(byte[] data) {
    }

    public Object g() {
        return null;
    }

    public byte[] h() {
        return null;
    }
}
