/*
 * Reverse-geocodes one GeoPoint through the download framework. onCreateDownloadJob builds the
 * request URL from the point with this object as the job's handler, and the finished job comes
 * back to onFinishDownload. That method decodes the body, gunzipping it when Utils.isGzip detects
 * compression, and parses the XML into a new GeoCode. The listener then receives either that
 * GeoCode or null. Parsing is a small pull-parser state machine that reads only object elements
 * nested in addresses inside result.
 */
package ru.yandex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public class GeoCodeDownloadHandler implements DownloadHandler {

  private GeoCodeListener listener;
  private GeoPoint point;

  public GeoCodeDownloadHandler(final GeoCodeListener handler, final GeoPoint point) {
    listener = handler;
    this.point = point;
  }

  /**
   * Every object element inside addresses overwrites the GeoCode's kind, zoom, title and subtitle,
   * so with several objects the last one wins, while the point fields keep the last parsable ll
   * value.
   */
  private static void parseResponse(final InputStream in, final GeoCode geoCode) throws IOException,
      XmlPullParserException {

    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
    xmlFactoryObject.setNamespaceAware(false);

    XmlPullParser parser = xmlFactoryObject.newPullParser();
    parser.setInput(in, null);

    /**
     * 0 - outside, 1 - inside result, 2 - inside addresses, 3 - inside object
     */
    int state = 0;

    int event = parser.getEventType();
    while (event != XmlPullParser.END_DOCUMENT) {
      switch (event) {
      case XmlPullParser.START_DOCUMENT:
        break;
      case XmlPullParser.START_TAG:
        String name = parser.getName();
        // A result start tag resets the state to 1 from any depth.
        if (name.equals("result")) {
          state = 1;
        } else if (state == 1 && name.equals("addresses")) {
          state = 2;
        } else if (state == 2 && name.equals("object")) {
          state = 3;

          geoCode.setKind(parser.getAttributeValue(null, "kind"));

          // Zoom falls back to 0 when zoomid is missing or not an integer.
          int i = 0;
          try {
            i = Integer.parseInt(parser.getAttributeValue(null, "zoomid"));
          } catch (Exception e) {
          }
          geoCode.setZoom(i);

          GeoPoint p = null;
          try {
            p = Utils.parseGeoPoint(parser.getAttributeValue(null, "ll"), true);
          } catch (Exception e) {
          }
          // The geographic point and its projected map coordinates are set together, and only when
          // ll parses.
          if (p != null) {
            geoCode.setGeoPoint(p);
            geoCode.setPoint(CoordConversion.toXY(p, null));
          }

          geoCode.setTitle(parser.getAttributeValue(null, "title"));
          geoCode.setSubtitle(parser.getAttributeValue(null, "subtitle"));
        }
        break;
      case XmlPullParser.END_TAG:
        name = parser.getName();
        // Closing tags step the state back one level; a closing result tag is not handled, so the
        // state remains 1 after it.
        if (state == 3 && name.equals("object")) {
          state = 2;
        } else if (state == 2 && name.equals("addresses")) {
          state = 1;
        }
        break;
      }

      event = parser.next();
    }

  }

  /**
   * Parse downloaded file.
   * 
   * @param job Download job.
   * @param geocode Result object.
   * @return Result.
   */
  public boolean decodeAndParse(final DownloadJob job, final GeoCode geocode) {

    // A non-200 response or a missing body fails before any stream is opened.
    if (job.getResponseCode() != 200 || job.getData() == null)
      return false;

    InputStream is = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(job.getData());

    try {
      if (job.getData() != null) {
        // Compression is detected from the bytes themselves, so an uncompressed reply is parsed
        // just as well.
        if (Utils.isGzip(job.getData()))
          is = new GZIPInputStream(bais);
        else
          is = bais;

        parseResponse(is, geocode);
      }

      // True even when the XML held no object, in which case the GeoCode stays empty.
      return true;

    } catch (Throwable e) {
    } finally {
      // Closing the gzip stream also closes the byte stream it wraps.
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
        }
    }

    // Reached when decompression or parsing threw.
    return false;
  }

  @Override
  public void onStartDownload(final int entity) {
  }

  @Override
  public boolean onFinishDownload(final DownloadJob job, final boolean success) {

    GeoCode gc = new GeoCode();
    // A successful parse always reaches the listener; a failed parse of a successful download
    // reports null and returns true, while a failed parse of a failed download returns false
    // without notifying the listener.
    if (!decodeAndParse(job, gc))
      if (!success)
        return false;
      else {
        listener.onFinishGeoCode(null);
        return true;
      }

    listener.onFinishGeoCode(gc);
    return true;
  }

  @Override
  public DownloadJob onCreateDownloadJob(final int entity) {
    String server = Downloader.getServer(2);
    StringBuilder requestUrl = new StringBuilder(server);
    requestUrl.append("/geocode?");
    // ll carries latitude first, then longitude, each formatted by Utils.formatCoordinate.
    requestUrl.append("ll=");
    requestUrl.append(Utils.formatCoordinate(point.getLat()));
    requestUrl.append(',');
    requestUrl.append(Utils.formatCoordinate(point.getLon()));
    requestUrl.append("&ver=2");
    requestUrl.append("&gzip");

    DownloadJob job = new DownloadJob(1, requestUrl.toString(), this);
    return job;
  }

}
