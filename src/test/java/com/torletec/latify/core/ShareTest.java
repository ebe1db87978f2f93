/*
 * Drives the map screen's share buttons against the local services. Each test opens GpsView at a
 * fixed location, waits for its reverse-geocoded address, clicks a share button and checks the
 * result: the ServicesServer status list, the Facebook wall-post list, or the intent the click
 * started. Twitter is exercised twice, once with stored credentials and once through the sign-in
 * activity that the click launches. Without an address, every button only shows an error toast.
 * MainScreenTestBase supplies context, openMap and address, and TestSupport's waitFor and idle let
 * background work and the main looper run.
 */
package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.oauth.twitter.OAuthAccessTokenActivity;
import com.torletec.latify.core.oauth.twitter.TwitterCredentialStore;
import com.torletec.latify.stubs.ServicesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends MainScreenTestBase {

	/**
	 * The timestamp is the current time, so the formatted date in text matches what the screen
	 * formats for this fix; 50.5 and 4.5 reappear as the Facebook description.
	 */
	private final LocationResource here = new LocationResource(String.valueOf(System.currentTimeMillis()), 50.5, 4.5);
	/**
	 * The expected message keeps the double space as Twitter, Facebook and SMS receive it; only
	 * the mail check collapses it to one space.
	 */
	private final String text = "I am at  1000 Brussels BE on " + here.getDateFormatted();

	private GpsView openMapAtAnAddress() throws Exception {
		// openMapAtAnAddress gives the geocoder the address "Main Street 1", "Brussels".
		GpsView gpsView = openMap(new Intent().putExtra("current_location", here), address("Main Street 1", "Brussels"));
		final TextView status = (TextView) gpsView.findViewById(R.id.latitude_geoaddress);
		// A click before the label shows the street would take the "address not known" path tested
		// at the end.
		waitFor(() -> status.getText().toString().startsWith("Main Street 1"));
		return gpsView;
	}

	@Test
	public void twitterPostsTheAddressWithAShortUrlWhenSignedInOrThroughTheTwitterSignIn() throws Exception {
		// statuses is the list the server appends posts to; before keeps this test's indexes clear
		// of posts from earlier tests.
		List<String> statuses = ServicesServer.statuses();
		int before = statuses.size();
		// Stored credentials make the first click post at once, without the sign-in screen.
		new TwitterCredentialStore(PreferenceManager.getDefaultSharedPreferences(context)).write(new String[] { "access-0", "secret-0" });
		GpsView gpsView = openMapAtAnAddress();
		gpsView.findViewById(R.id.btn_sync_twitter).performClick();
		waitFor(() -> "Your location was posted on Twitter".equals(ShadowToast.getTextOfLatestToast()));
		// The short URL is looked up by the long maps URL the app shortened, so the check holds
		// whatever key the server generated.
		String shortUrl = ServicesServer.shortUrls().get("http://maps.google.com/maps?f=q&source=s_q&hl=en&geocode=&q=1000+Brussels+BE");
		assertEquals(text + " - " + shortUrl, statuses.get(before));

		// Once the credentials are cleared, the same button starts the sign-in activity instead of
		// posting.
		new TwitterCredentialStore(PreferenceManager.getDefaultSharedPreferences(context)).clearCredentials();
		gpsView.findViewById(R.id.btn_sync_twitter).performClick();
		waitFor(() -> shadowOf(gpsView).peekNextStartedActivity() != null);
		Intent signInIntent = shadowOf(gpsView).getNextStartedActivity();
		// Robolectric only records started activities, so the sign-in screen is built here from
		// the captured intent.
		OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class, signInIntent).setup().get();
		idle();
		WebView webView = StartAndSignInTest.webView(signIn);
		String authorize = shadowOf(webView).getLastLoadedUrl();
		// The page loaded must be the authorize endpoint under services.base.url, carrying a
		// request token that starts with "request-".
		assertTrue(authorize, authorize.startsWith(System.getProperty("services.base.url") + "/oauth/authorize?oauth_token=request-"));
		String token = Uri.parse(authorize).getQueryParameter("oauth_token");
		// Feeding the callback URL with the same token and a verifier "v1" makes the activity
		// finish the OAuth exchange and send the pending post.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/?oauth_token=" + token + "&oauth_verifier=v1");
		idle();
		// Index before + 1 is the post made after sign-in, with the same text and short URL as the
		// first.
		assertEquals(text + " - " + shortUrl, statuses.get(before + 1));
		assertEquals("Your location was posted on Twitter", ShadowToast.getTextOfLatestToast());
		// After posting, the sign-in screen returns to GpsView.
		assertEquals(GpsView.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookMailAndSmsShareTheAddress() throws Exception {
		// wallPosts is a static list shared across tests, so only entries from before on belong to
		// this test.
		int before = Facebook.wallPosts.size();
		GpsView gpsView = openMapAtAnAddress();
		gpsView.findViewById(R.id.btn_sync_facebook).performClick();
		waitFor(() -> "Your location was posted on Facebook".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, Facebook.wallPosts.get(before).getString("message"));
		// The description carries the coordinates as "lat, lon".
		assertEquals("50.5, 4.5", Facebook.wallPosts.get(before).getString("description"));
		// signed out of Facebook, a share from a new map screen posts once
		context.getSharedPreferences("facebook-session", 0).edit().clear().commit();
		openMapAtAnAddress().findViewById(R.id.btn_sync_facebook).performClick();
		// Waiting for at least two posts, sleeping 300 ms and then asserting exactly two lets a
		// late duplicate post fail the test.
		waitFor(() -> Facebook.wallPosts.size() >= before + 2);
		Thread.sleep(300);
		assertEquals(before + 2, Facebook.wallPosts.size());

		gpsView.findViewById(R.id.btn_sync_email).performClick();
		idle();
		// The email click starts a wrapper intent; the actual send intent is its EXTRA_INTENT.
		Intent mail = shadowOf(gpsView).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", mail.getType());
		assertEquals("My location", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment must be an existing, non-empty file.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Unlike the other shares, the mail body has single spaces and appends a short link under
		// /s/ on services.base.url.
		assertTrue(body, body.startsWith(text.replace("  ", " ") + " - " + System.getProperty("services.base.url") + "/s/"));

		gpsView.findViewById(R.id.btn_sync_sms).performClick();
		Intent sms = shadowOf(gpsView).getNextStartedActivity();
		// The SMS intent carries the plain text with no link.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(text, sms.getStringExtra("sms_body"));
	}

	@Test
	public void withoutAKnownAddressEachShareShowsTheError() throws Exception {
		// A null address leaves the geocoder without a result, so the label shows "Unknown
		// address".
		GpsView gpsView = openMap(new Intent().putExtra("current_location", here), null);
		waitFor(() -> ((TextView) gpsView.findViewById(R.id.latitude_geoaddress)).getText().toString().startsWith("Unknown address"));
		for (int button : new int[] { R.id.btn_sync_twitter, R.id.btn_sync_facebook, R.id.btn_sync_email, R.id.btn_sync_sms }) {
			// Resetting before each click makes the assertion see only that click's toast.
			ShadowToast.reset();
			gpsView.findViewById(button).performClick();
			assertEquals("Your address is not known yet, so it cannot be shared", ShadowToast.getTextOfLatestToast());
		}
		// None of the four clicks started an activity.
		assertEquals(null, shadowOf(gpsView).getNextStartedActivity());
	}
}
