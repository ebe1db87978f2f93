/*
 * Persists an OAuth2 access token response as four SharedPreferences entries and rebuilds it from
 * them. write and clearCredentials each stage their changes in one editor and apply them with a
 * single commit, while read fills a new response object from the same keys and isOAuthTokenPresent
 * is built on read.
 */
package com.torletec.latify.core.oauth2.store;

import android.content.SharedPreferences;

import com.torletec.latify.core.util.Utils;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

public class SharedPreferencesCredentialStore implements CredentialStore {

  private SharedPreferences prefs;

  private static final String ACCESS_TOKEN = "access_token";
  private static final String EXPIRES_IN = "expires_in";
  private static final String REFRESH_TOKEN = "refresh_token";
  private static final String SCOPE = "scope";

  public SharedPreferencesCredentialStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  /**
   * Reads from a {@link SharedPreferences} file.
   */
  @Override
  public AccessTokenResponse read() {
    AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
    // Missing keys fall back to empty strings and 0L, so after clearCredentials read returns a
    // response with empty fields and expiresIn 0 rather than nulls.
    accessTokenResponse.accessToken = prefs.getString(ACCESS_TOKEN, "");
    accessTokenResponse.expiresIn = prefs.getLong(EXPIRES_IN, 0L);
    accessTokenResponse.refreshToken = prefs.getString(REFRESH_TOKEN, "");
    accessTokenResponse.scope = prefs.getString(SCOPE, "");
    Utils.logDebugMsg(this, "Retrieved credentials");
    return accessTokenResponse;
  }

  /**
   * Writes to a {@link SharedPreferences} file.
   */
  @Override
  public void write(AccessTokenResponse tokenResponse) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(ACCESS_TOKEN, tokenResponse.accessToken);
    editor.putLong(EXPIRES_IN, tokenResponse.expiresIn);
    editor.putString(REFRESH_TOKEN, tokenResponse.refreshToken);
    editor.putString(SCOPE, tokenResponse.scope);
    Utils.logDebugMsg(this, "Wrote credentials");
    // commit writes synchronously, so a read made right after this call sees the new values.
    editor.commit();
  }

  /**
   * Clears a {@link SharedPreferences} file.
   */
  @Override
  public void clearCredentials() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(ACCESS_TOKEN);
    editor.remove(EXPIRES_IN);
    editor.remove(REFRESH_TOKEN);
    editor.remove(SCOPE);
    editor.commit();
  }

  /**
   * Check if the oauth token is present
   */
  @Override
  public boolean isOAuthTokenPresent() {

    AccessTokenResponse accessTokenResponse = read();
    // Only the access token is checked; because read defaults it to "", a cleared store reports
    // false.
    boolean tokenPresent = (accessTokenResponse.accessToken != null && !""
        .equals(accessTokenResponse.accessToken));

    Utils.logDebugMsg(this, "isOAuthTokenPresent : (tokenPresent = " + tokenPresent + ")");
    return tokenPresent;
  }
}
