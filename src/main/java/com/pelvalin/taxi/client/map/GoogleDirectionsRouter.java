/*
 * Answers Router requests with the Google Directions service in driving mode and wraps the first
 * returned route. The distance and duration getters sum over all legs each time they are called.
 * getPoints adapts the decoded points of the overview polyline to Router.Route.Point. Returns null
 * when the response has no body or no routes, or when the HTTP call throws HttpClientException.
 */
package com.pelvalin.taxi.client.map;

import com.google.common.collect.Lists;

import java.util.List;

import ru.lorvalia.common.google.directions.GoogleDirections;
import ru.lorvalia.common.http.client.HttpClientException;

public class GoogleDirectionsRouter implements Router {

    private final GoogleDirections googleDirections;

    public GoogleDirectionsRouter(GoogleDirections googleDirections) {
        this.googleDirections = googleDirections;
    }

    @Override
    public Route getRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        try {
            GoogleDirections.ResponseBody body = googleDirections.getRoute(fromLatitude, fromLongitude, toLatitude, toLongitude, GoogleDirections.Mode.Driving).getBody();
            if (body != null && body.getRoutes().size() > 0) {
                final GoogleDirections.Route route = body.getRoutes().get(0);

                return new Route() {

                    @Override
                    public int getDistanceMeters() {
                        // Sum of the leg distances, e.g. legs of 1200 m and 800 m give 2000.
                        int value = 0;
                        for (GoogleDirections.Leg leg : route.getLegs()){
                            value += leg.getDistance().getValue();
                        }
                        return value;
                    }

                    @Override
                    public int getDurationSeconds() {
                        int value = 0;
                        for (GoogleDirections.Leg leg : route.getLegs()){
                            value += leg.getDuration().getValue();
                        }
                        return value;
                    }

                    @Override
                    public List<Point> getPoints() {

                        // Lists.transform returns a lazy view, so a Point wrapper is created on
                        // every get rather than stored.
                        return Lists.transform(route.getOverviewPolyline().getDecodedPoints(), p -> new Point() {
                            @Override
                            public double getLatitude() {
                                return p.getLatitude();
                            }

                            @Override
                            public double getLongitude() {
                                return p.getLongitude();
                            }
                        });
                    }
                };
            }
        } catch (HttpClientException e){
            e.printStackTrace();
        }
        // Null, not an exception, signals that no route was found, so callers must check for it.
        return null;
    }
}
