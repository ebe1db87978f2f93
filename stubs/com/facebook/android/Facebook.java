/*
 * Stand-in for the Facebook Android SDK: Facebook, the session and Graph API client. Sign-in
 * succeeds at once without a dialog; wall posts (request("me/feed", params, "POST")) are kept in
 * memory in wallPosts for the whole process.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Facebook {

	// Parameters of each wall post, oldest first.
	public static final List<Bundle> wallPosts = Collections.synchronizedList(new ArrayList<Bundle>());

	private String accessToken;

	/**
	 * appId is ignored, even null, which the SDK rejects with IllegalArgumentException.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "stand-in-access-token";
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize never starts an activity, so no result is pending
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Only the token is cleared and "true" is a fixed answer; the SDK also asks the server to
	 * expire the session.
	 */
	public String logout(Context context) {
		accessToken = null;
		return "true";
	}

	/**
	 * Answers as the Graph API would: the new post's id, or an error object without a session.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!"me/feed".equals(graphPath) || !"POST".equals(httpMethod)) {
			throw new IOException("Not served by the stand-in: " + httpMethod + " " + graphPath);
		}
		if (accessToken == null) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}";
		}
		wallPosts.add(new Bundle(parameters));
		return "{\"id\":\"" + wallPosts.size() + "\"}";
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
