/*
 * Decorator that adds the current session token as an authentication header and reports 401
 * replies to a delegate. Both the token provider and the delegate are optional and set after
 * construction. While they are unset, requests pass through without the header and 401 replies are
 * returned without notice.
 */
package ru.lorvalia.common.http.client;

import ru.lorvalia.common.http.core.DefaultHttpHeaders;
import ru.lorvalia.common.http.core.HttpHeader;
import ru.lorvalia.common.http.core.HttpHeaders;
import ru.lorvalia.common.http.core.HttpStatus;

public class SessionAwareHttpClient implements HttpClient {
  private final HttpClient httpClient;
  private Delegate delegate;
  private SessionTokenProvider sessionTokenProvider;

  public SessionAwareHttpClient(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  @Override
  public Response request(String method, String resource, byte[] requestBody, HttpHeaders headers) throws HttpClientException {

    // The token is read on each request, so a new token takes effect on the next call; with no
    // token, no header is added.
    if (sessionTokenProvider != null && sessionTokenProvider.getSessionToken() != null) {
      if (headers == null)
        headers = new DefaultHttpHeaders();
      headers.add(HttpHeader.APPLICATION_AUTHENTICATION, sessionTokenProvider.getSessionToken());
    }

    Response response = httpClient.request(method, resource, requestBody, headers);

    // 401 Unauthorized
    if (response.getStatusCode() == HttpStatus.UNAUTHORIZED && delegate != null) {
      // The delegate is notified first, and the caller still receives the 401 response.
      delegate.onInvalidSession();
    }

    return response;
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  public void setSessionTokenProvider(SessionTokenProvider sessionTokenProvider) {
    this.sessionTokenProvider = sessionTokenProvider;
  }

  public interface Delegate {
    void onInvalidSession();
  }

  public interface SessionTokenProvider {
    String getSessionToken();
  }


}
