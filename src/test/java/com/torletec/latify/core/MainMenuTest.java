/*
 * Checks the main map's options menu, its on-screen controls and the dialogs the screen shows when
 * it starts. Each test opens the map through the shared base, then clicks menu items or views and
 * reads back the activity Robolectric recorded as started, the latest toast or the latest dialog.
 * Start dialogs depend on a start counter kept in default shared preferences, so tests that set
 * the counter open the map again for it to take effect.
 */
package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;

import com.google.android.maps.MapView;
import com.torletec.latify.core.dashboard.DashboardRangeActivity;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.help.HelpStarActivity;
import com.torletec.latify.core.history.HistoryRangeWidgets;
import com.torletec.latify.core.location.polling.profiles.PollingProfiles;
import com.torletec.latify.core.oauth.twitter.TwitterCredentialStore;
import com.torletec.latify.core.storage.FusionTablesOverview;
import com.torletec.latify.core.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends MainScreenTestBase {

	@Test
	public void theMenuAndTheMapControlsOpenTheirScreens() throws Exception {
		GpsView gpsView = openMap(new Intent(), null);
		// The RoboMenu is filled by the activity's own create and prepare calls, as the framework
		// would do before showing it.
		Menu menu = new RoboMenu(gpsView);
		gpsView.onCreateOptionsMenu(menu);
		gpsView.onPrepareOptionsMenu(menu);
		// Item 6 is the map-type toggle. Its title names the mode it switches to, so it reads
		// Satellite in map mode and Map after the switch, and the new title only appears once
		// prepare runs again.
		assertEquals("Satellite", menu.getItem(6).getTitle());
		shadowOf(gpsView).clickMenuItem(R.id.toggle_satellite);
		assertTrue(((MapView) gpsView.findViewById(R.id.mapview1)).isSatellite());
		gpsView.onPrepareOptionsMenu(menu);
		assertEquals("Map", menu.getItem(6).getTitle());

		assertOpens(gpsView, R.id.show_historymap, HistoryRangeWidgets.class);
		assertOpens(gpsView, R.id.show_preferences, Preferences.class);
		assertOpens(gpsView, R.id.show_profiles, PollingProfiles.class);
		assertOpens(gpsView, R.id.fusion_table_setup, FusionTablesOverview.class);
		assertOpens(gpsView, R.id.show_dashboard, DashboardRangeActivity.class);

		ImageView statusCircle = (ImageView) gpsView.findViewById(R.id.status_circle_green);
		// For a freshly signed-in user the status circle is yellow. A click explains the current
		// polling, and a long click opens the profiles screen.
		assertEquals(R.drawable.circle_yellow, shadowOf(statusCircle.getDrawable()).getCreatedFromResId());
		statusCircle.performClick();
		assertEquals("Your location is looked up with Wi-Fi and cell every 10 minutes", ShadowToast.getTextOfLatestToast());
		statusCircle.performLongClick();
		assertEquals(PollingProfiles.class.getName(), shadowOf(gpsView).getNextStartedActivity().getComponent().getClassName());
		gpsView.findViewById(R.id.btn_help_star).performClick();
		assertEquals(HelpStarActivity.class.getName(), shadowOf(gpsView).getNextStartedActivity().getComponent().getClassName());

		gpsView.findViewById(R.id.btn_expand_nav_buttons).performClick();
		// The expand button wraps the real intent in EXTRA_INTENT, as a chooser does. Seven
		// activities answer its MIME type.
		Intent view = shadowOf(gpsView).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("latify/layoutlite", view.getType());
		assertEquals(7, gpsView.getPackageManager().queryIntentActivities(view, 0).size());
	}

	@Test
	public void logoutForgetsTheAccountsAndStopsPolling() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored credentials and a last location let the test see logout clear both.
		new TwitterCredentialStore(prefs).write(new String[] { "access-0", "secret-0" });
		preferences.storeLastKnownLocation(new LocationResource(String.valueOf(System.currentTimeMillis()), 50.5, 4.5));
		GpsView gpsView = openMap(new Intent(), null);
		AlarmManager alarms = (AlarmManager) context.getSystemService(AlarmManager.class);
		// Opening the map schedules one polling alarm.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		shadowOf(gpsView).clickMenuItem(R.id.logout);
		assertTrue(gpsView.isFinishing());
		// Logout finishes the screen at once but cancels the alarm later, so the test waits for
		// the list to empty before checking the rest.
		waitFor(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertFalse(Utils.isOAuthTokenPresent(context));
		assertNull(preferences.retrieveLastKnownLocation());
		assertEquals("", new TwitterCredentialStore(prefs).read()[0]);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void whatsNewShowsOncePerVersionAndRateOnTheTenthStart() throws Exception {
		openMap(new Intent(), null);
		// On a first start, only the what's-new dialog appears, titled with the edition and
		// version.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Latify Lite 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Lite edition. "));

		// With the counter at 8, the next open is start 9 and shows nothing because this version's
		// notes were already seen. The open after that is the tenth and asks for a rating.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NR_OF_TIMES_STARTED", 8).commit();
		ShadowDialog.reset();
		openMap(new Intent(), null);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		GpsView tenth = openMap(new Intent(), null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Latify", shadowOf(rate).getTitle());
		// Accepting opens the store page for the app's package, and later starts show no dialog.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.torletec.latify.lite", shadowOf(tenth).getNextStartedActivity().getDataString());
		ShadowDialog.reset();
		openMap(new Intent(), null);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void acceptingTheRatingWithoutAStoreAppKeepsTheMapOpenAndStopsAsking() {
		openMap(new Intent(), null);
		// A counter of 9 makes the next open the tenth start.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NR_OF_TIMES_STARTED", 9).commit();
		// checkActivities(true) makes starting an activity that nothing handles throw, as on a
		// device without a store app. The screen must survive that, stay open and still record
		// that no more rating requests are wanted.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		GpsView gpsView = openMap(new Intent(), null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(gpsView.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RATING_REQUEST_DESIRED", true));
	}

	@Test
	public void withoutANetworkTheMapSaysSo() {
		// A null active network makes the screen report the missing connection in a dialog on
		// start.
		shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		openMap(new Intent(), null);
		assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * Each call consumes one recorded started activity, so a check never sees the intent of an
	 * earlier click.
	 */
	private static void assertOpens(GpsView gpsView, int item, Class<?> screen) {
		shadowOf(gpsView).clickMenuItem(item);
		assertEquals(screen.getName(), shadowOf(gpsView).getNextStartedActivity().getComponent().getClassName());
	}
}
