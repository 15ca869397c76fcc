package com.pelvalin.taxi.client.util;

/**
 * Logging helper tagged with the simple name of the source's class.
 */
public abstract class Log {

    public static void ex(Object source, Exception e) {
        android.util.Log.e(source.getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
    }
}
