/*
 * Checks the offline record flow: locations queued in the local database, the sync button's
 * dialog, and the service that pushes records to Latitude and marks each with a status. Records
 * are seeded through inDb and the button is clicked on the opened map. The service the dialog
 * starts is then built from the same intent and runs until it stops itself. statuses() reads each
 * row's timestamp and status for the assertions.
 */
package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.LatifyLocationService;
import com.torletec.latify.core.location.service.LocationRecordSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineRecordsTest extends MainScreenTestBase {

	/**
	 * Rounded down to whole seconds and set one minute back, so timestamps built from it stay in
	 * the past and match exactly as strings.
	 */
	private final long second = System.currentTimeMillis() / 1000 * 1000 - 60000;

	@Test
	public void syncPushesEveryPendingRecordToLatitudeAndMarksIt() throws Exception {
		inDb(second, 50.1, 4.1);
		// A record only 300 ms after the first ends as SKIPPED, while one 5 s after it is UPDATED,
		// so only the first and third reach Latitude.
		inDb(second + 300, 50.2, 4.2);
		inDb(second + 5000, 50.3, 4.3);
		GpsView gpsView = openMap(new Intent(), null);
		gpsView.findViewById(R.id.btn_sync_latitude).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3 offline locations", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog only starts the service, so the test builds that service itself from the
		// recorded intent.
		Intent sync = shadowOf(gpsView).getNextStartedService();
		assertEquals(LocationRecordSyncService.class.getName(), sync.getComponent().getClassName());

		LocationRecordSyncService service = Robolectric.buildService(LocationRecordSyncService.class, sync).create().get();
		// The service works off the main thread and stops itself when done, which marks the end of
		// the sync.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("[" + second + "=UPDATED, " + (second + 300) + "=SKIPPED, " + (second + 5000) + "=UPDATED]", statuses().toString());
		List<String> pushed = new ArrayList<String>();
		// Latitude's history is read oldest first, up to 10 entries.
		for (LocationResource location : latitude.getLocationHistory(null, null, 10, LatifyLocationService.SORT_ASCENDING)) {
			pushed.add(location.getTimestampMs() + "@" + location.getLatitude());
		}
		assertEquals("[" + second + "@50.1, " + (second + 5000) + "@50.3]", pushed.toString());
	}

	@Test
	public void theSyncButtonOffersNoneOneOrManyRecordsAndDeleteDropsTheNewOnes() throws Exception {
		GpsView gpsView = openMap(new Intent(), null);
		gpsView.findViewById(R.id.btn_sync_latitude).performClick();
		assertEquals("No offline locations to sync", ShadowToast.getTextOfLatestToast());

		inDb(second, 50.1, 4.1);
		// Marking the record as an error still leaves it counted as one offline location.
		db.entryErrorProcessed(second);
		gpsView.findViewById(R.id.btn_sync_latitude).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 offline location", shadowOf(dialog).getTitle());
		assertEquals("Send them to Latitude now, or delete them?", shadowOf(dialog).getMessage());
		dialog.dismiss();

		inDb(second + 2000, 50.2, 4.2);
		// The newest record becomes the database's current location.
		assertEquals(String.valueOf(second + 2000), db.getCurrentLocation().getTimestampMs());
		gpsView.findViewById(R.id.btn_sync_latitude).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2 offline locations", shadowOf(dialog).getTitle());
		// Delete removes the new pending record but keeps the one already marked ERROR.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("[" + second + "=ERROR]", statuses().toString());
	}

	/**
	 * Column 4 holds the timestamp and column 3 the status, in cursor order. The cursor is closed
	 * before returning.
	 */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		Cursor c = db.getAllLocations();
		while (c.moveToNext()) {
			statuses.add(c.getString(4) + "=" + c.getString(3));
		}
		c.close();
		return statuses;
	}
}
