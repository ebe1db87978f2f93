package com.torletec.latify.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.services.latitude.Latitude;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.stubs.ServicesServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test setup: the stand-in services on loopback, an empty Latitude account, and a signed-in
 * user as the sign-in screen leaves it.
 */
public class TestSupport {

	public static Context startServices() throws Exception {
		ServicesServer.start();
		Latitude.clear();
		return RuntimeEnvironment.getApplication();
	}

	public static LatifyPreferences signIn(Context context) {
		LatifyPreferences preferences = new LatifyPreferences(PreferenceManager.getDefaultSharedPreferences(context));
		AccessTokenResponse token = new AccessTokenResponse();
		token.accessToken = "test-access-token";
		token.refreshToken = "test-refresh-token";
		token.expiresIn = 3600L;
		token.scope = "";
		preferences.getCredentialStore().write(token);
		return preferences;
	}
}
