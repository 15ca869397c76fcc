/*
 * Loads a map area from a JSON asset holding a flat array of numbers and turns it into a polygon.
 * getMoscow asks loadArea for the "city" asset. loadArea opens the asset, parses it with Gson into
 * a double array, pairs the numbers into LatLng points and wraps them in a PolygonArea.
 */
package com.pelvalin.taxi.client.infrastructure.geo;

import com.pelvalin.taxi.client.Application;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.lorvalia.common.geo.Area;
import ru.lorvalia.common.geo.LatLng;
import ru.lorvalia.common.geo.PolygonArea;

public abstract class LatLngFactory {

    private static Area loadArea(String areaName){
        InputStream is = null;
        // Starts empty so that when opening or reading throws IOException, the loop below adds no
        // points.
        double[] builtGeoPoints = new double[0];
        try {
            try {
                is = Application.getInstance().getAssets().open(areaName + ".json");
                Gson gson = new Gson();
                builtGeoPoints = gson.fromJson(new InputStreamReader(is), double[].class);
            } catch (IOException e) {
                e.printStackTrace();

            }
        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // An odd count drops the last number, e.g. [37.6, 55.7, 37.7] gives length/2 = 1 and one
        // LatLng(55.7, 37.6).
        List<LatLng> latLngList = new ArrayList<LatLng>(builtGeoPoints.length / 2);

        // points are stored as [longitude, latitude] pairs
        for (int i = 0; i < builtGeoPoints.length / 2; i++){
            latLngList.add(
                    new LatLng(builtGeoPoints[i * 2 + 1], builtGeoPoints[i * 2])
            );
        }

        return new PolygonArea(latLngList);
    }

    public static Area getMoscow(){
        return loadArea("city");
    }
}
