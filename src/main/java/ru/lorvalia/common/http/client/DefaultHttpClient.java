/*
 * Performs one blocking HTTP exchange per call with HttpURLConnection, applying the configured
 * timeouts, method, headers and optional body. The whole response is read into memory before the
 * connection is released. The result is a DefaultResponse holding the status code, headers and raw
 * bytes. Any failure is rethrown as HttpClientException, and streams and connection are closed in
 * the finally block whatever the outcome.
 */
package ru.lorvalia.common.http.client;

import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.lorvalia.common.http.core.DefaultHttpHeaders;
import ru.lorvalia.common.http.core.HttpHeaders;

public class DefaultHttpClient implements HttpClient {
  /**
   * Both values go straight to HttpURLConnection in milliseconds, where zero means no timeout; the
   * constructor takes the read timeout first.
   */
  private final int readTimeout;
  private final int connectTimeout;

  public DefaultHttpClient(int readTimeout, int connectTimeout) {
    this.readTimeout = readTimeout;
    this.connectTimeout = connectTimeout;
  }

  @Override
  public Response request(String method, String resource, byte[] requestBody, HttpHeaders headers) throws HttpClientException {

    HttpURLConnection connection = null;
    OutputStream os = null;
    InputStream is = null;

    try {
      Log.d("HTTP", method + " " + resource);

      connection = (HttpURLConnection) (new URL(resource)).openConnection();

      connection.setReadTimeout(readTimeout);
      connection.setConnectTimeout(connectTimeout);
      connection.setRequestMethod(method);
      // Caching is turned off for POST so the reply is never served from a cache.
      if ("POST".equals(method)) {
        connection.setUseCaches(false);
      }

      connection.setDoInput(true);
      // Output is enabled only when there is a body, and it must be set before connect().
      if (requestBody != null) {
        connection.setDoOutput(true);
      }

      // Request properties have to be set before connect(), because the connection rejects them
      // afterwards.
      if (headers != null) {
        for (String headerName : headers.getHeaderNames()) {
          connection.setRequestProperty(headerName, headers.get(headerName));
        }
      }

      connection.connect();

      if (requestBody != null) {
        os = connection.getOutputStream();
        os.write(requestBody);
        os.close();
      }

      // Error responses (4xx/5xx) make getInputStream throw; their body comes from the error stream
      try {
        is = connection.getInputStream();
      } catch (IOException e) {
        is = connection.getErrorStream();
      }

      // The body is read fully here while the stream is still open, and the finally block closes
      // it afterwards. If there is no stream at all, the body is null rather than an empty array.
      return new DefaultResponse(connection.getResponseCode(),
          new DefaultHttpHeaders(connection.getHeaderFields()),
          is != null ? ByteStreams.toByteArray(is) : null);

    } catch (Exception e) {
      // Any exception is wrapped, including a malformed URL, a ClassCastException for a non-HTTP
      // scheme, or a timeout, so callers handle only HttpClientException.
      throw new HttpClientException(e);

    } finally {
      // Close errors are ignored so cleanup never replaces the returned response or the original
      // exception. os is closed here too, in case the write itself failed.
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
      }
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  static class DefaultResponse implements HttpClient.Response {
    private int statusCode;
    private HttpHeaders headers;
    private byte[] result;

    public DefaultResponse(int statusCode, HttpHeaders headers, byte[] result) {
      this.statusCode = statusCode;
      this.headers = headers;
      this.result = result;
    }

    @Override
    public byte[] getBody() {
      return result;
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
