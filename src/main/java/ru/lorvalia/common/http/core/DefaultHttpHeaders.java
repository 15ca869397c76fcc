package ru.lorvalia.common.http.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Headers kept by name, ignoring case, each with its values in the order added.
 */
public class DefaultHttpHeaders implements HttpHeaders {

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DefaultHttpHeaders() {
    }

    /**
     * Takes HttpURLConnection.getHeaderFields(); its null key holds the status line and is
     * skipped.
     */
    public DefaultHttpHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                for (String value : entry.getValue()) {
                    add(entry.getKey(), value);
                }
            }
        }
    }

    /**
     * Null when the header is absent.
     */
    @Override
    public String getFirst(String key) {
        List<String> values = headers.get(key);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /**
     * All values joined with SEPARATOR; null when the header is absent.
     */
    @Override
    public String get(String key) {
        List<String> values = headers.get(key);
        if (values == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) {
                result.append(SEPARATOR);
            }
            result.append(value);
        }
        return result.toString();
    }

    @Override
    public void add(String key, String value) {
        List<String> values = headers.get(key);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(key, values);
        }
        values.add(value);
    }

    @Override
    public Set<String> getHeaderNames() {
        return headers.keySet();
    }

}
