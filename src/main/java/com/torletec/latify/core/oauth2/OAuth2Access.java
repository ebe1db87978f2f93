/*
 * Holds one OAuth2 client registration, the client id, client secret and API key, set once through
 * a subclass constructor and never changed.
 */
package com.torletec.latify.core.oauth2;

public abstract class OAuth2Access {

	private String clientId;
	private String clientSecret;
	private String apiKey;

	public OAuth2Access(String clientId, String clientSecret, String apiKey) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.apiKey = apiKey;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getApiKey() {
		return apiKey;
	}
}
