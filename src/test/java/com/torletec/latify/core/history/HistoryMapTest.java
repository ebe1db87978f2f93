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
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.storage.FusionTablesOverview;
import com.torletec.latify.core.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryMapTest extends HistoryTestBase {

	private final long now = System.currentTimeMillis();

	@Test
	public void historyMapShowsTheDaysPointsSeeksDeletesAndExports() throws Exception {
		LocationResource first = inLatitude(now - 3 * HOUR, 50.1, 4.1);
		LocationResource stored = inDb(now - 2 * HOUR, 50.2, 4.2);
		LocationResource last = inLatitude(now - HOUR, 50.3, 4.3);
		inLatitude(now - 48 * HOUR, 51.0, 5.0);
		HistoryBasedMapNoDragDrop map = open(HistoryBasedMapNoDragDrop.class);
		TextView info = (TextView) map.findViewById(R.id.pin_info);
		assertEquals("3 markers on the map", ShadowToast.getTextOfLatestToast());
		assertTrue(info.getText().toString().endsWith(first.getDateFormatted()));

		((SeekBar) map.findViewById(R.id.seekbar)).setProgress(2);
		assertTrue(info.getText().toString().endsWith(last.getDateFormatted()));
		map.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(first.getTimestampMs(), latitude.getCurrentLocation().getTimestampMs());
		assertEquals(2, markers(map));
		assertTrue(info.getText().toString().endsWith(stored.getDateFormatted()));

		shadowOf(map).clickMenuItem(R.id.export_kml);
		shadowOf(map).clickMenuItem(R.id.share_gpx);
		String kml = exported(".kml");
		assertTrue(kml.contains("<name>Location at " + first.getDateFormatted()));
		assertTrue(kml.contains("<name>Location at " + stored.getDateFormatted()));
		assertFalse(kml.contains(last.getDateFormatted()));
		String gpx = exported(".gpx");
		assertTrue(gpx.contains("<trkpt lat=\"50.1\" lon=\"4.1\">") && gpx.contains("<trkpt lat=\"50.2\" lon=\"4.2\">"));
		assertFalse(gpx.contains("50.3"));
		Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".gpx"));
	}

	@Test
	public void aTapWithAPickedDateAddsThatPastLocationToLatitude() throws Exception {
		inLatitude(now - HOUR, 50.1, 4.1);
		HistoryBasedMapNoDragDrop map = open(HistoryBasedMapNoDragDrop.class);
		MapView mapView = (MapView) map.findViewById(R.id.map);
		GeoPoint tapped = mapView.getProjection().fromPixels(40, 60);
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		ViewGroup pickers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderContainer);
		((DatePicker) pickers.getChildAt(0)).updateDate(2012, Calendar.MAY, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderOkButton).performClick();

		waitFor(() -> markers(map) == 2);
		List<LocationResource> added = latitude.getLocationHistory(day(2012, Calendar.MAY, 1), day(2012, Calendar.MAY, 2));
		assertEquals(1, added.size());
		assertEquals(tapped.getLatitudeE6() / 1E6, added.get(0).getLatitude(), 0);
		assertEquals(tapped.getLongitudeE6() / 1E6, added.get(0).getLongitude(), 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location added to history on 01/05/2012"));
	}

	@Test
	public void menuTogglesMarkersAndSatelliteAndOpensTheFusionTables() throws Exception {
		open(HistoryBasedMapNoDragDrop.class);
		assertEquals("No locations in this range", ShadowToast.getTextOfLatestToast());

		inLatitude(now - 3 * HOUR, 50.1, 4.1);
		inLatitude(now - 2 * HOUR, 50.2, 4.2);
		inDb(now - HOUR, 50.3, 4.3);
		HistoryBasedMapNoDragDrop map = open(HistoryBasedMapNoDragDrop.class);
		shadowOf(map).clickMenuItem(R.id.toggle_markers);
		idle();
		assertEquals(1, markers(map));
		shadowOf(map).clickMenuItem(R.id.toggle_markers);
		idle();
		assertEquals(3, markers(map));
		shadowOf(map).clickMenuItem(R.id.toggle_satellite);
		assertTrue(((MapView) map.findViewById(R.id.map)).isSatellite());
		shadowOf(map).clickMenuItem(R.id.fusion_table_setup);
		assertEquals(FusionTablesOverview.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void olderHistoryMapShowsTheDaysPoints() throws Exception {
		LocationResource first = inDb(now - 2 * HOUR, 50.1, 4.1);
		inLatitude(now - HOUR, 50.2, 4.2);
		HistoryBasedMap map = open(HistoryBasedMap.class);
		assertEquals("Put 2 markers on map", ShadowToast.getTextOfLatestToast());
		assertEquals(2, markers(map));
		assertEquals("Selected point 1/2 at " + first.getDateFormatted(),
				((TextView) map.findViewById(R.id.pin_info)).getText().toString());
		shadowOf(map).clickMenuItem(R.id.toggle_satellite);
		assertTrue(((MapView) map.findViewById(R.id.map)).isSatellite());
	}

	/** Opens the screen for the last day, as the range screen's OK does. */
	private <T extends Activity> T open(Class<T> screen) {
		HistoryRangeWidgets range = start(HistoryRangeWidgets.class, null);
		range.findViewById(R.id.ok).performClick();
		return start(screen, shadowOf(range).getNextStartedActivity().setClass(context, screen));
	}

	private static int markers(Activity map) {
		return ((ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.map)).getOverlays().get(0)).size();
	}

	private static String exported(String extension) throws Exception {
		for (File file : Environment.getExternalStorageDirectory().listFiles()) {
			if (file.getName().startsWith("latify-") && file.getName().endsWith(extension)) {
				return new String(Files.readAllBytes(file.toPath()), "UTF-8");
			}
		}
		return "";
	}

	private static MotionEvent touch(int action) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 40, 60, 0);
	}

	private static Calendar day(int year, int month, int day) {
		return Utils.createCalendar(year, month, day, 0, 0);
	}
}
