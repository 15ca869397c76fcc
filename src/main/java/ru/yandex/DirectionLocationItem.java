package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Location item that starts hidden with priority 126. Its drawable switches between a default one
 * and an optional custom one.
 */
public class DirectionLocationItem extends MyLocationItem {
    private Drawable defaultDrawable;
    private Drawable customDrawable;
    private boolean directional = false;

    public DirectionLocationItem(GeoPoint point, Drawable defaultDrawable) {
        super(point, defaultDrawable);
        this.defaultDrawable = defaultDrawable;
        setType(2);
        setPriority((byte) 126);
        setVisible(false);
    }

    public void setCustomDrawable(Drawable customDrawable) {
        this.customDrawable = customDrawable;
    }

    public void setDirectional(boolean directional) {
        this.directional = directional;
    }

    boolean isDirectional() {
        return directional;
    }

    @Override
    public Drawable getDrawable() {
        // The custom drawable is used only when isUnrotated() is true and one is set. setDrawable keeps the
        // base item's drawable in step with the one returned.
        if (!isUnrotated() || customDrawable == null) {
            setDrawable(defaultDrawable);
            return super.getDrawable();
        }
        setDrawable(customDrawable);
        return customDrawable;
    }
}
