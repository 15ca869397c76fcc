/*
 * Holds one fixed set of road drawing values for a speed range: line color and width, street width
 * modifier, whether arrows are drawn and the arrow color, dash, space, thickness and size;
 * StyleParser builds one per zoom level and returns them through findRules.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Describes road rendering parameters.
 */
public final class RoadStyle {
    /**
     * findRules treats these as a half-open range: a style matches when minSpeed <= speed <
     * maxSpeed.
     */
    final float minSpeed, maxSpeed;
    final boolean hasArrows;

    final int lineColor;
    final float lineWidth;
    final int halfLineWidth;
    final float streetWidthModifier;

    final int color;
    final float dash, space;
    final float thickness;

    final float arrowHeight, arrowLength;

    RoadStyle(float minSpeed, float maxSpeed, int lineColor, float lineWidth, float streetWidthModifier, boolean hasArrows,
              int color, float dash, float space, float thickness,
              float arrowHeight, float arrowLength) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.hasArrows = hasArrows;

        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.streetWidthModifier = streetWidthModifier;
        this.color = color;
        this.dash = dash;
        this.space = space;
        this.thickness = thickness;
        this.arrowHeight = arrowHeight;
        this.arrowLength = arrowLength;

        // Derived once here: Utils.a is applied to 1 + lineWidth and the result is halved by the
        // shift, e.g. 5 gives 2.
        this.halfLineWidth = Utils.a(1.0f + lineWidth) >> 1;
    }

}
