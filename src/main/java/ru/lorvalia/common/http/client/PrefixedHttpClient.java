/*
 * Decorator that prepends a fixed prefix to each resource before delegating. The strings are
 * joined as they are, so a prefix ending in "/api" with resource "/users" gives "/api/users"; the
 * caller must arrange the slashes.
 */
package ru.lorvalia.common.http.client;

import ru.lorvalia.common.http.core.HttpHeaders;

public class PrefixedHttpClient implements HttpClient {
  private final HttpClient httpClient;
  private final String resourcePrefix;

  public PrefixedHttpClient(HttpClient httpClient, String resourcePrefix) {
    this.httpClient = httpClient;
    this.resourcePrefix = resourcePrefix;
  }

  @Override
  public Response request(String method, String resource, byte[] requestBody, HttpHeaders headers) throws HttpClientException {
    return httpClient.request(method, resourcePrefix + resource, requestBody, headers);
  }
}
