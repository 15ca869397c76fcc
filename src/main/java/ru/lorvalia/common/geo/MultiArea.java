/*
 * Union of areas: contains is true when any member contains the point, checked in insertion order
 * and stopping at the first match; with no members it returns false.
 */
package ru.lorvalia.common.geo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiArea extends Area {

    private final List<Area> areas = new ArrayList<>();

    public MultiArea() {

    }

    public MultiArea(final Area... areas) {
        this.areas.addAll(Arrays.asList(areas));
    }

    public void addArea(final Area area) {
        areas.add(area);
    }

    @Override
    public boolean contains(final LatLng point) {

        for (final Area area: areas) {
            if (area.contains(point)) {
                return true;
            }
        }

        return false;

    }

}
