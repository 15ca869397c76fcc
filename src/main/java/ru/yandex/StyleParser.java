/*
 * Builds road styles from an XML style description through the startElement, characters and
 * endElement callbacks, then answers lookups through findRules. A style element sets the id and
 * speed range, a zoom element opens a zoom range, and the tags inside it choose which field the
 * next text chunk fills; arrows switches to a second set of tags. Closing zoom stores one
 * RoadStyle per zoom of the range in a 24-slot array per style id. Parsed values sit in fields
 * shared by the callbacks, so they must arrive in document order.
 */
package ru.yandex;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Parses road drawing settings from style XML data.
 */
public final class StyleParser extends XmlHandler {

    /**
     * Indexed by style id, then zoom 0..23; ids of 20 and up go to the TreeMap, whose sorted keys
     * set the order findRules scans them in.
     */
    public final RoadStyle[][] rulesById = new RoadStyle[20][];
    public final TreeMap rulesByOverflowId = new TreeMap();

    // state
    private int parseMode;
    /**
     * What the next characters call fills: 0 nothing, 1 style, 2 zoom, 3, 4 and 12 the line
     * fields, 6 to 11 the arrow fields.
     */
    private int currentField;

    // style attributes
    private float speedFrom;
    /**
     * Both speed bounds become -2 when the attribute is missing, empty or not a number.
     */
    private float speedTo;
    private int styleId;
    private boolean hasArrows;

    // style contents
    private int lineColor;
    private float lineWidth;
    private float streetWidthModifier;

    private int color;
    private float dash;
    private float space;
    private float thickness;

    private float arrowHeight;
    private float arrowLength;

    // zoom attributes
    private int fromZoom, toZoom;

    @Override
    public void endElement(String endTag) {
        if (endTag.equals("zoom")) {
            // Resetting the mode stops later tags from being read as zoom contents until the next
            // zoom opens.
            parseMode = 0;

            // build rules maps
            int i = styleId;
            RoadStyle[] rules;
            // An id's array is created on first use and reused, so several zoom elements of one
            // style fill slots of the same array and overlapping ranges overwrite earlier slots.
            if (i < rulesById.length) {
                if (rulesById[i] == null)
                    rulesById[i] = new RoadStyle[24];
                rules = rulesById[i];
            } else {
                rules = (RoadStyle[]) rulesByOverflowId.get(i);
                if (rules == null) {
                    rules = new RoadStyle[24];
                    rulesByOverflowId.put(i, rules);
                }
            }
            // Fields not set inside this zoom keep whatever an earlier zoom left, except hasArrows
            // and streetWidthModifier, which startElement resets for each zoom.
            for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
                rules[zoom] = new RoadStyle(speedFrom, speedTo,
                        lineColor, lineWidth, streetWidthModifier, hasArrows,
                        color, dash, space, thickness, arrowHeight, arrowLength);
            }

        } else if (endTag.equals("arrows")) {
            // With the mode back at 0, line tags placed after arrows in the same zoom are not
            // recognised.
            parseMode = 0;

        }
    }

    @Override
    public void startElement(String uri, StringPairMap attrs) {
        // Cleared first so a tag that matches nothing gives characters nothing to fill.
        currentField = 0;
        String fieldName = uri;

        if (fieldName.equals("style")) {
            currentField = 1;

            try {
                // If id is missing or not a number, styleId keeps its previous value and the
                // following zooms go into that earlier style.
                styleId = Integer.parseInt(attrs.get("id"));
            } catch (Exception e) {
                // ignore
            }
            String str;
            try {
                str = attrs.get("speed_from");
                if (str == null || str.equals("")) {
                    // For a positive speed, a minSpeed of -2 sets no lower bound, while a maxSpeed
                    // of -2 means the style never matches by speed.
                    speedFrom = -2;
                } else {
                    speedFrom = Float.parseFloat(str);
                }
            } catch (NumberFormatException e) {
                speedFrom = -2;
            }
            try {
                str = attrs.get("speed_to");
                if (str == null || str.equals("")) {
                    speedTo = -2;
                } else {
                    speedTo = Float.parseFloat(str);
                }
            } catch (NumberFormatException e) {
                speedTo = -2;
            }

        } else if (fieldName.equals("zoom")) {
            parseMode = 2;
            currentField = 2;
            // Both parsed values are clamped, e.g. from=-1 and to=30 give 0..23; if from fails to
            // parse, the full default range stays.
            fromZoom = 0;
            toZoom = 23;
            hasArrows = false;
            streetWidthModifier = 0;

            try {
                fromZoom = Integer.parseInt(attrs.get("from"));
                toZoom = Integer.parseInt(attrs.get("to"));
                fromZoom = fromZoom < 0 ? 0 : fromZoom;
                toZoom = toZoom > 23 ? 23 : toZoom;
            } catch (Exception e) {
                // ignore
            }

        } else if (parseMode == 2) {
            if (fieldName.equals("line_color")) {
                currentField = 3;

            } else if (fieldName.equals("line_width")) {
                currentField = 4;

            } else if (fieldName.equals("line_width_street_modifier")) {
                currentField = 12;

            } else if (fieldName.equals("arrows")) {
                // Until arrows closes, the tags inside it are matched against the arrow fields
                // instead of the line fields.
                parseMode = 5;
                currentField = 5;
                hasArrows = true;

            }

        } else if (parseMode == 5) {
            if (fieldName.equals("color")) {
                currentField = 6;

            } else if (fieldName.equals("dash")) {
                currentField = 7;

            } else if (fieldName.equals("space")) {
                currentField = 8;

            } else if (fieldName.equals("thickness")) {
                currentField = 9;

            } else if (fieldName.equals("arrow_height")) {
                currentField = 10;

            } else if (fieldName.equals("arrow_length")) {
                currentField = 11;

            }
        }
    }

    @Override
    public void characters(char[] arr, int len) {
        switch (currentField) {
            case 1:
                // building style id
                // already parsed
                break;
            case 2:
                // zoom range
                // already parsed
                break;
            // styles
            case 3:
                String fullRawStr = new String(arr, 0, len);
                // Parsed as a long because Integer.parseInt rejects 8-digit values above 7FFFFFFF;
                // the cast keeps the same 32 bits, e.g. FF336699 becomes -13408615.
                lineColor = (int) Long.parseLong(fullRawStr, 16);
                break;
            case 4:
                lineWidth = Utils.parseFloat(arr, 0, len);
                break;
            case 12:
                streetWidthModifier = Utils.parseFloat(arr, 0, len);
                break;
            case 6:
                String hexValue = new String(arr, 0, len);
                color = (int) Long.parseLong(hexValue, 16);
                break;
            case 7:
                dash = Utils.parseFloat(arr, 0, len);
                break;
            case 8:
                space = Utils.parseFloat(arr, 0, len);
                break;
            case 9:
                thickness = Utils.parseFloat(arr, 0, len);
                break;
            case 10:
                arrowHeight = Utils.parseFloat(arr, 0, len);
                break;
            case 11:
                arrowLength = Utils.parseFloat(arr, 0, len);
                break;
        }

        // Only the first text chunk after a start tag is used; later chunks, such as whitespace
        // between tags, match no case.
        currentField = 0;
    }

    /**
     * Gets the road style drawing rules for the given zoom: by speed when it
     * is positive and some style matches it, otherwise by style number.
     *
     * @return road style drawing rules, or null if there are none.
     */
    RoadStyle[] findRules(int i, int zoom, float speed) {
        RoadStyle[] rules = null;

        // Zero or negative speeds skip speed matching and go straight to the lookup by id.
        if (speed > 0) {
            // определяем тип стиля по скорости
            for (int id = 0; id < rulesById.length; id++) {
                rules = rulesById[id];
                if (rules == null)
                    continue;
                // zoom indexes the 24-slot arrays, so it must lie in 0..23.
                RoadStyle rule = rules[zoom];
                // Half-open range: with minSpeed 40 and maxSpeed 80, speed 40 matches and 80 does
                // not.
                if (rule != null && !(speed < rule.minSpeed) && !(speed >= rule.maxSpeed)) {
                    break;
                } else
                    rules = null;
            }
            if (rules == null) {
                for (Iterator it = rulesByOverflowId.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it.next();
                    rules = (RoadStyle[]) e.getValue();
                    if (rules == null)
                        continue;
                    RoadStyle rule = rules[zoom];
                    if (rule != null && !(speed < rule.minSpeed) && !(speed >= rule.maxSpeed)) {
                        break;
                    } else
                        rules = null;
                }
            }
            // A failed speed search leaves rules null, so control falls through to the lookup by
            // id.
            if (rules != null) {
                return rules;
            }
        }

        // стиль по номеру
        if (i < rulesById.length) {
            rules = rulesById[i];
        } else {
            rules = (RoadStyle[]) rulesByOverflowId.get(i);
        }

        // Null when no zoom element was stored for id i; a non-null array can still hold null
        // slots for zooms outside the parsed ranges.
        return rules;
    }
}
