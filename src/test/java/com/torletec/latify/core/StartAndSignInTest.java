/*
 * Covers the launcher and the Google OAuth2 sign-in screen. SplashScreen routes either to
 * OAuthAccessTokenActivity, when no token is stored, or to GpsView carrying the latest location; a
 * failed token check reaches the map as an intent flag that leads to an error dialog and a report
 * mail. The sign-in tests feed redirect URLs straight to the activity's WebViewClient, covering a
 * granted code, a failed code exchange and an error redirect. Failures are forced by pointing
 * services.base.url at a closed loopback port, and TestSupport.startServices is called once the
 * failing request has run.
 */
package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.oauth2.OAuthAccessTokenActivity;
import com.torletec.latify.core.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest extends MainScreenTestBase {

	/**
	 * now is the timestamp that identifies the stored location when it comes back in the map
	 * intent.
	 */
	private final long now = System.currentTimeMillis();

	@Test
	public void withoutATokenTheLauncherOpensTheGoogleSignIn() {
		preferences.clearOauth2Token();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(OAuthAccessTokenActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The splash must finish itself after routing.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withATokenTheLauncherOpensTheMapWithTheCurrentLocation() throws Exception {
		// Stores a current location whose timestamp is then looked for in the map intent.
		latitude.updateCurrentLocation(new LocationResource(String.valueOf(now), 50.5, 4.5));
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle();
		Intent map = shadowOf(splash).getNextStartedActivity();
		assertEquals(GpsView.class.getName(), map.getComponent().getClassName());
		assertEquals(String.valueOf(now), ((LocationResource) map.getSerializableExtra("current_location")).getTimestampMs());
		// A successful check must not set the authentication-error extra.
		assertFalse(map.hasExtra("com.torletec.latify.intent.error.authenticating.user"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aFailedTokenCheckOpensTheMapWithTheSignInErrorAndItsReportMail() throws Exception {
		// Nothing listens on loopback port 1, so the token check fails with an IO error; the
		// ConnectException shows up in the mail below.
		System.setProperty("services.base.url", "http://127.0.0.1:1");
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle();
		// Called only after idle, so the check has already failed against the closed port.
		TestSupport.startServices();
		Intent map = shadowOf(splash).getNextStartedActivity();
		assertTrue(map.getBooleanExtra("com.torletec.latify.intent.error.authenticating.user", false));

		// Turns on the startup authentication feedback preference before the map opens; the dialog
		// checked below is expected with it on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("latify_startup_authentication_feedback", true).commit();
		GpsView gpsView = openMap(map, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("An error occured during user authorization : Error validating consumer due to IO exception"));
		// The negative button sends the report mail, whose text holds the exception details.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent mail = shadowOf(gpsView).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ConnectException"));
	}

	@Test
	public void theSignInRedirectWithACodeStoresATokenAndOpensTheMap() throws Exception {
		preferences.clearOauth2Token();
		latitude.updateCurrentLocation(new LocationResource(String.valueOf(now), 50.5, 4.5));
		OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class).setup().get();
		WebView webView = webView(signIn);
		// The sign-in page first loads Google's OAuth2 authorization endpoint.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/auth?"));

		// A redirect with a code makes the activity exchange it; the stored access_token starts
		// with "access-" and the map opens with the stored location.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/?code=4/granted");
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", "").startsWith("access-"));
		Intent map = shadowOf(signIn).getNextStartedActivity();
		assertEquals(GpsView.class.getName(), map.getComponent().getClassName());
		assertEquals(String.valueOf(now), ((LocationResource) map.getSerializableExtra("current_location")).getTimestampMs());
	}

	@Test
	public void aFailedTokenExchangeSaysSoAndOpensTheSignInAgain() throws Exception {
		preferences.clearOauth2Token();
		OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class).setup().get();
		WebView webView = webView(signIn);
		// The base URL is changed after the page has loaded and before the redirect, so only the
		// code exchange fails.
		System.setProperty("services.base.url", "http://127.0.0.1:1");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/?code=4/granted");
		idle();
		TestSupport.startServices();
		assertEquals("Sign-in failed, please try again", ShadowToast.getTextOfLatestToast());
		// On failure the screen starts a new sign-in and finishes itself.
		assertEquals(OAuthAccessTokenActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void theSignInRedirectWithAnErrorClearsTheCredentials() {
		OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class).setup().get();
		WebView webView = webView(signIn);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/?error=access_denied");
		idle();
		// Both the helper and the raw preference must report no token after an error redirect.
		assertFalse(Utils.isOAuthTokenPresent(context));
		assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", null));
	}

	/**
	 * Takes the first child of the content view as the WebView; ShareTest uses this for the
	 * Twitter sign-in screen too.
	 */
	static WebView webView(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
