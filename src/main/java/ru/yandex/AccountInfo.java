package ru.yandex;

/**
 * Immutable pair of an account's login and OAuth token, without equals or hashCode, so comparison
 * is by identity.
 */
public final class AccountInfo {
  public final String login;
  public final String oauthToken;

  public AccountInfo(String login, String oauthToken) {
    this.login = login;
    this.oauthToken = oauthToken;
  }
}
