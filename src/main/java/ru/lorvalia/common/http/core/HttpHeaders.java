/*
 * Declares header access by name: first value, whole value, adding a value and listing all header
 * names.
 */
package ru.lorvalia.common.http.core;

import java.util.Set;

public interface HttpHeaders {

    String SEPARATOR = ",";

    String getFirst(String key);

    String get(String key);

    void add(String key, String value);

    Set<String> getHeaderNames();

}
