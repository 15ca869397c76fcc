/*
 * Part of the stand-in for the dispatch server and Google Directions, used for tests and manual
 * runs. This file answers the directions path with a straight-line route between the two points.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Directions {

    static final String PATH = "/maps/api/directions/json";

    /** The client glues text after the destination ("55.7,37.5mode=driving"), so only the start is read. */
    private static final Pattern POINT =
            Pattern.compile("^\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*,\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)");

    private static final int SEGMENTS = 10;

    private Directions() {
    }

    /** Builds the reply for a query; an unreadable origin or destination gives INVALID_REQUEST with no routes. */
    static JsonObject reply(String rawQuery, double speedKmH, double routeFactor) {
        double[] origin = null;
        double[] destination = null;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = pair.substring(0, eq);
                if (name.equals("origin")) {
                    origin = point(pair.substring(eq + 1));
                } else if (name.equals("destination")) {
                    destination = point(pair.substring(eq + 1));
                }
            }
        }
        JsonObject body = new JsonObject();
        JsonArray routes = new JsonArray();
        body.add("routes", routes);
        if (origin == null || destination == null) {
            body.addProperty("status", "INVALID_REQUEST");
            return body;
        }
        // Distance is the great-circle length times routeFactor, and the duration comes from one
        // fixed speed, unlike Google Directions, which measures along roads and their speeds.
        double meters = distanceMeters(origin[0], origin[1], destination[0], destination[1]) * routeFactor;
        int distance = (int) Math.round(meters);
        int duration = (int) Math.round(distance / (speedKmH / 3.6));

        // The leg has no steps array, while Google's legs list one step per manoeuvre.
        JsonObject leg = new JsonObject();
        leg.add("distance", valueText(distance, String.format(Locale.ROOT, "%.1f km", distance / 1000.0)));
        // Long trips stay in minutes, e.g. 5400 s gives "90 mins", where Google writes hours and
        // minutes.
        leg.add("duration", valueText(duration, Math.round(duration / 60.0) + " mins"));
        leg.add("start_location", latLng(origin));
        leg.add("end_location", latLng(destination));
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject polyline = new JsonObject();
        // A straight line cut into SEGMENTS pieces, where Google's polyline follows the roads.
        polyline.addProperty("points", encode(line(origin, destination)));

        JsonObject route = new JsonObject();
        route.addProperty("summary", "");
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        routes.add(route);
        body.addProperty("status", "OK");
        return body;
    }

    /**
     * Only a leading "lat,lng" pair is read; an address, which Google accepts, gives null here and
     * so INVALID_REQUEST.
     */
    private static double[] point(String value) {
        String text = value;
        try {
            text = URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // keep the raw text
        }
        Matcher m = POINT.matcher(text);
        if (!m.find()) {
            return null;
        }
        try {
            double lat = Double.parseDouble(m.group(1));
            double lon = Double.parseDouble(m.group(2));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return null;
            }
            return new double[]{lat, lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject valueText(int value, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        o.addProperty("text", text);
        return o;
    }

    private static JsonObject latLng(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    /** Points evenly spaced from a to b; a single point when they coincide. */
    static double[][] line(double[] a, double[] b) {
        if (a[0] == b[0] && a[1] == b[1]) {
            return new double[][]{a};
        }
        double[][] points = new double[SEGMENTS + 1][];
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = (double) i / SEGMENTS;
            points[i] = new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
        }
        return points;
    }

    /** Encoded polyline format: 1e5 precision, deltas from the previous point, latitude first. */
    static String encode(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lon = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lon - prevLon, sb);
            prevLat = lat;
            prevLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long delta, StringBuilder sb) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Great-circle distance in metres. */
    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
