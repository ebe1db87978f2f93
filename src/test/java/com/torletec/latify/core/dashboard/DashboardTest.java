/*
 * Exercises the Latitude history dashboard against the local Latitude data and a fresh DBAdapter.
 * Tests push past locations through GoogleLatitudeLocationService, download them with
 * DashboardRangeActivity, and follow the screens to EntireHistoryActivity's frequent places and
 * DetailHistoryActivity's per-day rows. Other tests call the fetch and the database filter
 * directly: getEntireLocationHistory pages 1000 points newest first, and filterHistoryRecords
 * keeps only the rows of places with enough visits. The @Before step resets services, sign-in and
 * database, since Latitude's data and the DBAdapter instance are static.
 */
package com.torletec.latify.core.dashboard;

import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.api.services.latitude.Latitude;
import com.torletec.latify.core.R;
import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.dashboard.HistoryFetcherListener;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	Context context;
	GoogleLatitudeLocationService latitude;
	DBAdapter db;

	@Before
	public void signedInWithNoHistory() throws Exception {
		context = TestSupport.startServices();
		TestSupport.signIn(context);
		latitude = Utils.createGoogleLatitudeLocationService(context);
		db = TestSupport.freshDatabase(context);
	}

	@Test
	public void downloadedHistoryListsFrequentPlacesAndTheirDays() throws Exception {
		// Four fixes at one point over yesterday and the day before; day() builds times relative
		// to today in local time.
		for (long at : new long[] { day(-2, 9, 0), day(-2, 9, 30), day(-1, 9, 0), day(-1, 18, 0) }) {
			latitude.updatePastLocation(new LocationResource(String.valueOf(at), 50.85, 4.35));
		}
		// A single visit at a different place.
		latitude.updatePastLocation(new LocationResource(String.valueOf(day(-1, 12, 0)), 48.85, 2.35));

		DashboardRangeActivity dashboard = Robolectric.buildActivity(DashboardRangeActivity.class).setup().get();
		final TextView status = (TextView) dashboard.findViewById(R.id.databasesection1text);
		// The dashboard must first report an empty database before the download is started.
		waitFor(() -> "Database is empty.".equals(status.getText().toString()));
		dashboard.findViewById(R.id.retrieveDatabase).performClick();
		// Confirms the download in the dialog the button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the place seen once is purged after the download
		waitFor(() -> "Complete range synced to DB.".equals(status.getText().toString())
				&& db.getNumberOfHistoryRecordsInDB(null, null) == 4);
		assertEquals("Complete range synced to DB.", status.getText().toString());
		assertEquals(4, db.getNumberOfHistoryRecordsInDB(null, null));

		dashboard.findViewById(R.id.show_range_button).performClick();
		EntireHistoryActivity places = Robolectric.buildActivity(EntireHistoryActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		ListAdapter placeList = listOf(places);
		assertEquals(1, placeList.getCount());
		// The four fixes at 50.85, 4.35 make one place with 4 visits.
		assertEquals(4, ((HistoryLocation) placeList.getItem(0)).getVisits());

		shadowOf(places.getListView()).performItemClick(0);
		DetailHistoryActivity days = Robolectric.buildActivity(DetailHistoryActivity.class,
				shadowOf(places).getNextStartedActivity()).setup().get();
		ListAdapter dayList = listOf(days);
		assertEquals("50.85, 4.35", ((TextView) days.findViewById(R.id.locationname)).getText().toString());
		// Days are listed newest first, each as a Date at local midnight.
		assertEquals(Arrays.asList(new Date(day(-1, 0, 0)), new Date(day(-2, 0, 0))),
				Arrays.asList(dayList.getItem(0), dayList.getItem(1)));
		TextView hours = (TextView) dayList.getView(0, null, days.getListView()).findViewById(R.id.row_times);
		// Yesterday's fixes at 09:00 and 18:00 give "06 PM - 09 AM", latest time first.
		assertEquals("06 PM - 09 AM", hours.getText().toString().trim());
	}

	@Test
	public void stopDuringAnUpdateAlsoStopsTheOlderHistoryFetch() throws Exception {
		// Latitude holds one older (day -3), two middle (day -2) and one newer (day -1) fix; the
		// database gets only the middle two, so the dashboard reports an incomplete range.
		for (long at : new long[] { day(-3, 9, 0), day(-2, 9, 0), day(-2, 10, 0), day(-1, 9, 0) }) {
			latitude.updatePastLocation(new LocationResource(String.valueOf(at), 50.85, 4.35));
		}
		// The lambda is a no-op progress listener taking (location, current, total).
		db.insertHistoryRecords(new ArrayList<LocationResource>(Arrays.asList(
				new LocationResource(String.valueOf(day(-2, 9, 0)), 50.85, 4.35),
				new LocationResource(String.valueOf(day(-2, 10, 0)), 50.85, 4.35))), (location, current, total) -> { });

		DashboardRangeActivity dashboard = Robolectric.buildActivity(DashboardRangeActivity.class).setup().get();
		final TextView status = (TextView) dashboard.findViewById(R.id.databasesection1text);
		waitFor(() -> status.getText().toString().startsWith("Incomplete range"));
		// the stand-in Latitude answers nothing while its store is held, so stop lands before any fetch
		Field store = Latitude.class.getDeclaredField("STORE");
		store.setAccessible(true);
		// Both clicks happen while the monitor is held, so stop is recorded before any worker can
		// read from Latitude.
		synchronized (store.get(null)) {
			dashboard.findViewById(R.id.updateDatabase).performClick();
			dashboard.findViewById(R.id.stopDatabase).performClick();
		}
		// Joins every thread whose class name starts with DashboardRangeActivity's name (its
		// nested thread classes), waiting up to 10 s each, so the checks run after the workers
		// end.
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			if (worker.getClass().getName().startsWith(DashboardRangeActivity.class.getName())) {
				worker.join(10000);
			}
		}
		TestSupport.idle();
		// neither the newer nor the older locations are fetched once stop is pressed
		assertEquals(2, db.getNumberOfHistoryRecordsInDB(null, null));
		assertTrue(status.getText().toString().startsWith("Incomplete range"));
	}

	@Test
	public void historyFetchPagesNewestFirstAndStopsAtTimestamp() throws Exception {
		// 2000 points with timestamps 1000000 to 1001999.
		for (int i = 0; i < 2000; i++) {
			latitude.updatePastLocation(new LocationResource(String.valueOf(1000000 + i), 50, 4));
		}
		Fetch all = new Fetch();
		// With nulls for the bounds and the stop timestamp, the whole history is fetched.
		latitude.getEntireLocationHistory(null, null, null, all);
		// a last page of exactly 1000 still ends the fetch, and no point comes twice
		assertEquals(Arrays.asList(1000, 1000), all.blocks);
		assertEquals(2000, all.done);
		// Newest first: the first point is 1001999.
		assertEquals("1001999", all.timestamps.get(0));
		// 2000 distinct timestamps prove no point was delivered twice.
		assertEquals(2000, new HashSet<String>(all.timestamps).size());

		Fetch newer = new Fetch();
		// Stopping at "1000500" keeps only newer points, 1000501 to 1001999: 1499 points in pages
		// of 1000 and 499, the last being 1000501, so the stop timestamp itself is excluded.
		latitude.getEntireLocationHistory(null, null, "1000500", newer);
		assertEquals(Arrays.asList(1000, 499), newer.blocks);
		assertEquals(1499, newer.done);
		assertEquals("1000501", newer.timestamps.get(1498));
	}

	@Test
	public void placesNeedMoreThanThreeVisitsAndMergeWithin500m() throws Exception {
		List<LocationResource> records = new ArrayList<LocationResource>();
		visits(records, 4, 50.85);
		visits(records, 4, 50.8527); // 300 m north: the same place
		visits(records, 4, 50.8428); // 800 m south: a place of its own
		visits(records, 3, 50.9);
		visits(records, 1, 51.0);
		db.insertHistoryRecords(records, (location, current, total) -> { });
		// 16 rows go in; with 2 the 3-visit group stays and the single visit goes, leaving 4 + 4 +
		// 4 + 3 = 15.
		db.filterHistoryRecords(2);
		assertEquals(15, db.getNumberOfHistoryRecordsInDB(null, null));

		// The place list shows only the merged group of 8 and the separate group of 4; the 3-visit
		// group is left out.
		ListAdapter placeList = listOf(Robolectric.buildActivity(EntireHistoryActivity.class).setup().get());
		assertEquals(2, placeList.getCount());
		assertEquals(8, ((HistoryLocation) placeList.getItem(0)).getVisits());
		assertEquals(4, ((HistoryLocation) placeList.getItem(1)).getVisits());
	}

	@Test
	public void theVisitFilterDropsEveryRowOfARarePlace() throws Exception {
		List<LocationResource> records = new ArrayList<LocationResource>();
		visits(records, 3, 50.85);
		visits(records, 2, 50.9);
		db.insertHistoryRecords(records, (location, current, total) -> { });
		// With 3, the three rows at 50.85 stay and both rows at 50.9 go.
		db.filterHistoryRecords(3);
		assertEquals(3, db.getNumberOfHistoryRecordsInDB(null, null));
	}

	private void visits(List<LocationResource> records, int count, double lat) {
		for (int i = 0; i < count; i++) {
			// The minute offset is the list size so far, so the timestamps are unique and rise one
			// minute per record from day -3 at midnight.
			records.add(new LocationResource(String.valueOf(day(-3, 0, records.size())), lat, 4.35));
		}
	}

	/**
	 * Moves today by days, then sets hour and minute and zeroes seconds and milliseconds, all in
	 * the default time zone.
	 */
	private static long day(int days, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static ListAdapter listOf(final android.app.ListActivity screen) throws Exception {
		// The list screens may set their adapter only after loading in the background.
		waitFor(() -> screen.getListAdapter() != null);
		return screen.getListAdapter();
	}

	/**
	 * Records each page's size and every timestamp in arrival order; done stays -1 until
	 * fetchDone, so an unfinished fetch fails the assertions.
	 */
	static class Fetch implements HistoryFetcherListener {
		List<Integer> blocks = new ArrayList<Integer>();
		List<String> timestamps = new ArrayList<String>();
		int done = -1;

		public void locationsFound(int entireHistorySize, int historyBlockSize, long lastLocationTimestamp,
				long firstLocationTimestamp, List<LocationResource> historyBlock) {
			blocks.add(historyBlockSize);
			for (LocationResource location : historyBlock) {
				timestamps.add(location.getTimestampMs());
			}
		}

		public void fetchDone(int entireHistorySize) {
			done = entireHistorySize;
		}

		public void warningOccured(int retries, int retriesAllowed, Exception e) {
		}

		public void errorOccured(int retries, int retriesAllowed, Exception e) {
		}

		public void fetchStart() {
		}

		public void stopCalled() {
		}
	}
}
