/*
 * Object-level counterpart of HttpClient: request takes a body object and a target Type, and
 * Response exposes the parsed body instead of bytes.
 */
package ru.lorvalia.common.http.client;

import java.lang.reflect.Type;

import ru.lorvalia.common.http.core.HttpHeaders;

public interface ObjectHttpClient {
  <S, T> Response<T> request(String method, String resource, S requestBody, HttpHeaders headers, Type resultClass) throws HttpClientException;

  interface Response<T> {
    T getBody();
    HttpHeaders getHeaders();
    int getStatusCode();
  }
}
