/*
 * Persists a Twitter access token and secret in SharedPreferences under two fixed keys, exchanged
 * as a two-element array holding the token first and the secret second.
 */
package com.torletec.latify.core.oauth.twitter;

import android.content.SharedPreferences;

public class TwitterCredentialStore {

	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "token_secret";
	private SharedPreferences prefs;

	public TwitterCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Keys that are missing read as empty strings rather than null.
	 */
	public String[] read() {
		String[] values = new String[2];
		values[0] = prefs.getString(TOKEN, "");
		values[1] = prefs.getString(TOKEN_SECRET, "");
		return values;
	}

	/**
	 * params must hold at least two elements; commit writes synchronously.
	 */
	public void write(String[] params){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TOKEN, params[0]);
		editor.putString(TOKEN_SECRET, params[1]);
		editor.commit();
	}

	public void clearCredentials(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(TOKEN);
		editor.remove(TOKEN_SECRET);
		editor.commit();
	}
}
