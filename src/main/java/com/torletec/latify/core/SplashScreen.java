/*
 * Decides where the app goes at launch. With a token present, CheckAuthenticationTask checks both
 * the Latitude and the Fusion Tables consumers off the main thread and always hands GpsView an
 * intent, carrying the error extras only when a check fails or throws. The splash activity
 * finishes on either branch, so back never returns to it.
 */
package com.torletec.latify.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.oauth2.OAuthAccessTokenActivity;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

/**
 * The launcher. Without a stored token the Google sign-in is opened, otherwise the token is checked
 * and the map is opened with the current location, or with the authentication error.
 */
public class SplashScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Only the token's presence in the credential store is checked here; whether the server
		// accepts it is decided in the task.
		if (Utils.isOAuthTokenPresent(this)) {
			new CheckAuthenticationTask().execute();
		} else {
			startActivity(new Intent(this, OAuthAccessTokenActivity.class));
			finish();
		}
	}

	private class CheckAuthenticationTask extends AsyncTask<Uri, Void, Intent> {

		@Override
		protected Intent doInBackground(Uri... params) {
			Intent intent = new Intent(SplashScreen.this, GpsView.class);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
			// Used when a consumer is simply not valid; a thrown exception replaces it with its
			// own message and its stack trace as detail.
			String msg = "The stored authorization was refused";
			String msgDetail = "";
			try {
				GoogleLatitudeLocationService googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(SplashScreen.this);
				FusionTableService fusionTableService = new FusionTableService(SplashScreen.this, new LatifyPreferences(prefs));
				// Both consumers must be valid; && skips the Fusion Tables check once Latitude
				// fails, and either failure falls through to the error extras.
				if (googleLatitudeLocationService.isConsumerValid(prefs) && fusionTableService.isConsumerValid(prefs)) {
					LocationResource location = googleLatitudeLocationService.getCurrentLocation();
					// A null location still opens the map, only without the current_location
					// extra.
					if (location != null) {
						intent.putExtra("current_location", location);
					}
					return intent;
				}
			} catch (Exception ex) {
				// The source passed is the task itself, so the log line names
				// CheckAuthenticationTask.
				Utils.addErrorMsg(this, "Error checking the authorization", ex);
				msg = ex.getMessage();
				msgDetail = Log.getStackTraceString(ex);
			}
			intent.putExtra("com.torletec.latify.intent.error.authenticating.user", true);
			intent.putExtra("com.torletec.latify.intent.error.authenticating.msg", msg);
			intent.putExtra("com.torletec.latify.intent.error.authenticating.msg.detail", msgDetail);
			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			// onPostExecute runs on the main thread, where the next activity can be started and
			// the splash closed.
			startActivity(intent);
			finish();
		}
	}
}
