/*
 * Queries a directions web service through an ObjectHttpClient and maps the JSON reply onto nested
 * static classes. A response holds routes, and each route holds legs with distance and duration
 * values plus an encoded overview polyline. getRoute builds the query string with getUrl and posts
 * to it with no body and no extra headers. Polyline decoding waits until getDecodedPoints is first
 * called, and the result is then cached.
 */
package ru.lorvalia.common.google.directions;

import java.util.ArrayList;
import java.util.List;

import ru.lorvalia.common.geo.LatLng;
import ru.lorvalia.common.http.client.HttpClientException;
import ru.lorvalia.common.http.client.ObjectHttpClient;
import ru.lorvalia.common.util.URIUtils;

public class GoogleDirections {
  private final String url;
  private final String apiKey;
  private final ObjectHttpClient httpClient;

  public GoogleDirections(String url, String apiKey, ObjectHttpClient httpClient) {
    this.url = url;
    this.apiKey = apiKey;
    this.httpClient = httpClient;
  }

  /**
   * Each coordinate pair is written as "lat,lng" by Double.toString, so origin 55.75, 37.62 gives
   * origin=55.75,37.62. The fixed flags, travel mode and API key are joined by URIUtils.getQuery.
   * A "?" is always appended after url, so url is expected to carry no query of its own.
   */
  private String getUrl(double originLatitude, double originLongitude, double destinationLatitude, double destinationLongitude,
                        GoogleDirections.Mode mode) {
    return url + "?"
        + "origin=" + Double.toString(originLatitude) + "," + Double.toString(originLongitude) + "&"
        + "destination=" + Double.toString(destinationLatitude) + "," + Double.toString(destinationLongitude) + "&"
        + URIUtils.getQuery(
        "sensor", String.valueOf(false),
        "alternatives", String.valueOf(true),
        "mode", mode.getValue(),
        "key", apiKey);
  }

  /**
   * The wrapped client parses the reply into ResponseBody whatever the status code. Transport or
   * parse failures arrive as HttpClientException.
   */
  public ObjectHttpClient.Response<ResponseBody> getRoute(double originLatitude, double originLongitude, double destinationLatitude,
                                                          double destinationLongitude, Mode mode) throws HttpClientException {
    return httpClient.request("POST",
        getUrl(originLatitude, originLongitude, destinationLatitude, destinationLongitude, mode),
        null, null, ResponseBody.class);
  }

  public enum Mode {
    Driving("driving");

    private final String value;

    Mode(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public static class ResponseBody {
    /**
     * Starts as an empty list, so a reply without a routes field gives an empty list instead of
     * null.
     */
    private List<Route> routes = new ArrayList<Route>();

    public List<Route> getRoutes() {
      return routes;
    }
  }

  public static class Route {
    private List<Leg> legs = new ArrayList<Leg>();
    private Polyline overviewPolyline;

    public List<Leg> getLegs() {
      return legs;
    }

    public Polyline getOverviewPolyline() {
      return overviewPolyline;
    }
  }

  public static class Polyline {
    private String points;

    /**
     * Filled from points on the first getDecodedPoints call and reused afterwards.
     */
    private List<PolylinePoint> decodedPoints;

    /**
     * Each point is two variable-length numbers, a latitude delta and then a longitude delta. Each
     * character minus 63 holds 5 data bits, and bit 0x20 means another chunk follows; chunks are
     * assembled least significant first. The lowest bit of the result is the sign, so 4 gives +2
     * and 3 gives ~1 = -2. Deltas add up into running totals, which are divided by 100000, so a
     * total of 5575000 becomes 55.75. An empty string gives an empty list, and a string that ends
     * mid-number throws StringIndexOutOfBoundsException.
     */
    public static List<PolylinePoint> decode(final String encodedPath) {
      List<PolylinePoint> path = new ArrayList<PolylinePoint>();
      int len = encodedPath.length();
      int lat = 0;
      int lng = 0;
      int index = 0;
      while (index < len) {
        int result = 0;
        int shift = 0;
        int b;
        do {
          b = encodedPath.charAt(index++) - 63;
          result |= (b & 0x1F) << shift;
          shift += 5;
        } while (b >= 0x20);
        int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
        lat += dlat;

        shift = 0;
        result = 0;
        do {
          b = encodedPath.charAt(index++) - 63;
          result |= (b & 0x1F) << shift;
          shift += 5;
        } while (b >= 0x20);
        int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
        lng += dlng;

        path.add(new PolylinePoint((lat / 100000.0),
            (lng / 100000.0)));
      }
      return path;
    }

    /**
     * Decodes only on the first call; later calls return the same list.
     */
    public List<PolylinePoint> getDecodedPoints() {
      if (decodedPoints == null) {
        decodedPoints = decode(points);
      }
      return decodedPoints;
    }

    public String getEncodedPoints() {
      return points;
    }
  }

  public static class Leg {
    private Duration duration;
    private Distance distance;

    public Distance getDistance() {
      return distance;
    }

    public Duration getDuration() {
      return duration;
    }
  }

  /**
   * Decoded points extend LatLng, so they can be passed wherever a LatLng is expected.
   */
  public static class PolylinePoint extends LatLng {

    public PolylinePoint(double latitude, double longitude) {
      super(latitude, longitude);
    }
  }

  public static class Distance {
    private int value;

    public int getValue() {
      return value;
    }
  }

  public static class Duration {
    private int value;

    public int getValue() {
      return value;
    }
  }
}
