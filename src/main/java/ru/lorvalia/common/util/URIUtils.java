/*
 * Builds and parses URL query strings and slash-joined paths. getQuery URL-encodes each name and
 * value as UTF-8 and joins them with = and &, so a space becomes +. splitQuery splits a query back
 * into a map without decoding it.
 */
package ru.lorvalia.common.util;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class URIUtils {

    public static final String QUERY_SEPARATOR = "?";
    public static final String PAIR_SEPARATOR = "&";
    public static final String NAME_VALUE_SEPARATOR = "=";
    public static final String PATH_SEPARATOR = "/";

    protected URIUtils() {
    }

    public static String appendQuery(final String path, final String query) {
        return path + QUERY_SEPARATOR + query;
    }

    public static String getQuery(final Map<String, String> parameters) {
        final StringBuilder sb = new StringBuilder();
        final String charset = Charsets.UTF_8.name();
        try {
            for (final Map.Entry<String, String> entry : parameters.entrySet()) {
                sb.append(URLEncoder.encode(entry.getKey(), charset));
                sb.append(NAME_VALUE_SEPARATOR);
                sb.append(URLEncoder.encode(entry.getValue(), charset));
                sb.append(PAIR_SEPARATOR);
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only turns the checked
            // exception into an unchecked one.
            throw new RuntimeException(e);
        }

        // drop the trailing pair separator
        if (sb.length() > 0) {
            // e.g. {a=1, b=2} builds a=1&b=2& and is cut to a=1&b=2; an empty map returns an empty
            // string.
            sb.setLength(sb.length() - PAIR_SEPARATOR.length());
        }

        return sb.toString();
    }

    public static String getQuery(final String... keyValuePairs) {
        Map<String, String> parameters = new HashMap<>();
        // Pairs the arguments as (0,1), (2,3) into a HashMap. An odd trailing key is dropped, a
        // repeated key keeps its last value, and the output order follows the map.
        for (int i = 0; i < keyValuePairs.length - 1; i += 2) {
            parameters.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return getQuery(parameters);
    }

    public static String path(String... segments) {
        // Nulls are skipped, so ("api", null, "v1") gives api/v1; empty strings still add a slash.
        return Joiner.on(PATH_SEPARATOR).skipNulls().join(segments);
    }

    public static Map<String, String> splitQuery(final String query) {
        final Map<String, String> parameters = new HashMap<>();
        // Pairs without = are ignored, and so is an empty query; only the first two parts count,
        // so a=b=c maps a to b.
        for (final String pair : Splitter.on(PAIR_SEPARATOR).split(query)) {
            final List<String> keyValue = Splitter.on(NAME_VALUE_SEPARATOR).splitToList(pair);
            if (keyValue.size() > 1) {
                parameters.put(keyValue.get(0), keyValue.get(1));
            }
        }
        return parameters;
    }

}
