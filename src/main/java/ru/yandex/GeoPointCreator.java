/*
 * Rebuilds a GeoPoint from two doubles read in argument order; newArray supplies a typed array.
 */
package ru.yandex;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class GeoPointCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new GeoPoint(parcel.readDouble(), parcel.readDouble());
    }

    @Override
    public Object[] newArray(int i) {
        return new GeoPoint[i];
    }
}
