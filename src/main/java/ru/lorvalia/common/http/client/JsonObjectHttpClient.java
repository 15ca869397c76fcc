/*
 * Adapts a byte-level HttpClient into an object client. The request object is serialized to UTF-8
 * JSON with Gson and sent through the wrapped client with a JSON content-type header. The response
 * bytes are decoded as UTF-8 and parsed into resultClass. Status code and headers pass through
 * unchanged, and the parsed body is null only when no response bytes came back.
 */
package ru.lorvalia.common.http.client;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import ru.lorvalia.common.http.core.DefaultHttpHeaders;
import ru.lorvalia.common.http.core.HttpHeader;
import ru.lorvalia.common.http.core.HttpHeaders;
import ru.lorvalia.common.util.Mime;

public class JsonObjectHttpClient implements ObjectHttpClient {
  private final Gson gson;
  private final HttpClient httpClient;

  public JsonObjectHttpClient(Gson gson, HttpClient httpClient) {
    this.gson = gson;
    this.httpClient = httpClient;
  }

  @Override
  public <S, T> Response<T> request(String method, String resource, S requestBody, HttpHeaders headers, Type resultClass) throws HttpClientException {
    try {
      String requestJson = null;

      // A new header set is created when none is given, so the content type can always be added.
      if (headers == null) {
        headers = new DefaultHttpHeaders();
      }
      headers.add(HttpHeader.CONTENT_TYPE, Mime.APPLICATION_JSON);

      if (requestBody != null) {
        requestJson = gson.toJson(requestBody);
        Log.d("HTTP", "request body: " + requestJson);
      }

      HttpClient.Response response = httpClient.request(method, resource,
          requestJson != null ? requestJson.getBytes(Charsets.UTF_8) : null, headers);

      String responseJson = null;

      byte[] responseBody = response.getBody();
      if (responseBody != null) {
        responseJson = new String(responseBody, Charsets.UTF_8);
        Log.d("HTTP", "response body: " + responseJson);
      }

      // The cast to T is unchecked, so resultClass must describe T or the caller gets a
      // ClassCastException later. Parsing runs for every status code, so an error reply that
      // doesn't fit resultClass fails as a Gson exception and is wrapped below.
      return new DefaultResponse<>(
          response.getStatusCode(),
          response.getHeaders(),
          responseJson != null ? (T) gson.fromJson(responseJson, resultClass) : null);


    } catch (HttpClientException e) {
      // An HttpClientException from the inner client is rethrown as it is, so it isn't wrapped
      // twice.
      throw e;
    } catch (Exception e) {
      throw new HttpClientException(e);
    }
  }

  private static class DefaultResponse<T> implements ObjectHttpClient.Response<T> {
    private int statusCode;
    private HttpHeaders headers;
    private T body;

    public DefaultResponse(int statusCode, HttpHeaders headers, T body) {
      this.statusCode = statusCode;
      this.headers = headers;
      this.body = body;
    }

    @Override
    public T getBody() {
      return body;
    }

    @Override
    public HttpHeaders getHeaders() {
      return headers;
    }

    @Override
    public int getStatusCode() {
      return statusCode;
    }
  }
}
