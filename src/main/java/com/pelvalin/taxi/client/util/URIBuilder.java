/*
 * Builds an http URI from separately set host, path, port and query, where the query grows by
 * appending name=value pairs joined by '&'. The Boolean, Double and Integer addQueryParameter
 * overloads turn their values into strings and pass them to the String version. toURI assembles
 * the parts with a fixed http scheme and no user info or fragment, and toURL converts that result.
 */
package com.pelvalin.taxi.client.util;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

public class URIBuilder {
    private String host;
    private String path;
    /**
     * A port of -1 tells java.net.URI to leave the port out.
     */
    private int port = -1;
    private String query;

    public void addQueryParameter(String parameterName, Boolean parameterValue) {
        addQueryParameter(parameterName, Boolean.toString(parameterValue));
    }

    public void addQueryParameter(String parameterName, Double parameterValue) {
        addQueryParameter(parameterName, Double.toString(parameterValue));
    }

    public void addQueryParameter(String parameterName, Integer parameterValue) {
        addQueryParameter(parameterName, Integer.toString(parameterValue));
    }

    /**
     * Values are URL-encoded as UTF-8 but names are not, and a null value is appended as the text
     * null. Example: adding ("q", "a b") then ("n", "2") gives q=a+b&n=2.
     */
    public void addQueryParameter(String parameterName, String parameterValue) {
        // Обработка null
        if (query == null) query = "";
        // Checked after the null reset, so the first parameter gets no leading '&'.
        if (!TextUtils.isEmpty(query)) {
            query = query + "&";
        }
        try {
            if (parameterValue != null) {
                parameterValue = URLEncoder.encode(parameterValue, "UTF-8");
            }
            query = query + String.format("%s=%s", parameterName, parameterValue);
        } catch (Exception ignored) {
        }
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    public String getQuery() {
        return query;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * The scheme is fixed to http; null parts and a port of -1 are left out of the result.
     */
    public URI toURI() throws URISyntaxException {
        return new URI("http", null, host, port, path, query, null);
    }

    public URL toURL() throws URISyntaxException, MalformedURLException {
        return toURI().toURL();
    }
}
