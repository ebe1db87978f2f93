/*
 * Holds two sets of OAuth 2.0 client id, secret and API key, each exposed as a ready-built
 * OAuth2Access constant, plus the redirect URI and the scope list that both sets share.
 */
package com.torletec.latify.core.oauth2;

public class OAuth2ClientCredentials {

//	NOTE : The below client credentials and api key are for the Premium version
	private static final String CLIENT_ID = "YOUR_PREMIUM_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_PREMIUM_CLIENT_SECRET";	
	private static final String API_KEY = "YOUR_PREMIUM_API_KEY";
	public static final OAuth2Access PREMIUM_OAUTH2_ACCESS = new OAuth2Access(CLIENT_ID, CLIENT_SECRET, API_KEY) {};

	
//	NOTE : The below client credentials and api key are for the Lite version
	private static final String CLIENT_ID_LITE = "YOUR_LITE_CLIENT_ID";
	private static final String CLIENT_SECRET_LITE = "YOUR_LITE_CLIENT_SECRET";
	private static final String API_KEY_LITE = "YOUR_LITE_API_KEY";
	public static final OAuth2Access LITE_OAUTH2_ACCESS = new OAuth2Access(CLIENT_ID_LITE, CLIENT_SECRET_LITE, API_KEY_LITE) {};

	
	/**
	 * The OAuth2 activity tests page URLs against this prefix to detect the redirect that carries
	 * the code or the error.
	 */
	public static final String REDIRECT_URI = "http://localhost";
	/**
	 * Space-separated scopes, all requested in a single authorization.
	 */
	public static final String SCOPE = "https://www.googleapis.com/auth/latitude.all.best https://www.google.com/fusiontables/api/query https://docs.google.com/feeds https://www.googleapis.com/auth/userinfo.email";
}
