/*
 * Holds a shared constant giving the number of meters in one kilometer.
 */
package com.pelvalin.taxi.client.util;

public interface Constants {
    public static final double METERS_PER_KM = 1000;
}
