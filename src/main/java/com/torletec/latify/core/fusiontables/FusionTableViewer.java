/*
 * Shows a location table's points on a map, with the table id read from the launching URI's query
 * string or from intent extras. A background task loads the first batch behind a cancelable
 * progress dialog, adds each point to the first map overlay, then moves to the last entry of the
 * sorted list. Tapping the clock toggles live refresh, which runs a repeating timer task that
 * fetches with the most recent timestamp seen and posts the new points to the main thread. The
 * task, the timer and the lifecycle methods share mostRecentTimestamp, allLocationResources and
 * liveRefresh. onPause replaces the cancelled timer so that onResume can schedule on a fresh one.
 */
package com.torletec.latify.core.fusiontables;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a fusion table data on a map. The user can choose to click on the
 * clock icon to periodically refresh the results.
 */
public class FusionTableViewer extends AbstractLocationHistoryViewer {

	/**
	 * Dialog id that onPreExecute passes to showDialog, which makes onCreateDialog build the
	 * loading progress dialog.
	 */
	private static final int LOADING_FUSION_TABLE = 1;
	/**
	 * Compared against the lowercased query string, so it must stay lowercase.
	 */
	private static final String QUERYSTRING_PARAM = "docid=";
	private static final String DEFAULT_FUSION_TABLE_NAME = "trip";
	private ImageView clockImage;
	private TextView fusionTableIntroText;
	/**
	 * Stays null when no id is found; then nothing is loaded and the clock gets no click listener.
	 */
	private String fusionTableId;
	private String fusionTableName;
	/**
	 * Milliseconds: the timer period, shown divided by 1000 as seconds; reread from preferences in
	 * each onResume.
	 */
	private int viewerRefreshInterval;
	private TimerTask scanTask;
	private String updateIntervalText;
	private FetchInitialFusionTableBatch fetchInitialFusionTableBatch;
	final Handler handler = new Handler();

	// Timer to refresh the map
	private Timer timer = new Timer();

	/**
	 * Timestamp string of the newest record seen so far, passed to the service on each fetch; null
	 * before the first load, and parsed as a long only for logging.
	 */
	private String mostRecentTimestamp = null;
	private LocationResource mostRecentLocationResource = null;
	/**
	 * Written on the timer thread and read later by the runnable it posts to the main thread.
	 */
	boolean newRecordsFound = false;

	/**
	 * Flipped by the clock, cleared by stopScan and set again by fetchNewLocationsFromFusionTable.
	 */
	private boolean liveRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		fusionTableIntroText = (TextView) findViewById(R.id.fusion_table_viewer_text);

		clockImage = (ImageView) findViewById(R.id.clock);
		clockImage.setImageResource(R.drawable.clock);
		viewerRefreshInterval = getLatifyPreferences()
				.getFusionTableViewerRefreshValue();

		// With a data URI the display name is never set, so the texts fall back to the default
		// name.
		if (getIntent() != null && getIntent().getData() != null) {
			Uri data = getIntent().getData();
			Utils.logDebugMsg(this, "Found intent : " + data);
			String queryString = data.getEncodedQuery();

			Utils.logDebugMsg(this, "Found queryString : " + queryString);

			// The id is the value after the parameter up to the next &, so "x=1&docid=abc&y=2"
			// gives "abc". The parameter name is matched ignoring case.
			if (queryString != null
					&& queryString.toLowerCase().contains(QUERYSTRING_PARAM)) {
				
				fusionTableId = queryString.substring(
						queryString.toLowerCase().indexOf(QUERYSTRING_PARAM) + QUERYSTRING_PARAM.length()).split("&")[0];
				Utils.logDebugMsg(this, "Found tableID = " + fusionTableId);
			} else {
				Utils.logDebugMsg(this,
						"Invalid querystring detected : " + queryString);
			}
		} else {
			// Without a data URI both the id and the name come from the intent extras.
			fusionTableId = (String) getIntent().getExtras().get(
					"INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_ID");
			fusionTableName = (String) getIntent().getExtras().get(
					"INTENT_EXTRA_FUSIONTABLEVIEWER_FUSIONTABLE_NAME");
		}

		if (fusionTableId != null) {
			clockImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Each tap flips the mode: on starts the repeating fetch, off cancels the
					// scheduled task.
					liveRefresh = !liveRefresh;
					if (liveRefresh) {
						clockImage.setImageResource(R.drawable.clock_glow);
						fetchNewLocationsFromFusionTable();
					} else {
						clockImage.setImageResource(R.drawable.clock);
						stopScan();
					}

					initializeUpdateIntervalText(fusionTableName,
							liveRefresh, viewerRefreshInterval);
				}
			});

			initializeUpdateIntervalText(fusionTableName, liveRefresh,
					viewerRefreshInterval);
			fetchInitialFusionTableBatch = new FetchInitialFusionTableBatch();
			fetchInitialFusionTableBatch.execute();
		} else {
			fusionTableIntroText
					.setText("Unable to load the location data. No valid table selected");
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		// Built only for LOADING_FUSION_TABLE; any other id gives null.
		case LOADING_FUSION_TABLE: {
			ProgressDialog mProgressDialog = new ProgressDialog(
					FusionTableViewer.this);
			dialog = mProgressDialog;
			String msg = getApplicationContext().getString(
					R.string.fusion_tables_viewer_loading);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							Utils.logDebugMsg(this,
									"Cancelling asynctask and finishing activity");
							// Cancelling makes doInBackground skip filling the map once its fetch
							// returns; the activity then closes.
							fetchInitialFusionTableBatch.cancel(true);
							finish();
						}
					});
			mProgressDialog.show();
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * The parameters shadow the fields of the same name. An interval of 30000 gives "refreshed
	 * every 30 seconds"; integer division turns 1500 into 1.
	 */
	private void initializeUpdateIntervalText(String tableName,
			boolean liveRefresh,
			int viewerRefreshInterval) {
		
		if (tableName == null){
			tableName = DEFAULT_FUSION_TABLE_NAME;
		}

		if (liveRefresh) {
			updateIntervalText = "Location data for " + tableName
					+ " will be refreshed every "
					+ viewerRefreshInterval / 1000 + " seconds";
		} else {
			updateIntervalText = "Location data for " + tableName
					+ ". Click on the clock icon to refresh the map.";
		}

		fusionTableIntroText.setText(updateIntervalText);
	}

	@Override
	public int getContentViewId() {
		return R.layout.fusion_table_viewer;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.logDebugMsg(this, " +++++ onPause - Cancelling timer");
		// A cancelled Timer can't schedule again, so a new one is made for onResume to use.
		timer.cancel();
		timer = new Timer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer made for the next resume is not needed any more.
		timer.cancel();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.logDebugMsg(this, " +++++ onStart");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.logDebugMsg(this, " +++++ onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utils.logDebugMsg(this, " +++++ onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reconnect the timer
		if (liveRefresh) {
			Utils.logDebugMsg(this, " +++++ onResume- Resuming timer");
			clockImage.setImageResource(R.drawable.clock_glow);
			fetchNewLocationsFromFusionTable();
		} else {
			Utils
					.logDebugMsg(this,
							" +++++ onResume- Not resuming timer as liveRefresh = false");
			clockImage.setImageResource(R.drawable.clock);
		}
		viewerRefreshInterval = getLatifyPreferences()
				.getFusionTableViewerRefreshValue();
	}

	/**
	 * Once the initial batch is retrieved, this method will retrieve the latest
	 * points from the fusion table every N milliseconds.
	 */
	public void fetchNewLocationsFromFusionTable() {

		// Cancels any earlier task so that only one repeating fetch runs; a new TimerTask is
		// needed each time because a cancelled one can't be scheduled again.
		stopScan();

		// Live refresh set to false initially when stopScan() was called above.
		// Set back to true.
		liveRefresh = true;

		scanTask = new TimerTask() {
			public void run() {
				// While playback runs, the tick does nothing, but the timer keeps firing.
				if (!isPlaybackInProgress()) {
					try {

						if (mostRecentTimestamp != null) {
							Utils.logDebugMsg(this, "Retrieving fusion table data " +
									"with timestamp "
											+ Utils
											.getDateFormatted(Long
													.parseLong(mostRecentTimestamp)));
						} else {
							Utils.logDebugMsg(this, "Retrieving fusion table data " +
									"with timestamp "
											+ mostRecentTimestamp);
						}
						// Latest first
						final List<LocationResource> locationResources = getFusionTableService()
								.getFusionTableData(fusionTableId,
										mostRecentTimestamp);

						// The service returns the newest record first, so element 0 is read before
						// sorting to advance the timestamp.
						if (locationResources.size() > 0) {
							newRecordsFound = true;
							// This is the first record
							mostRecentTimestamp = locationResources.get(0)
									.getTimestampMs();
							mostRecentLocationResource = locationResources
									.get(0);

							Utils.logDebugMsg(this, "Most recent timestamp = "
									+ Utils.getDateFormatted(Long
											.parseLong(mostRecentTimestamp)));
						} else {
							// An empty batch leaves the timestamp unchanged, so the next tick asks
							// with the same value.
							newRecordsFound = false;
							Utils
									.logDebugMsg(this,
											"No more records founds, timestamp remaining at "
													+ mostRecentTimestamp);
						}
						
						// Sorted before it is handed to the main thread, so the points are
						// appended in sorted order.
						sortAllLocationResources(locationResources);
						// The list, the seek bar and the overlay are changed on the main thread,
						// before the navigation posted below.
						handler.post(new Runnable() {
							public void run() {
								allLocationResources.addAll(locationResources);

								// Assign the initial max count
								seekBar.setMax(allLocationResources.size() - 1);

								int index = 0;
								final int listSize = locationResources.size();

								Utils.logDebugMsg(this,"Start putting locationResources on map");

								for (final LocationResource locationResource : locationResources) {
									Utils.logDebugMsg(this,"Found " + index + 
											"/" + listSize + " : " + locationResource);

									((SitesOverlay) getMap().getOverlays()
											.get(0)).addLocation(locationResource, true);
								}

								Utils.logDebugMsg(this,"End putting locationResources on map");
							}
						});
						
					} catch (Exception e) {
						// On any failure no navigation happens on this tick; the next tick tries
						// again with the same timestamp.
						e.printStackTrace();
						newRecordsFound = false;
					}

					// This will be executed in the main thread
					handler.post(new Runnable() {
						public void run() {
							// The resource stays set after the first non-empty batch, so the
							// newRecordsFound flag decides whether this tick moves the map.
							if (mostRecentLocationResource != null
									&& newRecordsFound) {

								navigateToLocationResource(allLocationResources
										.size() - 1);
								getMap().invalidate();
							} else {
								Utils.logDebugMsg(this,
										"No new records found, not refreshing getMap()....");
							}
						}
					});
				} else {
					Utils.logDebugMsg(this,
							"Not refreshing the map as playback is in progress");
				}
			}
		};

		Utils.logDebugMsg(this,
				"Scheduling timer as timer was not cancelled.");
		// First run after 300 ms, then every viewerRefreshInterval ms on the timer's own thread.
		timer.schedule(scanTask, 300, viewerRefreshInterval);
	}

	public void stopScan() {
		liveRefresh = false;

		// Only the task is cancelled; the timer stays usable for the next schedule.
		if (scanTask != null) {
			Log.d("TIMER", "timer canceled");
			scanTask.cancel();
		}
	}

	/**
	 * Fetches the initial batch of locations from the fusion table and puts
	 * them on the map.
	 */
	private class FetchInitialFusionTableBatch extends
			AsyncTask<Uri, Void, Void> {

		/**
		 * Kept so that onPostExecute can show its message on the main thread.
		 */
		private Exception exception;
		private boolean errorOccured = false;
		/**
		 * Stays null if the table is empty or the task was cancelled; then onPostExecute does not
		 * navigate.
		 */
		private LocationResource mostRecentLocation;

		@Override
		protected Void doInBackground(Uri... scans) {

			try {
				errorOccured = false;
				Utils.logDebugMsg(this, "Fetching initial batch");

				// Latest first
				allLocationResources = getFusionTableService()
						.getFusionTableData(fusionTableId, mostRecentTimestamp);

				if (isCancelled()) {
					Utils
							.logDebugMsg(this,
									"Not continueing anymore .... someone cancelled the task.");
				} else {

					// Element 0 is the newest because the service returns the latest first; it is
					// read before the sort.
					if (allLocationResources.size() > 0) {
						// This is the first record
						mostRecentLocation = allLocationResources.get(0);
						mostRecentTimestamp = mostRecentLocation
								.getTimestampMs();
					}
					
					sortAllLocationResources(allLocationResources);

					// Assign the initial max count
					seekBar
							.setMax(allLocationResources.size() - 1);

					int index = 0;
					int listSize = allLocationResources.size();
					
					for (final LocationResource locationResource : allLocationResources) {
						index++;
						// Logs only every 20th point, so 45 points log at 20 and 40.
						if (index % 20 == 0) {
							Utils.logDebugMsg(this, "Found " + index + "/"
								+ listSize + " - " + locationResource);
						}
						((SitesOverlay) getMap().getOverlays()
								.get(0)).addLocation(locationResource, true);
					}
				}

			} catch (Exception ex) {
				Utils.addErrorMsg(this, "Error retrieving fusiontable data from "
						+ fusionTableId, ex);
				exception = ex;
				errorOccured = true;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			
			// Runs on the main thread before doInBackground; the play controls stay disabled until
			// onPostExecute succeeds.
			if (fusionTableName == null){
				fusionTableName = DEFAULT_FUSION_TABLE_NAME;
			}
			updateIntervalText = "Fetching location data for " + fusionTableName
					+ " ...";
			fusionTableIntroText.setText(updateIntervalText);

			disablePlayControls();
			showDialog(LOADING_FUSION_TABLE);
		}

		@Override
		protected void onPostExecute(Void result) {

			dismissDialog(LOADING_FUSION_TABLE);
			Utils
					.logDebugMsg(this,
							"onPostExecute - finished retrieving location data. ");

			// On error the play controls stay disabled and live refresh is not started.
			if (errorOccured) {
				fusionTableIntroText
						.setText("An error occured retrieving the location data : "
								+ exception.getMessage());
			} else {

				enablePlayControls();

				if (mostRecentLocation != null) {
					navigateToLocationResource(allLocationResources.size() - 1);
				}

				getMap().invalidate();
				initializeUpdateIntervalText(fusionTableName, liveRefresh,
						viewerRefreshInterval);

				// If the clock was tapped while loading, the repeating fetch restarts here; it
				// stops the earlier task first, so only one runs.
				if (liveRefresh) {
					Utils.logDebugMsg(this,
							"Live refreshing enabled. Fetching new locations.");
					fetchNewLocationsFromFusionTable();
				} else {
					Utils
							.logDebugMsg(this,
									"Live refreshing disabled. Not fetching new locations.");
				}
			}
		}
	}
}
