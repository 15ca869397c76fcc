package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public class CompassLocationItem extends MyLocationItem {
    /**
     * Both fields are only stored here. direction is kept as passed in and is null until set.
     */
    private boolean headingEnabled = false;
    private Point direction = null;

    public CompassLocationItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);

        setType(1);

        // прячем иконку
        setVisible(false);

        // задаем приоритет отрисовки
        setPriority((byte) 0x7e);
    }

    /**
     * Включение/выключение режима компаса
     * @param headingEnabled
     */
    public void setHeadingEnabled(boolean headingEnabled) {
        this.headingEnabled = headingEnabled;
    }

    /**
     * @return включен ли режим компаса
     */
    public boolean isHeadingEnabled() {
        return headingEnabled;
    }

    /**
     * Задать направление отображения компаса
     * @param direction XY точка следования
     */
    public void setDirection(Point direction) {
        this.direction = direction;
    }

    /**
     * @return XY точка следования
     */
    public Point getDirection() {
        return direction;
    }
}
