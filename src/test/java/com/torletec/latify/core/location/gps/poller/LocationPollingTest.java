/*
 * Drives the GPS polling chain end to end. LocationPollingUtils schedules a repeating alarm;
 * firing it starts LocationPollerService; fixes then reach LocationReceiver, which filters them
 * and either pushes them to the Latitude service or leaves them pending in the database. Tests
 * steer that path through preferences and the faked network from TrackingTestBase. They then check
 * the pushed latitude, the pending database row, broadcasts, notifications and network-provider
 * listeners. Every fix shares one longitude, so only its latitude tells one fix from another.
 */
package com.torletec.latify.core.location.gps.poller;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.location.TrackingTestBase;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationPollingTest extends TrackingTestBase {
	/**
	 * Milliseconds in one minute, used both for interval preferences and for back-dating the last
	 * known location.
	 */
	private static final long MINUTE = 60000;

	private ShadowLocationManager locations() {
		return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The time is set to now so the fix counts as current; accuracy is in metres.
	 */
	private static Location fix(String provider, double latitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(4.35);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The alarm fires; LocationPoller starts the poll, which the service runs. */
	private void poll() {
		// The list is cleared first so the lookup below can only find the intent started by this
		// alarm.
		shadowOf(context).clearStartedServices();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		// get() throws when the alarm started no poller service, which fails the test at this
		// point.
		Intent start = shadowOf(context).getAllStartedServices().stream()
				.filter(i -> i.getComponent().getClassName().equals(LocationPollerService.class.getName())).findFirst().get();
		// Robolectric only records the start intent, so the service is built by hand and given the
		// command with startId 1.
		Robolectric.buildService(LocationPollerService.class, start).create().startCommand(0, 1);
	}

	private void receive(Location location) {
		// The fix goes straight to the receiver in the extra the poller uses, skipping the alarm
		// and the service.
		context.sendBroadcast(new Intent(context, LocationReceiver.class).putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", location));
		idle();
	}

	private void lastKnownMinutesAgo(double latitude, long minutes) {
		// The timestamp is the decimal text of now minus the given minutes; for example, 10
		// minutes gives now − 600000 ms.
		preferences.storeLastKnownLocation(new LocationResource(String.valueOf(System.currentTimeMillis() - minutes * MINUTE), latitude, 4.35));
	}

	private Double pushedLatitude() throws Exception {
		// Returns null while the account has no current location, which in the fresh account means
		// nothing was pushed yet.
		LocationResource current = latitude.getCurrentLocation();
		return current == null ? null : current.getLatitude();
	}

	@Test
	public void alarmPollsTheGpsAndTheFixReachesLatitudeTheNotificationAndTheWidgets() throws Exception {
		set(LatifyPreferences.PREF_SHOW_POLLING_NOTIFICATION, true);
		set(LatifyPreferences.PREF_LOC_CHANGES_SDCARD, true);
		LocationPollingUtils.initializeGpsListener(context, preferences);
		// 30000 is the driving profile's 30 s interval chosen during setup.
		assertEquals(30000, alarms().peekNextScheduledAlarm().interval);

		poll();
		locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.85, 5));
		// The fix is handled on the app's own threads, so the test waits for the widget broadcast,
		// which it takes as the last step of the chain.
		waitFor(() -> shadowOf(context).getBroadcastIntents().toString().contains("send.location.to.widget"));

		assertEquals(50.85, pushedLatitude(), 1e-6);
		assertTrue(shadowOf(context).getBroadcastIntents().toString().contains("send.location.to.ui"));
		assertTrue(notifications().getNotification(3).extras.getString(Notification.EXTRA_TITLE).startsWith("Polling every 30 seconds (gps)"));
		assertEquals(50.85, preferences.retrieveLastKnownLocation().getLatitude(), 1e-4);
		// The log file is expected only because PREF_LOC_CHANGES_SDCARD was set above.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LocationLog.txt").exists());
	}

	@Test
	public void trackingOffCancelsTheAlarm() {
		LocationPollingUtils.initializeGpsListener(context, preferences);
		// An interval of 0 means tracking is off, so the second initialize must cancel the alarm
		// the first one set.
		preferences.setGpsInterval(0);
		LocationPollingUtils.initializeGpsListener(context, preferences);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void nearFixesAreDroppedForTwoHoursAndInaccurateFixesAlways() throws Exception {
		set(LatifyPreferences.PREF_MINIMUM_DISTANCE, 100);
		set(LatifyPreferences.PREF_PREFERRED_ACCURACY, 50);
		// A last known location 10 minutes old is within two hours, so the distance filter applies
		// to the next fix.
		lastKnownMinutesAgo(50.85, 10);
		receive(fix(LocationManager.GPS_PROVIDER, 50.8505, 5)); // about 55 m away
		assertNull(pushedLatitude());
		// An accuracy of 80 m is worse than the preferred 50 m, so this fix is dropped even though
		// it is far enough away.
		receive(fix(LocationManager.GPS_PROVIDER, 50.86, 80)); // far but inaccurate
		assertNull(pushedLatitude());

		// At 130 minutes the last known location is past two hours old, so the near fix is now
		// pushed.
		lastKnownMinutesAgo(50.85, 130);
		receive(fix(LocationManager.GPS_PROVIDER, 50.8505, 5));
		assertEquals(50.8505, pushedLatitude(), 1e-6);
		// An accuracy of 20 m is within the preferred 50 m, so this fix is pushed.
		receive(fix(LocationManager.GPS_PROVIDER, 50.86, 20));
		assertEquals(50.86, pushedLatitude(), 1e-6);
	}

	@Test
	public void syncStrategyAndNetworkChooseLatitudeOrTheDatabase() throws Exception {
		// Each row holds the sync strategy, the network type (null for none) and whether the fix
		// should reach Latitude rather than wait in the database. "0" never pushes; "1" pushes
		// only on Wi-Fi; "2" pushes on mobile but queues when there is no network.
		Object[][] cases = { { "0", ConnectivityManager.TYPE_WIFI, false }, { "1", ConnectivityManager.TYPE_MOBILE, false },
				{ "1", ConnectivityManager.TYPE_WIFI, true }, { "2", null, false }, { "2", ConnectivityManager.TYPE_MOBILE, true } };
		double lat = 50;
		for (Object[] c : cases) {
			set(LatifyPreferences.PREF_REALTIME_SYNC_STRATEGY, c[0]);
			network((Integer) c[1]);
			// Each case uses a new latitude (51, 52, …), so a pushed location or pending row left
			// by an earlier case cannot satisfy this case's assertions.
			lat += 1;
			receive(fix(LocationManager.GPS_PROVIDER, lat, 5));
			LocationResource pending = db.getMostRecentLocationToBeSynced();
			// The message names the strategy and network type of the failing case.
			assertEquals(c[0] + "/" + c[1], c[2], pushedLatitude() != null && pushedLatitude() == lat);
			// Exactly one of the two checks holds in each case: the fix is either pushed or left
			// pending.
			assertEquals(c[0] + "/" + c[1], !(Boolean) c[2], pending != null && pending.getLatitude() == lat);
		}
	}

	@Test
	public void failedPollsFallBackToWifiAfterTheThresholdElseShowTheTimeoutNotice() throws Exception {
		set(LatifyPreferences.PREF_GPS_INTERVAL, 10 * MINUTE);
		set(LatifyPreferences.PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, 3);
		set(LatifyPreferences.PREF_GPS_TIMEOUT_NOTIFICATION, true);
		set(LatifyPreferences.PREF_GPS_TIMEOUT_VALUE, 30000);
		LocationPollingUtils.initializeGpsListener(context, preferences);

		// Polls every 10 minutes, falls back after 3 failures, and times out after 30 s.
		lastKnownMinutesAgo(50.85, 15); // below (3 - 1) polls: nothing yet
		pollUntilTimeout();
		assertTrue(locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertNull(notifications().getNotification(4));

		// At 25 minutes the last fix is 2.5 intervals old, past the threshold, so the timeout
		// requests a network-provider fix, and that fix is pushed.
		lastKnownMinutesAgo(50.85, 25);
		pollUntilTimeout();
		locations().simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50.9, 40));
		idle();
		assertEquals(50.9, pushedLatitude(), 1e-6);

		set(LatifyPreferences.PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, 0);
		// A threshold of 0 turns fallback off, so the timeout now posts notification 4 instead of
		// asking for a network fix.
		pollUntilTimeout();
		assertTrue(notifications().getNotification(4).extras.getString(Notification.EXTRA_TEXT).endsWith("ago since last known location."));
	}

	@Test
	public void repeatedFallbacksKeepOneWifiRequestThatItsFixEndsEvenWithTrackingOff() throws Exception {
		set(LatifyPreferences.PREF_GPS_INTERVAL, 10 * MINUTE);
		set(LatifyPreferences.PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, 3);
		set(LatifyPreferences.PREF_GPS_TIMEOUT_VALUE, 30000);
		LocationPollingUtils.initializeGpsListener(context, preferences);
		lastKnownMinutesAgo(50.85, 25);
		pollUntilTimeout();
		// as on a device, the next failed poll reaches a receiver instance of its own
		new LocationReceiver().onReceive(context, new Intent().putExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR", "Timeout"));
		// Two timeouts past the threshold still leave exactly one network-provider listener
		// registered.
		assertEquals(1, locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

		preferences.setGpsInterval(0); // tracking off
		locations().simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50.9, 40));
		idle();
		// The network fix removes its listener even with tracking off, and is not pushed.
		assertTrue(locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertNull(pushedLatitude());
	}

	/**
	 * Advances the main looper by the 30000 ms set as PREF_GPS_TIMEOUT_VALUE, so the poll started
	 * just before times out.
	 */
	private void pollUntilTimeout() {
		poll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
	}
}
