// Stand-in for the map library's missing Utils (only the rectangle test does real work).
package ru.yandex.yandexmapkit.utils;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * The rectangle test serves the gesture handling; the tile, network and parsing helpers are
 * compile-only and return neutral values.
 */
public class Utils {

    /**
     * True when (px, py) lies inside the rectangle at (x, y) of size w by h.
     */
    public static boolean isInside(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean intersectsTile(int x, int y, int w, int h) {
        return false;
    }

    public static boolean intersects(long x1, long y1, long w1, long h1, long x2, long y2, long w2, long h2) {
        return false;
    }

    public static boolean isValidTile(int x, int y, int zoom) {
        return false;
    }

    public static int a(float value) {
        return 0;
    }

    public static int abs(int value) {
        return 0;
    }

    public static float parseFloat(char[] data, int from, int to) {
        return 0;
    }

    public static double parseDouble(char[] data, int from, int to) {
        return 0;
    }

    public static GeoPoint parseGeoPoint(String value, boolean lonFirst) {
        return null;
    }

    public static String formatCoordinate(double value) {
        return "";
    }

    public static String urlEncode(String value) {
        return "";
    }

    public static String getManufacturer() {
        return "";
    }

    public static boolean isGzip(byte[] data) {
        return false;
    }

    public static int readInt(byte[] data, int offset) {
        return 0;
    }

    public static int readShort(byte[] data, int offset) {
        return 0;
    }

    public static void writeInt(int value, byte[] data, int offset) {
    }

    public static void writeShort(int value, byte[] data, int offset) {
    }

    public static int read(InputStream stream, byte[] buffer, int offset, int length) {
        return -1;
    }

    public static Bitmap toNight(Bitmap bitmap) {
        return bitmap;
    }
}
