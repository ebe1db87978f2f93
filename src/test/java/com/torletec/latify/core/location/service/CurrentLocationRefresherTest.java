/*
 * Tests the refresher that republishes the newest known location. Creating the service schedules a
 * repeating alarm, and each firing reaches ReoccuringLocationUpdateReceiver. The receiver either
 * pushes to Latitude with a fresh timestamp or, when not syncing, writes to the database. refresh
 * clears broadcasts, runs a trigger and waits for the widget broadcast that ends the chain. All
 * seeded timestamps are offsets from start.
 */
package com.torletec.latify.core.location.service;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.location.TrackingTestBase;
import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationRefresherTest extends TrackingTestBase {
	private static final long HOUR = 3600000;
	/**
	 * Captured when the test instance is created, before setup runs, so a pushed timestamp at or
	 * after it proves the location was restamped.
	 */
	private final long start = System.currentTimeMillis();

	private static LocationResource at(long timestamp, double latitude) {
		return new LocationResource(String.valueOf(timestamp), latitude, 4.35);
	}

	private void refresh(Runnable trigger) throws Exception {
		// Cleared so waitFor cannot match the widget broadcast left by an earlier refresh.
		shadowOf(context).clearBroadcastIntents();
		trigger.run();
		idle();
		waitFor(() -> shadowOf(context).getBroadcastIntents().toString().contains("send.location.to.widget"));
	}

	private void refresh() throws Exception {
		// Sends the receiver the broadcast the alarm would send, without needing the service.
		refresh(() -> context.sendBroadcast(new Intent(context, ReoccuringLocationUpdateReceiver.class)));
	}

	@Test
	public void refresherAlarmPushesTheNewestLocationAndTellsUiAndWidgets() throws Exception {
		set(LatifyPreferences.PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL, 900000);
		set(LatifyPreferences.PREF_SHOW_POLLING_NOTIFICATION, true);
		// Latitude holds a 2 h old location and the database a 1 h old one, so the database's 50.2
		// is the newest and gets pushed.
		latitude.updatePastLocation(at(start - 2 * HOUR, 50.1));
		db.updateCurrentLocation(at(start - HOUR, 50.2));
		ServiceController<CurrentLocationRefresherService> refresher = Robolectric.buildService(CurrentLocationRefresherService.class).create();
		assertEquals(900000, alarms().peekNextScheduledAlarm().interval);

		refresh(() -> alarms().fireAlarm(alarms().peekNextScheduledAlarm()));
		LocationResource current = latitude.getCurrentLocation();
		assertEquals(50.2, current.getLatitude(), 1e-6);
		// The pushed copy carries the refresh time, not the row's hour-old timestamp.
		assertTrue(current.getTimestamp() >= start);
		assertTrue(shadowOf(context).getBroadcastIntents().toString().contains("send.location.to.ui"));
		assertTrue(notifications().getNotification(3) != null);

		refresher.destroy();
		// Destroying the service cancels its alarm.
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void onlineItPushesTheNewerOfLatitudeAndTheDbOfflineItStoresTheNewerOfDbAndLastKnown() throws Exception {
		// Now Latitude's entry (1 h old) is newer than the database's (2 h old), so 50.1 is pushed
		// again with a new timestamp.
		latitude.updatePastLocation(at(start - HOUR, 50.1));
		db.updateCurrentLocation(at(start - 2 * HOUR, 50.2));
		network(ConnectivityManager.TYPE_MOBILE);
		refresh();
		assertEquals(50.1, latitude.getCurrentLocation().getLatitude(), 1e-6);
		assertTrue(latitude.getCurrentLocation().getTimestamp() >= start);

		set(LatifyPreferences.PREF_REALTIME_SYNC_STRATEGY, "0");
		// With strategy "0" on mobile, the refresh stores the newest location, Latitude's 50.3
		// stamped now, as pending in the database.
		latitude.updatePastLocation(at(System.currentTimeMillis(), 50.3));
		refresh();
		assertEquals(50.3, db.getMostRecentLocationToBeSynced().getLatitude(), 1e-6);

		network(null);
		// With no network, a last known location stamped an hour ahead is newer than any row, so
		// it is the one written to the database.
		preferences.storeLastKnownLocation(at(System.currentTimeMillis() + HOUR, 50.4));
		refresh();
		assertEquals(50.4, db.getMostRecentLocationInDb().getLatitude(), 1e-4);
	}

	@Test
	public void nothingHappensWhenSignedOut() throws Exception {
		// Clearing the token signs the user out.
		preferences.clearOauth2Token();
		latitude.updatePastLocation(at(start - HOUR, 50.1));
		context.sendBroadcast(new Intent(context, ReoccuringLocationUpdateReceiver.class));
		idle();
		// No broadcast is expected, so waitFor cannot be used; the fixed sleep gives the app's
		// threads time to act if they were going to.
		Thread.sleep(300);
		// The unchanged timestamp shows nothing was pushed.
		assertEquals(start - HOUR, latitude.getCurrentLocation().getTimestamp());
		assertNull(db.getMostRecentLocationInDb());
	}
}
