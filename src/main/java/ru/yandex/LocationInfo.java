/*
 * Holds the data of one location query in both directions. CellWifiListener fills the cell and
 * Wi-Fi fields that describe the request, and parse fills status, text, coordinates and distance
 * from an XML reply. parse runs XmlParser with this object as the handler, startElement reacts to
 * error and coordinates elements, and characters captures the error text. equals and hashCode
 * compare only the request fields.
 */
package ru.yandex;

import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class LocationInfo extends XmlHandler {

  /**
   * 1 marks an error reply; otherwise it keeps its default of 0.
   */
  public int status;
  public String text;
  public float latitude, longitude;
  public long pixelX, pixelY;
  /**
   * Distance in projected map units between the main point and the nlatitude/nlongitude point, or
   * 0 when that second point is absent or unparsable.
   */
  public int distance;

  public String mcc, mnc;
  public int cid, lac;
  public String wifiScan;

  public int signalStrength;
  public boolean hasSignal;

  @Override
  public void endElement(final String element) {
  }

  /**
   * Once an error element sets it, it stays true for the rest of the parse.
   */
  private boolean readingText = false;
  private boolean parsed;

  @Override
  public void startElement(final String element, final StringPairMap attributes) {
    if (element.equals("error")) {
      status = 1;
      readingText = true;
      parsed = true;
    }

    else if (element.equals("coordinates")) {
      // If latitude or longitude is missing or not a number, the exception is swallowed and parsed
      // stays unchanged.
      try {
        String val = attributes.get("latitude");
        latitude = Float.parseFloat(val);
        val = attributes.get("longitude");
        longitude = Float.parseFloat(val);

        Point pt = CoordConversion.toXY(new GeoPoint(latitude, longitude), null);
        pixelX = pt.x;
        pixelY = pt.y;

        try {
          val = attributes.get("nlatitude");
          float nlatitude = Float.parseFloat(val);
          val = attributes.get("nlongitude");
          float nlongitude = Float.parseFloat(val);

          // reuses pt as the output point
          CoordConversion.toXY(new GeoPoint(nlatitude, nlongitude), pt);

          // Euclidean distance truncated to an int, e.g. dx = 3 and dy = 4 give 5.
          long dx = pixelX - pt.x;
          long dy = pixelY - pt.y;

          distance = (int) Math.sqrt(dx * dx + dy * dy);

        } catch (Exception e) {
          distance = 0;
        }

        parsed = true;
      } catch (Exception e) {
      }
    }
  }

  @Override
  public void characters(final char[] ch, final int len) {
    // Each chunk replaces text instead of appending to it.
    if (readingText)
      text = new String(ch, 0, len);
  }

  public boolean isError() {
    return status == 1;
  }

  /**
   * True only if an error element, or a coordinates element with valid latitude and longitude, was
   * seen before parsing ended or threw.
   */
  public boolean parse(final InputStream in) {
    try {
      parsed = false;
      XmlParser.parse(this, new InputStreamReader(in));
    } catch (Throwable e) {
    }
    return parsed;
  }

  /**
   * Signal and reply fields are ignored, so two requests from the same cell with the same Wi-Fi
   * list are equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final LocationInfo other = (LocationInfo) obj;
    if (mcc == null ? other.mcc != null : !mcc.equals(other.mcc))
      return false;
    if (mnc == null ? other.mnc != null : !mnc.equals(other.mnc))
      return false;
    if (cid != other.cid)
      return false;
    if (lac != other.lac)
      return false;
    if (wifiScan == null ? other.wifiScan != null : !wifiScan.equals(other.wifiScan))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only cid and lac, which equal objects always share, so it agrees with equals.
    int hash = 3;
    hash = 17 * hash + cid;
    hash = 17 * hash + lac;
    return hash;
  }

}
