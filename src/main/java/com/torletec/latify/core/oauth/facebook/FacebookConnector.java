/*
 * Wraps one Facebook client per instance. The constructor restores a saved token, login saves a
 * new one when the dialog completes, logout clears it, and postMessageOnWall posts with whatever
 * token is set. The outcome of login is not returned but announced through SessionEvents.
 */
package com.torletec.latify.core.oauth.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Signs in to Facebook and posts on the user's wall. The access token is kept in its own
 * preferences file, so a session outlives the activity.
 */
public class FacebookConnector {

	private static final String SESSION_PREFS = "facebook-session";
	private static final String ACCESS_TOKEN = "access_token";

	private Facebook facebook;
	private Activity activity;
	private Context context;
	private String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.context = context;
		this.permissions = permissions;
		// With no saved token the client gets null and starts signed out.
		facebook.setAccessToken(getSessionPrefs().getString(ACCESS_TOKEN, null));
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * The outcome reaches the SessionEvents listeners.
	 */
	public void login() {
		facebook.authorize(activity, permissions, new LoginDialogListener());
	}

	public void logout() {
		facebook.logout(context);
		// The saved token is removed after the client logout, so the next connector starts without
		// a session.
		getSessionPrefs().edit().remove(ACCESS_TOKEN).commit();
	}

	/**
	 * Posts "prefix message" with the link and picture; the coordinates become the description.
	 * 
	 * @throws Exception when Facebook answers with nothing or an error
	 */
	public void postMessageOnWall(String prefix, String message, String link, String picture,
			double latitude, double longitude) throws Exception {
		Bundle params = new Bundle();
		params.putString("message", prefix + " " + message);
		params.putString("link", link);
		params.putString("picture", picture);
		// Latitude 52.37 and longitude 4.89 give the description "52.37, 4.89".
		params.putString("description", latitude + ", " + longitude);
		// The network call runs on the calling thread and returns the raw response text.
		String response = facebook.request("me/feed", params, "POST");
		// The answer is checked as text: null, empty or containing an "error" key counts as
		// failure.
		if (response == null || response.length() == 0 || response.contains("\"error\"")) {
			throw new Exception("Facebook wall post failed : " + response);
		}
	}

	private SharedPreferences getSessionPrefs() {
		return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
	}

	private final class LoginDialogListener implements DialogListener {

		public void onComplete(Bundle values) {
			// The token is saved before the listeners hear of the login, so they find the session
			// already stored.
			getSessionPrefs().edit().putString(ACCESS_TOKEN, facebook.getAccessToken()).commit();
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * A cancel is reported to listeners as a failure with its own message.
		 */
		public void onCancel() {
			SessionEvents.onLoginError("Login cancelled");
		}
	}
}
