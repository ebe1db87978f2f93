/*
 * Pushes locally stored location records that still need syncing to the latitude location service
 * and the fusion table, showing a progress notification while it works. onCreate opens the
 * database and loads the pending records. If there are any, a background thread shows the
 * notification, syncs each record in order, then cancels the notification and stops the service;
 * otherwise the service stops at once. The volatile isSyncing flag, cleared in onDestroy, lets the
 * loop stop between records.
 */
package com.torletec.latify.core.location.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.LatifyLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Location Record Sync Service running a seperate thread and supporting sync notifications.
 */
public class LocationRecordSyncService extends Service {

	private DBAdapter db;
	private LatifyLocationService googleLatitudeLocationService;
	private FusionTableService fusionTableService;

	private NotificationManager notificationManager;
	private Notification notification;

	/**
	 * Total and processed counts for the running sync; syncRecords fills them and publishProgress
	 * turns them into the progress percentage and the "n/m" status text.
	 */
	private int nrOfRecords = 0;
	private int nrOfRecordsProcessed = 0;
	private static final int NOTIFICATION_SYNC = 2;

	private List<LocationResource> locationsToBeSynced;

	/**
	 * Volatile because onDestroy clears it on the main thread while the sync thread reads it
	 * before each record.
	 */
	private volatile boolean isSyncing = false;


	public boolean isSyncing() {
		return isSyncing;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Set before the thread starts so the first record passes the isSyncing check in
			// syncRecords.
			isSyncing = true;
			Utils.logDebugMsg(this, "LocationRecordSyncService Service started");

			db = DBAdapter.getInstance(this);
			db.open();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			LatifyPreferences latifyPreferences = new LatifyPreferences(prefs);

			// fetch all DB records to be synced
			googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);
			fusionTableService = new FusionTableService(this, latifyPreferences);
			locationsToBeSynced = db.getLocationsToBeSynced();
			// Local count used only to decide whether to start the sync; syncRecords sets the
			// field of the same name itself.
			int nrOfRecords = locationsToBeSynced.size();

			if (nrOfRecords != 0) {
				Utils.logDebugMsg(this, "Need to sync " + nrOfRecords
						+ " records. Initializing the notifications and starting the sync");
				// The network calls run off the main thread; notification setup, the record loop
				// and the final cancel plus stopSelf run in this order on the new thread.
				new Thread() {
					@Override
					public void run() {
						initializeNotification();

						syncRecords();

						cancelNotification();
					}
				}.start();

			} else {
				Utils.logDebugMsg(this, "Nothing to sync ... doing anything");
				stopSelf();
			}
		} catch (Exception ex) {
			Utils.addErrorMsg(this, "Error occured during initializeNotification", ex);
		}
	}

	/**
	 * Initializing the notifications
	 */
	private void initializeNotification() {
		try {
			Utils.logDebugMsg(this, "initializeNotification");
			notificationManager = (NotificationManager) getApplicationContext().getSystemService(
					NOTIFICATION_SERVICE);

			String tickerText = getString(R.string.sync_location_notification_title_text);
			String statusText = getString(R.string.sync_location_notification_status_text);
			notification = new Notification(R.drawable.latitude_sync, tickerText, System.currentTimeMillis());

			// notification is cleared when the user clicks it
			Intent intent = new Intent(this, LocationRecordSyncService.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
					R.layout.notification_recordsync);
			notification.contentIntent = pendingIntent;
			notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.app_icon_sync);
			notification.contentView.setTextViewText(R.id.status_text, statusText);
			// The bar starts at 0 of a maximum of 100, matching the percentage publishProgress
			// computes later.
			notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
			notificationManager.notify(NOTIFICATION_SYNC, notification);
		} catch (Exception ex) {
			Utils.addErrorMsg(this, "Error occured during initializeNotification", ex);
		}
	}

	/**
	 * Cancel the notification.
	 */
	private void cancelNotification() {
		try {
			Utils.logDebugMsg(this, "cancelNotification");
			notificationManager = (NotificationManager) getApplicationContext().getSystemService(
					NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_SYNC);
		} catch (Exception ex) {
			Utils.addErrorMsg(this, "Error occured during cancelNotification", ex);
		}
		// Ends the service once the sync thread has finished, which leads to onDestroy.
		stopSelf();
	}

	/**
	 * Sync all records one by one.
	 * 
	 * A record less than a second after the previously processed one is skipped.
	 */
	private void syncRecords() {
		nrOfRecords = locationsToBeSynced.size();
		nrOfRecordsProcessed = 0;
		long previousTime = 0;

		for (LocationResource locationResource : locationsToBeSynced) {

			// After isSyncing is cleared, the remaining records are only logged; they are neither
			// sent nor marked in the database.
			if (isSyncing) {
				nrOfRecordsProcessed++;

				Utils.logDebugMsg(this, "About to process locationResource " + locationResource + " record : "
						+ nrOfRecordsProcessed + "/" + nrOfRecords);
				// The stored timestamp string is parsed as epoch milliseconds.
				Date date = new Date(Long.parseLong(locationResource.getTimestampMs()));
				Date modDate = resetMilliseconds(date);

				// Both times are truncated to whole seconds, so records within the same second are
				// skipped. Example: previous 12.300 s becomes 12.000 s; a record at 12.800 s also
				// becomes 12.000 s, difference 0, skipped; one at 13.100 s becomes 13.000 s,
				// difference 1000, synced. The first record passes whenever its truncated
				// timestamp is at least 1000 ms, because previousTime starts at 0.
				if (modDate.getTime() - previousTime >= 1000) {
					try {
						googleLatitudeLocationService.updatePastLocation(locationResource);
						db.entryProcessed(locationResource.getTimestamp());
					} catch (Exception e) {
						Utils.addErrorMsg(this, "updatePastLocation failed - putting it in DB", e);
						// A failed upload marks the record as errored instead of processed; the
						// fusion table insert below is still attempted either way.
						db.entryErrorProcessed(locationResource.getTimestamp());
					}
					try {
						fusionTableService.insertLocationIntoGeoTable(locationResource);
					} catch (HttpResponseException e) {
						try {
							// For HTTP errors the response body is read into the log message;
							// reading it can itself fail with an IOException, logged separately.
							Utils.addErrorMsg(this,
									"Error updating location in fusion table : " + e.getResponse().parseAsString(), e);
						} catch (IOException ex) {
							Utils.addErrorMsg(this, "Error while reading error response", ex);
						}
					} catch (Exception e) {
						Utils.addErrorMsg(this, "Error updating location in fusion table", e);
					}
				} else {
					Utils.logDebugMsg(this, "Skipping locationResource " + locationResource);
					db.entrySkippedProcessed(locationResource.getTimestamp());
				}
				// Updated for skipped records too, so each comparison is against the immediately
				// preceding record.
				previousTime = modDate.getTime();
				Utils.logDebugMsg(this, "Record processed : " + nrOfRecordsProcessed + "/" + nrOfRecords);

				// Progress is published after every record, whether synced or skipped.
				publishProgress();
			} else {
				Utils.logDebugMsg(this, "No syncing allowed");
			}
		}
	}

	/**
	 * Reset the milliseconds of a date.
	 * 
	 * @param date
	 * @return the date with its milliseconds set to 0
	 */
	private Date resetMilliseconds(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Publish the progress of the location sync in the notification that is shown to the user.
	 */
	private void publishProgress() {
		// Float percentage truncated to an int: 3 of 8 records gives 37.5, shown as 37.
		// nrOfRecords is non-zero here because the sync thread only starts for a non-empty list.
		Float result = (((float) nrOfRecordsProcessed / nrOfRecords) * 100);

		notification.contentView.setProgressBar(R.id.status_progress, 100, result.intValue(), false);

		Utils.logDebugMsg(this, "Notifying : " + nrOfRecordsProcessed + "/" + nrOfRecords);
		String statusPrefixDuringSyncing = getString(R.string.sync_location_notification_status_syncing_prefix);

		notification.contentView.setTextViewText(R.id.status_text, statusPrefixDuringSyncing + " "
				+ nrOfRecordsProcessed + "/" + nrOfRecords);

		notificationManager.notify(NOTIFICATION_SYNC, notification);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag makes the sync thread pass over its remaining records; the record
		// being processed still completes.
		isSyncing = false;
		cancelNotification();
		Utils.logDebugMsg(this, "Service stopped");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Utils.logDebugMsg(this, "Intent = " + intent);
		return null;
	}

}
