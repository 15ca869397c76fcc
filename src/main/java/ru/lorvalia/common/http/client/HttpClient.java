/*
 * Byte-level HTTP contract: request sends a method, URL, optional body and headers, and returns
 * status, headers and body bytes.
 */
package ru.lorvalia.common.http.client;

import ru.lorvalia.common.http.core.HttpHeaders;

public interface HttpClient {
  Response request(String method, String resource, byte[] requestBody, HttpHeaders headers) throws HttpClientException;


  interface Response {
    byte[] getBody();
    HttpHeaders getHeaders();
    int getStatusCode();
  }
}
