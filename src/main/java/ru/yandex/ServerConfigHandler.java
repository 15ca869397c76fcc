/*
 * Parser callbacks inherited from XmlHandler drive the work: startElement sets parseState for the
 * section being read and elementState for elements whose text matters, characters stores that
 * text, and endElement closes sections and completes layers. Results land in the public fields:
 * host names paired with ports, host overrides keyed by type, zoom ranges per object, map layers,
 * a base URL and an error flag. isZoomAllowed answers queries against the collected zoom ranges.
 */
package ru.yandex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.map.MapLayer;

// Parses the server configuration: hosts, object zoom intervals and map layers
public class ServerConfigHandler extends XmlHandler {
    /**
     * Each service name's position in the array is its index; several slots hold empty strings.
     */
    public static final String serviceNames[] = { "default", "tiles", "search",
            "userpoicats", "userpoiget", "userpoiiconget", "userpoisend",
            "trafficget", "trafficsend", "userreport", "auth", "clublist",
            "clubusers", "userprefs", "cellid", "gpsstat", "sessionlogs",
            "geocode", "userpoivote", "megafon", "mts", "trafficcollect",
            "wifipool", "tinyurl", "", "", "streetview", "router", "",
            "agreement" };
    /**
     * hostNames and hostPorts are parallel lists, and they stay aligned because addHost appends to
     * both.
     */
    public final ArrayList hostNames;
    public final ArrayList hostPorts;
    public final List layers;
    /**
     * Maps an object name to a ZoomRange; a later interval for the same object replaces the
     * earlier one.
     */
    public final Map zoomRanges = new HashMap();
    /**
     * Hashtable rejects null keys and values, so a host element without a type attribute makes
     * putOverride throw a NullPointerException.
     */
    public final Hashtable overrides = new Hashtable();
    public boolean hasError = false;
    /**
     * Selects what characters does with the next text; it is reset at every start tag and after
     * every characters call.
     */
    private int elementState;
    /**
     * The current section: 10 is features, 6 is query_hosts, 8 is objectshowintervals and 11 is
     * map_layers; 0 is outside any of them.
     */
    private int parseState;
    private String hostKey;
    /**
     * The last version attribute of a changes element, later passed to addHost as the port.
     */
    private int version;
    public String baseUrl;
    /**
     * The layer built from the latest l element, or null when its attributes failed to parse.
     */
    public MapLayer mapLayer;

    public ServerConfigHandler() {
        hostNames = new ArrayList();
        hostPorts = new ArrayList();
        layers = new ArrayList();
    }

    void addHost(int port, String hostName) {
        hostNames.add(hostName);
        hostPorts.add(Integer.valueOf(port));

    }

    @Override
    public void endElement(String localName) {
        // Closing one of these sections returns to state 0, so later child tags with the same
        // names are no longer read as members of that section.
        if (localName.equals("maps") || localName.equals("query_hosts")
                || localName.equals("objectshowintervals")
                || localName.equals("features")) {
            parseState = 0;
        }
        // Closing an l element appends the layer startElement built for it and skips failed ones.
        if (parseState == 11 && localName.equals("l")) {
            if (mapLayer != null) {
                layers.add(mapLayer);
            }
            parseState = 11;
        }

        return;
    }

    void putZoomRange(String name, int min, int max) {

        zoomRanges.put(name, new ZoomRange(min, max));
    }

    void putOverride(String objectName, String override) {

        overrides.put(objectName, override);
    }

    @Override
    public void startElement(String localName, StringPairMap attributes) {
        String value;
        String qualifiedName = localName;
        StringPairMap atts = attributes;
        // Every start tag clears elementState, so text is captured only for the recognised tags
        // that set it.
        elementState = 0;
        if (qualifiedName.equals("error")) {
            // hasError stays true once any error element appears.
            hasError = true;
        } else if (qualifiedName.equals("app")) {
            value = atts.get("cur_app_version");
            String minAppVersion = atts.get("min_app_version");
            try {
                int curAppVersion = Integer.parseInt(value);
                int appVersion = Integer.parseInt(minAppVersion);
            } catch (Exception e) {
            }
        } else if (qualifiedName.equals("changelog")) {
            elementState = 1;
        } else if (qualifiedName.equals("news")) {
            elementState = 2;

            try {
                value = atts.get("id");
                int id = Integer.parseInt(value);
            } catch (Exception e) {
            }
            value = atts.get("url");
        } else if (qualifiedName.equals("ui_actions_log")) {
            value = atts.get("events");
        } else if (qualifiedName.equals("uuid")) {
            // The text of uuid is stored in baseUrl.
            elementState = 3;
        } else if (qualifiedName.equals("features")) {
            // The network_scanner and traffic_collect branches below match only while parseState
            // is 10.
            parseState = 10;
        } else if (parseState == 10
                && qualifiedName.equals("network_scanner")) {
            try {
                value = atts.get("enabled");
                int enabled = Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("scan_timeout");
                int scanTimeout = Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("send_timeout");
                int sendTimeout = Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("error_timeout");
                int errorTimeout = Integer.parseInt(value);
            } catch (Exception e) {
            }

        } else if (parseState == 10
                && qualifiedName.equals("traffic_collect")) {
            try {
                value = atts.get("enabled");
                int enabled = Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("scan_timeout");
                int scanTimeout = Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("send_timeout");
                int sendTimeout = Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("error_timeout");
                int errorTimeout = Integer.parseInt(value);
            } catch (Exception e) {
            }

        } else if (parseState == 4 && qualifiedName.equals("changes")) {
            // The text of changes becomes a host entry, with the version attribute used as its
            // port.
            elementState = 5;
            try {
                value = atts.get("version");
                version = Integer.parseInt(value);
            } catch (Exception e) {
            }
        } else if (qualifiedName.equals("openpos")) {
            try {
                value = atts.get("lat");
                Double.parseDouble(value);
                value = atts.get("lon");
                Double.parseDouble(value);
                value = atts.get("zoomid");
                Integer.parseInt(value);
            } catch (Exception e) {
            }
            try {
                value = atts.get("success");
                int success = Integer.parseInt(value);
            } catch (Exception e) {
            }
        } else if (qualifiedName.equals("query_hosts")) {
            parseState = 6;
        } else if (parseState == 6 && qualifiedName.equals("host")) {
            // The type attribute keys the override, and the override's value is this element's
            // text.
            elementState = 7;
            value = atts.get("type");
            hostKey = value;
        } else if (qualifiedName.equals("objectshowintervals")) {
            parseState = 8;
        } else if (parseState == 8 && qualifiedName.equals("interval")) {
            // Both zoom bounds must parse; if either is missing or not numeric, no range is stored
            // and isZoomAllowed treats the object as unrestricted.
            value = atts.get("object");
            String objectName = value;
            try {
                value = atts.get("min_zoom");
                int min_zoom = Integer.parseInt(value);
                value = atts.get("max_zoom");
                int max_zoom = Integer.parseInt(value);
                putZoomRange(objectName, min_zoom, max_zoom);
            } catch (Exception e) {
            }
        } else if (qualifiedName.equals("map_layers")) {
            parseState = 11;
        } else if (parseState == 11 && qualifiedName.equals("l")) {
            try {
                String request = atts.get("request");

                // id is required: a missing or non-numeric id escapes to the outer catch and the
                // layer becomes null.
                int id = Integer.parseInt(atts.get("id"));

                String name = atts.get("name");

                // Optional numbers fall back to defaults because Integer.parseInt(null) also
                // throws NumberFormatException: ver becomes -1 and size becomes 0, and the layer
                // counts as additive only when service equals 1.
                int ver = -1;
                try {
                    ver = Integer.parseInt(atts.get("ver"));
                } catch (NumberFormatException e) {
                }

                boolean isAdditive = false;
                try {
                    isAdditive = Integer.parseInt(atts.get("service")) == 1;
                } catch (NumberFormatException e) {
                }

                int sizeInPixels = 0;
                try {
                    sizeInPixels = Integer.parseInt(atts
                            .get("size_in_pixels"));
                } catch (NumberFormatException e) {
                }

                boolean allowsNightMode = true;
                String allowsNightModeString = atts
                        .get("allows_night_mode");
                if (allowsNightModeString != null) {
                    // Night mode is turned off by no or 0 in any letter case; yes, 1, any other
                    // value or a missing attribute leave it on.
                    if ("no".equals(allowsNightModeString.toLowerCase())
                            || "0".equals(allowsNightModeString.toLowerCase())) {
                        allowsNightMode = false;
                    } else if ("yes".equals(allowsNightModeString.toLowerCase())
                            || "1".equals(allowsNightModeString.toLowerCase())) {
                        allowsNightMode = true;
                    }
                }
                mapLayer = new MapLayer(request, id, name, ver, isAdditive,
                        sizeInPixels, allowsNightMode);
            } catch (Exception e) {
                // Null makes endElement skip this layer.
                mapLayer = null;
                new StringBuilder()
                        .append("can't parse map layers tag layer")
                        .append(e).toString();
            }
        }
    }

    @Override
    public void characters(char[] cha, int length) {
	    char[] ch = cha;
	    // Only the first length chars of the buffer form the text.
	    String value = new String(ch, 0, length);
        switch (elementState) {
        case 3:
            baseUrl = value;
            break;
        case 5:
            addHost(version, value);
            break;
        case 7:
            value = value.replace("http://", "https://");
            putOverride(hostKey, value);
            break;
        default:
            break;
        }
        // Resetting here means only the first characters call after a tag is used, so text
        // delivered in several chunks keeps just its first chunk.
        elementState = 0;
    }

    /**
     * Bounds are inclusive: with min 5 and max 12, zoom 12 is allowed and 13 is not; objects
     * without a range allow every zoom.
     */
    public boolean isZoomAllowed(String objectName, int zoom) {
        ZoomRange range = (ZoomRange) zoomRanges.get(objectName);
        if (range != null) {
            return (zoom >= range.min && zoom <= range.max);
        }
        return true;
    }
}
