/*
 * Rebuilds a Point from two longs read in argument order; newArray supplies a typed array.
 */
package ru.yandex;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.Point;

public final class PointCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(final Parcel p) {
        return new Point(p.readLong(), p.readLong());
    }

    @Override
    public Object[] newArray(final int size) {
        return new Point[size];
    }
}
