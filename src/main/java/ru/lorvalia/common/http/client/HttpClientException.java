/*
 * Checked exception that the HTTP clients use to report a failed request, usually wrapping the
 * underlying cause.
 */
package ru.lorvalia.common.http.client;

public class HttpClientException extends Exception {
  public HttpClientException() {
  }

  public HttpClientException(String detailMessage) {
    super(detailMessage);
  }

  public HttpClientException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public HttpClientException(Throwable throwable) {
    super(throwable);
  }
}
