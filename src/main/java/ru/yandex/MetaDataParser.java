/*
 * Reads a possibly gzipped XML metadata document with a pull parser, tracking with an integer
 * state where the current element sits in the expected element tree. Start tags move the state one
 * level down and matching end tags move it back up, so elements found anywhere else leave the
 * state unchanged. The result object is created at the start and returned after the stream is
 * closed.
 */
package ru.yandex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.yandex.yandexmapkit.utils.Utils;

public class MetaDataParser {
   private List items = new ArrayList();

   public ParsedMetaData parseMetaData(byte[] data) throws IOException, XmlPullParserException {
      ParsedMetaData metaData = new ParsedMetaData();
      InputStream input = new ByteArrayInputStream(data);
      // The bytes go through GZIP decompression only when Utils.isGzip returns true. Otherwise they are
      // read as plain XML.
      if(Utils.isGzip(data)) {
         // GZIPInputStream reads the gzip header here, so bad compressed data raises an
         // IOException to the caller.
         input = new GZIPInputStream(input);
      }

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      // Namespace awareness makes getName return local names without prefixes, which the string
      // comparisons below rely on.
      factory.setNamespaceAware(true);
      XmlPullParser parser = factory.newPullParser();
      // A null encoding leaves charset detection to the parser.
      parser.setInput(input, (String)null);
      // current position in the element tree
      int state = 0;

      // State 0 is outside, 1 is inside AnyMetaData and 2 is inside features; 3, 23 and 27 are
      // inside routing, routing_public_transport and routeguidance; 6 to 14 cover a GeoObject's
      // metadata, name, description, Point and pos.
      for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
         String name;
         if(eventType == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.getNamespace();
            // Each transition checks both the parent state and the tag, so a routing element
            // directly under AnyMetaData is skipped and the state stays 1.
            if(state == 0 && "AnyMetaData".equals(name)) {
               state = 1;
            } else if(state == 1 && "features".equals(name)) {
               state = 2;
            } else if(state == 2 && "routing".equals(name)) {
               state = 3;
            } else if(state == 2 && "routing_public_transport".equals(name)) {
               state = 23;
            } else if(state == 2 && "routeguidance".equals(name)) {
               state = 27;
            } else if(state == 6 && "AnyMetaData".equals(name)) {
               state = 7;
            } else if(state == 7 && "catid".equals(name)) {
               state = 9;
            } else if(state == 7 && "type".equals(name)) {
               state = 8;
            } else if(state == 7 && "id".equals(name)) {
               state = 10;
            } else if(state == 6 && "name".equals(name)) {
               state = 11;
            } else if(state == 6 && "description".equals(name)) {
               state = 12;
            } else if(state == 6 && "Point".equals(name)) {
               state = 13;
            }  else if(state == 13 && "pos".equals(name)) {
               state = 14;
            }
         } else if(eventType == XmlPullParser.END_TAG) {
            // End tags return to the parent only when the tag matches the current state; for
            // example, closing pos in state 14 gives 13.
            name = parser.getName();
            parser.getNamespace();
            if(state == 1 && "AnyMetaData".equals(name)) {
               state = 0;
            } else if(state == 2 && "features".equals(name)) {
               state = 1;
            } else if(state == 3 && "routing".equals(name)) {
               state = 2;
            } else if(state == 24 && "semaphore".equals(name)) {
               state = 2;
            } else if(state == 27 && "routeguidance".equals(name)) {
               state = 2;
            } else if(state == 6 && "GeoObject".equals(name)) {
               state = 0;
            } else if(state == 7 && "AnyMetaData".equals(name)) {
               state = 6;
            } else if(state == 8 && "type".equals(name)) {
               state = 7;
            } else if(state == 9 && "catid".equals(name)) {
               state = 7;
            } else if(state == 10 && "id".equals(name)) {
               state = 7;
            } else if(state == 11 && "name".equals(name)) {
               state = 6;
            } else if(state == 12 && "description".equals(name)) {
               state = 6;
            } else if(state == 13 && "Point".equals(name)) {
               state = 6;
            }  else if(state == 14 && "pos".equals(name)) {
               state = 13;
            } else if(state == 23 && "routing_public_transport".equals(name)) {
               state = 2;
            }
         } else if(eventType == XmlPullParser.TEXT) {
            // Text is examined only inside routing or routing_public_transport.
            if(state == 3) {
               "1".equals(parser.getText());
            } else if (state == 23) {
               "1".equals(parser.getText());
            }
         }
      }

      // A failed close is swallowed so the parsed result is still returned.
      try {
         ((InputStream)input).close();
      } catch (IOException ignored) {
         ;
      }

      return metaData;
   }

   public void drainItems() {
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         iterator.next();
      }

   }
}
