/*
 * Robolectric tests for the flat and the day-grouped history lists. Points are seeded into the
 * Latitude service and into the local database through the base class, the screen is started, and
 * rows are read by building views straight from its adapters. Background loads run inline by
 * default; single tests swap the AsyncTask executor to hold loads back or to move them onto
 * another thread. Address lookups are faked either by reaching into the nested screen's private
 * "gc" Geocoder or by a shadow that blocks on a latch until the test releases it.
 */
package com.torletec.latify.core.history;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HistoryListTest extends HistoryTestBase {

	/**
	 * may1 is 10:00 on one day and may2 is 9:00 on the next, so they are 23 hours apart but fall
	 * on two calendar days, and may2 is the newer one.
	 */
	private final long may1 = Utils.createCalendar(2012, Calendar.MAY, 1, 10, 0).getTimeInMillis();
	private final long may2 = Utils.createCalendar(2012, Calendar.MAY, 2, 9, 0).getTimeInMillis();

	@Test
	public void historyListShowsLatitudeAndStoredEntriesNewestFirstAndRefreshes() throws Exception {
		// One point is only in Latitude and one only in the database; the list is expected to
		// merge both newest first, so the stored may2 point is row 0 and its locality text is
		// marked as offline.
		inLatitude(may1, 50.1, 4.1);
		LocationResource stored = inDb(may2, 50.2, 4.2);
		LocationHistoryExplorer list = start(LocationHistoryExplorer.class, null);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(stored.getDateFormatted(), text(list.getListAdapter(), 0, R.id.row_timestamp));
		assertEquals("offline - 50.2-4.2", text(list.getListAdapter(), 0, R.id.row_locality));
		assertEquals("50.1-4.1", text(list.getListAdapter(), 1, R.id.row_locality));

		// This point is added after the screen has loaded, so it only appears once the refresh
		// menu item reloads the list and idle() drains the posted result; being the newest, it
		// becomes row 0 of three.
		inLatitude(may2 + HOUR, 50.3, 4.3);
		shadowOf(list).clickMenuItem(R.id.refresh_history_list);
		idle();
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals("50.3-4.3", text(list.getListAdapter(), 0, R.id.row_locality));
	}

	@Test
	public void historyListRotatedWhileLoadingShowsTheLoadedEntries() throws Exception {
		inLatitude(may1, 50.1, 4.1);
		// Loads are queued instead of run, so the activity is recreated while its first load is
		// still pending.
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<LocationHistoryExplorer> screen = Robolectric.buildActivity(LocationHistoryExplorer.class).setup();
		screen.recreate();
		// Runs the held tasks in order until none are left; running one may queue another, so the
		// loop takes from the head each time instead of iterating over the list.
		while (!loads.isEmpty()) {
			loads.remove(0).run();
		}
		idle();
		assertEquals(1, screen.get().getListAdapter().getCount());
		assertEquals("50.1-4.1", text(screen.get().getListAdapter(), 0, R.id.row_locality));
	}

	@Test
	public void nestedListGroupsByDayAndOpensTheDaysMapAndTheLocationsMap() throws Exception {
		// Two Latitude points on the first day share one position, and a stored point lies on the
		// second day. Groups are days, newest first: group 0 counts 0 online and 1 offline, and
		// group 1 counts 2 online but is expected to show a single child row.
		inLatitude(may1, 50.1, 4.1);
		LocationResource latest = inLatitude(may1 + HOUR, 50.1, 4.1);
		inDb(may2, 50.2, 4.2);
		LocationNestedHistoryExplorer nested = start(LocationNestedHistoryExplorer.class, null);
		ExpandableListAdapter days = nested.getExpandableListAdapter();
		assertEquals(2, days.getGroupCount());
		View may2Row = days.getGroupView(0, false, null, null);
		assertEquals("0 ", ((TextView) may2Row.findViewById(R.id.row_group_locations_online)).getText().toString());
		assertEquals("1 ", ((TextView) may2Row.findViewById(R.id.row_group_locations_offline)).getText().toString());
		View may1Row = days.getGroupView(1, false, null, null);
		assertEquals("2 ", ((TextView) may1Row.findViewById(R.id.row_group_locations_online)).getText().toString());
		assertEquals(1, days.getChildrenCount(1));

		// The day row's map link is expected to open the day map with RANGE_FROM_CAL at midnight
		// of that day.
		may1Row.findViewById(R.id.row_mapLink).performClick();
		Intent dayMap = shadowOf(nested).getNextStartedActivity();
		assertEquals(HistoryBasedMapNoDragDrop.class.getName(), dayMap.getComponent().getClassName());
		assertEquals(Utils.createCalendar(2012, Calendar.MAY, 1, 0, 0).getTimeInMillis(),
				((Calendar) dayMap.getSerializableExtra("RANGE_FROM_CAL")).getTimeInMillis());

		// The child's map link intent is fed into a new SimpleMapActivity. The pin is item 0 of
		// the map's first overlay, and its title carries the later of the two same-place points.
		days.getChildView(1, 0, true, null, null).findViewById(R.id.row_detail_mapLink).performClick();
		SimpleMapActivity pinMap = start(SimpleMapActivity.class, shadowOf(nested).getNextStartedActivity());
		OverlayItem pin = ((ItemizedOverlay<?>) ((MapView) pinMap.findViewById(R.id.map)).getOverlays().get(0)).getItem(0);
		assertEquals("Location at " + latest.getDateFormatted(), pin.getTitle());
		// The expected value truncates 50.1 * 1E6 to an int, matching the E6 microdegree form of
		// the pin's latitude.
		assertEquals((int) (50.1 * 1E6), pin.getPoint().getLatitudeE6());
	}

	@Test
	public void nestedListMenuTurnsAddressesOn() throws Exception {
		inLatitude(may1, 50.1, 4.1);
		LocationNestedHistoryExplorer nested = start(LocationNestedHistoryExplorer.class, null);
		// Turns address lookup on; geocodesTo must come after start, since it patches the Geocoder
		// held by the live activity.
		shadowOf(nested).clickMenuItem(R.id.toggle_geocoding);
		idle();
		geocodesTo(nested, "Grote Markt 1");
		nested.getExpandableListView().expandGroup(0);

		// The address arrives asynchronously after the day is expanded, so the test polls before
		// asserting.
		waitFor(() -> text(nested, R.id.geocodeaddress).startsWith("Grote Markt 1"));
		assertTrue(text(nested, R.id.geocodeaddress).startsWith("Grote Markt 1"));
		View row = nested.getExpandableListAdapter().getChildView(0, 0, true, null, null);
		// With an address shown, the geocode zone is visible and the latitude-longitude zone is
		// gone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.geocodezone).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.latitudelongitudezone).getVisibility());
	}

	@Test
	public void nestedListGroupExpandedDuringARefreshGetsItsAddresses() throws Exception {
		inLatitude(may1, 50.1, 4.1);
		LocationNestedHistoryExplorer nested = start(LocationNestedHistoryExplorer.class, null);
		shadowOf(nested).clickMenuItem(R.id.toggle_geocoding);
		idle();
		geocodesTo(nested, "Grote Markt 1");
		// the refresh has built its rows and has not shown them yet when the day is expanded
		shadowOf(nested).clickMenuItem(R.id.refresh_history_list);
		nested.getExpandableListView().expandGroup(0);

		// Polls at most 100 times at 50 ms, about 5 s, and stops early once the address shows; the
		// assertion below then fails on a timeout.
		for (int i = 0; i < 100 && !text(nested, R.id.geocodeaddress).startsWith("Grote Markt 1"); i++) {
			Thread.sleep(50);
		}
		assertTrue(text(nested, R.id.geocodeaddress).startsWith("Grote Markt 1"));
	}

	/**
	 * Makes the screen's private Geocoder return the one given address for every lookup, whatever
	 * the coordinates.
	 */
	private static void geocodesTo(LocationNestedHistoryExplorer nested, String addressLine) throws Exception {
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, addressLine);
		Field geocoder = LocationNestedHistoryExplorer.class.getDeclaredField("gc");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(nested)).setFromLocation(Arrays.asList(address));
	}

	/**
	 * Builds a fresh row for the position with no recycled view, so it reflects the adapter's
	 * current data rather than what is on screen.
	 */
	private static String text(ListAdapter rows, int position, int id) {
		return ((TextView) rows.getView(position, null, null).findViewById(id)).getText().toString();
	}

	/**
	 * Reads a view from the first child row of the first day group.
	 */
	private static String text(LocationNestedHistoryExplorer nested, int id) {
		View row = nested.getExpandableListAdapter().getChildView(0, 0, true, null, null);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = StalledGeocoder.class)
	public void locationsMapOpensWhileItsAddressLookupWaitsOnTheNetwork() throws Exception {
		// The link is clicked first, while the executor still runs tasks inline; only the map
		// screen's lookup then runs on the single background thread, as on a device.
		inDb(may2, 50.2, 4.2);
		LocationNestedHistoryExplorer nested = start(LocationNestedHistoryExplorer.class, null);
		nested.getExpandableListAdapter().getChildView(0, 0, true, null, null).findViewById(R.id.row_detail_mapLink).performClick();
		// The screen's AsyncTask runs on a background thread, as on a device.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		// answered is static and shared by every test in the process, so it is reset before the
		// map is started.
		StalledGeocoder.answered = false;
		SimpleMapActivity pinMap = start(SimpleMapActivity.class, shadowOf(nested).getNextStartedActivity());
		// Start has returned while the lookup is still blocked, so opening the map does not wait
		// on the address.
		assertFalse(StalledGeocoder.answered);

		StalledGeocoder.network.countDown();
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) pinMap.findViewById(R.id.map)).getOverlays().get(0);
		// Releases the lookup, then waits until the background task puts the pin on the overlay;
		// its snippet holds the faked address built from the latitude.
		waitFor(() -> pins.size() == 1);
		assertTrue(pins.getItem(0).getSnippet().startsWith("Street 50.2"));
	}

	/** A geocoder whose network answers only when the test lets it (or after 2 s). */
	@Implements(Geocoder.class)
	public static class StalledGeocoder {
		/**
		 * Once counted down, the latch stays open, so later lookups in the same process answer at
		 * once.
		 */
		static final CountDownLatch network = new CountDownLatch(1);
		/**
		 * Volatile because it is written on the executor thread and read on the test thread.
		 */
		static volatile boolean answered;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
			// The timeout result is ignored, so the lookup answers either when released or after 2
			// s at most.
			network.await(2, TimeUnit.SECONDS);
			answered = true;
			Address address = new Address(Locale.UK);
			// The line is built from the latitude, so a point at 50.2 is named "Street 50.2".
			address.setAddressLine(0, "Street " + latitude);
			return Arrays.asList(address);
		}
	}
}
