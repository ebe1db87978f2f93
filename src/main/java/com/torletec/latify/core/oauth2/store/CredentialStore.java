package com.torletec.latify.core.oauth2.store;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

/**
 * Interface to handle storing of credentials.
 *
 */
public interface CredentialStore {

  /**
   * Reads the credentials from store.
   *
   * @return AccessTokenResponse the credentials stored in store
   */
  AccessTokenResponse read();

  /**
   * Store the provided credentials.
   *
   * @param token the credentials to be stored
   */
  void write(AccessTokenResponse token);

  /**
   * Clear the credentials stored
   */
  void clearCredentials();

  /**
   * Check if the oauth token is present
   *
   * @return true if present, false otherwise
   */
  boolean isOAuthTokenPresent();
}
