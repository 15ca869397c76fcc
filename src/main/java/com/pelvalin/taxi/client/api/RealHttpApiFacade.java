/*
 * Concrete HttpApiFacade that passes its Android context, preferences, router and location
 * provider straight to the superclass constructor and adds nothing else.
 */
package com.pelvalin.taxi.client.api;

import android.content.Context;

import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.map.Router;
import com.pelvalin.taxi.client.model.Preferences;

public class RealHttpApiFacade extends HttpApiFacade {

    public RealHttpApiFacade(Context context, Preferences preferences, Router router,
                             LocationProvider locationProvider) {
        super(context, preferences, router, locationProvider);
    }
}
