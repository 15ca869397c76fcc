/*
 * Base for regions that answer whether a LatLng lies inside them.
 */
package ru.lorvalia.common.geo;

public abstract class Area {

    public abstract boolean contains(LatLng point);

}
