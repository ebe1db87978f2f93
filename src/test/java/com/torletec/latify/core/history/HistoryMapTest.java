/*
 * Robolectric tests for the two history map screens: HistoryBasedMapNoDragDrop, and
 * HistoryBasedMap with draggable pins. Each test opens a map for the last day the way the range
 * screen's OK button does. It then drives the seek bar, taps, drags, dialogs and menu items, and
 * checks the markers on the map's first overlay, the pin info text, toasts, exported files and
 * what Latitude holds afterwards. Per test, address lookups are replaced by shadows that either
 * name each place by its latitude or always fail.
 */
package com.torletec.latify.core.history;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.torletec.latify.core.R;
import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.storage.FusionTablesOverview;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryMapTest extends HistoryTestBase {

	/**
	 * Captured once per test; points are placed a few hours before it so they fall in the last-day
	 * range the OK button picks.
	 */
	private final long now = System.currentTimeMillis();

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void historyMapShowsTheDaysPointsSeeksDeletesAndExports() throws Exception {
		LocationResource first = inLatitude(now - 3 * HOUR, 50.1, 4.1);
		LocationResource middle = inLatitude(now - 2 * HOUR, 50.2, 4.2);
		LocationResource stored = inDb(now - HOUR, 50.3, 4.3);
		// Two days old, so it lies outside the range; only the other three become markers.
		inLatitude(now - 48 * HOUR, 51.0, 5.0);
		HistoryBasedMapNoDragDrop map = open(HistoryBasedMapNoDragDrop.class);
		TextView info = (TextView) map.findViewById(R.id.pin_info);
		assertEquals("3 markers on the map", ShadowToast.getTextOfLatestToast());
		// The map opens with index 0, the oldest point, selected.
		assertTrue(info.getText().toString().endsWith(first.getDateFormatted()));

		SeekBar seekBar = (SeekBar) map.findViewById(R.id.seekbar);
		// Setting the progress to its current value fires no change, so each poll moves 1 then 2
		// to force a new selection and lookup until the address text arrives.
		waitFor(() -> {
			seekBar.setProgress(1);
			seekBar.setProgress(2);
			return info.getText().toString().startsWith("Street 50.3");
		});
		seekBar.setProgress(1);
		assertTrue(info.getText().toString().startsWith("Street 50.2"));
		assertTrue(info.getText().toString().endsWith(middle.getDateFormatted()));
		// Deletes the selected middle point after the dialog's positive button. Latitude's newest
		// point is then the first one, since the third is only in the database.
		map.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(first.getTimestampMs(), latitude.getCurrentLocation().getTimestampMs());
		assertEquals(2, markers(map));
		// Moves to 0 then 1 so the change fires. Index 1 now holds the stored point, since the
		// middle one is gone.
		seekBar.setProgress(0);
		seekBar.setProgress(1);
		assertTrue(info.getText().toString().startsWith("Street 50.3"));
		assertTrue(info.getText().toString().endsWith(stored.getDateFormatted()));

		shadowOf(map).clickMenuItem(R.id.export_kml);
		// Exports a KML file and shares a GPX file; both are read back from external storage by
		// exported(). The deleted middle point appears in neither.
		shadowOf(map).clickMenuItem(R.id.share_gpx);
		String kml = exported(".kml");
		assertTrue(kml.contains("<name>Location at " + first.getDateFormatted()));
		assertTrue(kml.contains("<name>Location at " + stored.getDateFormatted()));
		assertFalse(kml.contains(middle.getDateFormatted()));
		String gpx = exported(".gpx");
		assertTrue(gpx.contains("<trkpt lat=\"50.1\" lon=\"4.1\">") && gpx.contains("<trkpt lat=\"50.3\" lon=\"4.3\">"));
		assertFalse(gpx.contains("50.2"));
		// The share intent is wrapped inside the started intent's EXTRA_INTENT, as a chooser does.
		Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".gpx"));

		// a drag on the seek bar while the replay waits to start stops it at once and goes to the chosen point
		List<Runnable> queued = new ArrayList<Runnable>();
		// Held tasks never run, so the replay started by play stays waiting.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		map.findViewById(R.id.play).performClick();
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// TestSupport.returnsAtOnce is expected to confirm that onStartTrackingTouch returns
		// without waiting on the pending replay.
		assertTrue(TestSupport.returnsAtOnce(map, "playbackInProgress", () -> listener.onStartTrackingTouch(seekBar)));
		seekBar.setProgress(0);
		listener.onStopTrackingTouch(seekBar);
		// Progress 0 centers the map on the first point: 50.1 degrees is 50100000 microdegrees.
		assertEquals(50100000, ((MapView) map.findViewById(R.id.map)).getMapCenter().getLatitudeE6());
		assertEquals(2, queued.size());
	}

	@Test
	public void aTapWithAPickedDateAddsThatPastLocationToLatitude() throws Exception {
		inLatitude(now - HOUR, 50.1, 4.1);
		HistoryBasedMapNoDragDrop map = open(HistoryBasedMapNoDragDrop.class);
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// The tap point's coordinates are taken from the projection before the touch, at the same
		// (40, 60) that touch() uses.
		GeoPoint tapped = mapView.getProjection().fromPixels(40, 60);
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// A down and up with no move opens the date dialog; its first picker takes the day the
		// point is stored on.
		ViewGroup pickers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderContainer);
		((DatePicker) pickers.getChildAt(0)).updateDate(2012, Calendar.MAY, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderOkButton).performClick();

		// The tapped point is expected as a second marker and as the only Latitude point on the
		// picked day, with coordinates equal to the E6 values divided by 1E6.
		waitFor(() -> markers(map) == 2);
		List<LocationResource> added = latitude.getLocationHistory(day(2012, Calendar.MAY, 1), day(2012, Calendar.MAY, 2));
		assertEquals(1, added.size());
		assertEquals(tapped.getLatitudeE6() / 1E6, added.get(0).getLatitude(), 0);
		assertEquals(tapped.getLongitudeE6() / 1E6, added.get(0).getLongitude(), 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location added to history on 01/05/2012"));
	}

	@Test
	@Config(shadows = OfflineGeocoder.class)
	public void menuTogglesMarkersAndSatelliteAndOpensTheFusionTables() throws Exception {
		open(HistoryBasedMapNoDragDrop.class);
		// A map opened on an empty history only reports the empty range by toast.
		assertEquals("No locations in this range", ShadowToast.getTextOfLatestToast());

		inLatitude(now - 3 * HOUR, 50.1, 4.1);
		inLatitude(now - 2 * HOUR, 50.2, 4.2);
		inDb(now - HOUR, 50.3, 4.3);
		HistoryBasedMapNoDragDrop map = open(HistoryBasedMapNoDragDrop.class);
		shadowOf(map).clickMenuItem(R.id.toggle_markers);
		idle();
		// With markers toggled off, one pin is expected on the overlay; after seeking to index 2
		// it uses the green drawable.
		assertEquals(1, markers(map));
		SeekBar seekBar = (SeekBar) map.findViewById(R.id.seekbar);
		seek(seekBar, 2);
		assertEquals(2, seekBar.getProgress());
		assertEquals(R.drawable.pin_green, shadowOf(pin(map, 0).getMarker(0)).getCreatedFromResId());
		shadowOf(map).clickMenuItem(R.id.toggle_markers);
		idle();
		assertEquals(3, markers(map));
		// with no addresses found, a selected point is still deleted from the map
		seek(seekBar, 1);
		map.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, markers(map));
		shadowOf(map).clickMenuItem(R.id.toggle_satellite);
		assertTrue(((MapView) map.findViewById(R.id.map)).isSatellite());
		shadowOf(map).clickMenuItem(R.id.fusion_table_setup);
		assertEquals(FusionTablesOverview.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void olderHistoryMapShowsTheDaysPoints() throws Exception {
		LocationResource first = inLatitude(now - 2 * HOUR, 50.1, 4.1);
		inDb(now - HOUR, 50.2, 4.2);
		HistoryBasedMap map = open(HistoryBasedMap.class);
		assertEquals("Put 2 markers on map", ShadowToast.getTextOfLatestToast());
		assertEquals(2, markers(map));
		assertEquals("Selected point 1/2 at " + first.getDateFormatted(),
				((TextView) map.findViewById(R.id.pin_info)).getText().toString());
		shadowOf(map).clickMenuItem(R.id.toggle_satellite);
		assertTrue(((MapView) map.findViewById(R.id.map)).isSatellite());

		// The second point is dragged elsewhere, then the first deleted: the selection moves onto the dropped pin.
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// Draws once onto an offscreen 480x800 bitmap before the projection is used for pixel
		// positions; dragToTrash does the same.
		mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		Point pin = mapView.getProjection().toPixels(new GeoPoint(50200000, 4200000), null);
		// The press is 1 pixel above the pin's point, so after a move of +100, +100 the point
		// lands 1 pixel below the release, at y + 101.
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pin.x, pin.y - 1));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, pin.x + 100, pin.y + 100));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pin.x + 100, pin.y + 100));
		GeoPoint dropped = mapView.getProjection().fromPixels(pin.x + 100, pin.y + 101);
		map.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, markers(map));
		// After the delete the map centers on the dropped pin, compared within 1 microdegree.
		assertEquals(dropped.getLatitudeE6(), mapView.getMapCenter().getLatitudeE6(), 1);
	}

	@Test
	public void olderHistoryMapKeepsStoredPinsGreyAndOffLatitudeAndDeletesAfterARotation() throws Exception {
		LocationResource first = inLatitude(now - 2 * HOUR, 50.1, 4.1);
		inDb(now - HOUR, 50.2, 4.2);
		HistoryRangeWidgets range = start(HistoryRangeWidgets.class, null);
		range.findViewById(R.id.ok).performClick();
		// Kept as a controller so the screen can be recreated later; the range screen's intent is
		// retargeted to the drag-and-drop map.
		ActivityController<HistoryBasedMap> screen = Robolectric.buildActivity(HistoryBasedMap.class,
				shadowOf(range).getNextStartedActivity().setClass(context, HistoryBasedMap.class)).setup();
		// The stored point, index 1, is drawn with the grey pin.
		assertEquals(R.drawable.pin_grey, shadowOf(pin(screen.get(), 1).getMarker(0)).getCreatedFromResId());

		// The stored point is dragged to the trash and kept: Latitude still holds only the first point.
		dragToTrash(screen.get(), new GeoPoint(50200000, 4200000));
		// The negative button keeps the dragged point.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList(first), latitude.getLocationHistory(null, null));
		assertEquals(R.drawable.pin_grey, shadowOf(pin(screen.get(), 1).getMarker(0)).getCreatedFromResId());

		// With sync off, a tap adds a point kept in the database only: its pin stays grey.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LatifyPreferences.PREF_REALTIME_SYNC_STRATEGY, "0").commit();
		MapView mapView = (MapView) screen.get().findViewById(R.id.map);
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// The tap adds a marker at once, with no date dialog; three markers are expected.
		assertEquals(3, markers(screen.get()));

		// After a rotation the first point is dragged to the trash and deleted.
		screen.recreate();
		dragToTrash(screen.get(), new GeoPoint(50100000, 4100000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete after recreation is expected to reach Latitude asynchronously, so the test
		// waits for it to be empty.
		waitFor(() -> latitude.getLocationHistory(null, null).isEmpty());
		assertTrue(latitude.getLocationHistory(null, null).isEmpty());
		assertEquals(2, markers(screen.get()));
		// The stored point is now first of two and selected; the tapped point, held in the
		// database only, stays grey.
		assertEquals("Selected point 1/2 at " + Utils.getDateFormatted(now - HOUR),
				((TextView) screen.get().findViewById(R.id.pin_info)).getText().toString());
		assertEquals(R.drawable.pin_grey, shadowOf(pin(screen.get(), 1).getMarker(0)).getCreatedFromResId());
	}

	/** The device's geocoder, naming each place by its latitude. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "Street " + latitude);
			return Arrays.asList(address);
		}
	}

	/** The device's geocoder with no network: every lookup fails. */
	@Implements(Geocoder.class)
	public static class OfflineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			throw new IOException("Service not available");
		}
	}

	/** Drags the seek bar's thumb to the index and lets go. */
	private static void seek(SeekBar seekBar, int index) {
		// Calls the listener's start and stop around setProgress, as a real drag does, so code
		// tied to tracking touch also runs.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(index);
		listener.onStopTrackingTouch(seekBar);
	}

	/** Opens the screen for the last day, as the range screen's OK does. */
	private <T extends Activity> T open(Class<T> screen) {
		HistoryRangeWidgets range = start(HistoryRangeWidgets.class, null);
		range.findViewById(R.id.ok).performClick();
		// OK always targets HistoryBasedMapNoDragDrop, so its intent is retargeted with setClass
		// to open the requested screen with the same range extras.
		return start(screen, shadowOf(range).getNextStartedActivity().setClass(context, screen));
	}

	private static int markers(Activity map) {
		// The pins are expected on overlay 0 of the map.
		return ((ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.map)).getOverlays().get(0)).size();
	}

	private static OverlayItem pin(Activity map, int index) {
		return ((ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.map)).getOverlays().get(0)).getItem(index);
	}

	/** Drags the pin at the point to the trash can in the top-left corner and lets go. */
	private static void dragToTrash(Activity map, GeoPoint point) {
		MapView mapView = (MapView) map.findViewById(R.id.map);
		mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		Point pin = mapView.getProjection().toPixels(point, null);
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pin.x, pin.y - 1));
		// Releases at (35, 40), inside the trash area in the top-left corner.
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 35, 40));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 35, 40));
	}

	private static String exported(String extension) throws Exception {
		// Returns the first file whose name starts with "latify-" and ends with the extension;
		// with none, it returns "" and the contains checks fail.
		for (File file : Environment.getExternalStorageDirectory().listFiles()) {
			if (file.getName().startsWith("latify-") && file.getName().endsWith(extension)) {
				return new String(Files.readAllBytes(file.toPath()), "UTF-8");
			}
		}
		return "";
	}

	private static MotionEvent touch(int action) {
		// Defaults to (40, 60), the point the tap tests convert to a location.
		return touch(action, 40, 60);
	}

	private static MotionEvent touch(int action, int x, int y) {
		// Down time and event time are both now, with meta state 0.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	private static Calendar day(int year, int month, int day) {
		// Midnight of the given day, used as an end of a history range.
		return Utils.createCalendar(year, month, day, 0, 0);
	}
}
