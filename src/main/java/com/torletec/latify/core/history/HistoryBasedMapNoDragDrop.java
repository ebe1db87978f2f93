/*
 * Shows a saved location history for a time range as pins on a map and lets the user step through
 * it, replay it, delete points, add points and export the set. onCreate reads the range from the
 * intent and starts RefreshHistoryMap. That task merges Latitude history with unsynced database
 * rows, sorts them by timestamp into allLocationResources and publishes pins into the shared items
 * list that backs the single SitesOverlay. A separate thread geocodes each point into the parallel
 * allLocationResourcesAsString list. The seek bar, navigateToLocationResource and the
 * ReplayRouteOnMap task all move the shared selectedLocationResourceIndex, and highlightMarker
 * keeps the seek bar and pin colours in step with it.
 */
package com.torletec.latify.core.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.dateslider.DateSlider;
import com.torletec.latify.core.dateslider.DateTimeSlider;
import com.torletec.latify.core.dateslider.labeler.TimeLabeler;
import com.torletec.latify.core.history.gpx.LocationPointsExporter;
import com.torletec.latify.core.history.gpx.LocationPointsGpxExporter;
import com.torletec.latify.core.history.gpx.LocationPointsKmlExporter;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.FusionTablesOverview;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryBasedMapNoDragDrop extends MapActivity {
	/**
	 * Dialog id passed to showDialog and dismissDialog around the history load; onCreateDialog
	 * builds the progress dialog for it.
	 */
	private static final int IMPORTING_HISTORY = 1;
	private MapView map;
	private Drawable synced_pin;
	private SharedPreferences prefs;
	private MapController mc;

	private DBAdapter db;

	private SeekBar seekBar;

	/**
	 * Backing list of SitesOverlay, whose createItem and size read it. In show-all mode
	 * RefreshHistoryMap adds one item per sorted entry, so item i is entry i; highlightMarker and
	 * the delete path index items by that position.
	 */
	private ArrayList<LocationResourceOverlayItem> items = new ArrayList<LocationResourceOverlayItem>();

	private GoogleLatitudeLocationService googleLatitudeLocationService;

	/**
	 * Null until the first fetch completes, then sorted oldest first; the seek bar position and
	 * selectedLocationResourceIndex are indexes into this list.
	 */
	private List<LocationResource> allLocationResources;

	/**
	 * Filled by the geocoding thread in the same order as allLocationResources, so it can be
	 * shorter than that list; every reader catches the failed get and falls back to the date
	 * alone.
	 */
	private List<String> allLocationResourcesAsString;

	/**
	 * Start and end of the requested range, taken from intent extras; getUnsyncedLocationResources
	 * keeps database rows whose timestamp falls inclusively between the two.
	 */
	private Calendar fromCal;

	private Calendar toCal;

	/**
	 * Set by SitesOverlay.onTap and read by mDateTimeSetListener once the user picks a time for
	 * the tapped point.
	 */
	private LocationResource onTappedLocationResource;

	private TextView pinInfoText;

	private ReplayRouteOnMap replayRouteOnMap;

	private LatifyPreferences latifyPreferences;

	/**
	 * Pause between replay steps; playRoute overwrites it from the preferences each time a replay
	 * starts.
	 */
	private int replaySpeed = 300;// in ms

	private ImageView stop, play;

	/**
	 * Null until something is first selected, which the delete button checks. The seek bar,
	 * navigateToLocationResource and the replay task all write it, the last from its background
	 * thread.
	 */
	private Integer selectedLocationResourceIndex = null;

	// Both flags pass between the UI thread and the replay task.
	private volatile boolean playbackRequestedToStop = false;

	private volatile boolean playbackInProgress = false;

	/**
	 * Dragging only updates the label and the selection; the map moves once the finger lifts, in
	 * onStopTrackingTouch.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// Remembers whether a replay was running when the drag began, so it can resume from the
		// new position after release.
		boolean playbackInProgressDuringStartTrackingTouch = false;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Utils.logDebugMsg(this, "onProgressChanged index : " + progress + ", max : " + seekBar.getMax()
					+ " ,pin size = " + items.size() + " (" + fromUser + ")");
			// Also fires for setProgress calls made by highlightMarker, so the selection follows
			// replay and navigation as well as drags.
			selectedLocationResourceIndex = progress;
			try {
				LocationResource locationResource = allLocationResources.get(progress);
				try {
					pinInfoText.setText(allLocationResourcesAsString.get(progress) + " at "
							+ locationResource.getDateFormatted());
				} catch (Exception ex) {
					pinInfoText.setText(locationResource.getDateFormatted());
				}
			} catch (Exception ex) {
				Utils.addErrorMsg(this, "Error during onProgressChanged", ex);
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Must be read before stopPlayRoute, which clears it and stops any running replay.
			playbackInProgressDuringStartTrackingTouch = playbackInProgress;
			Utils.logDebugMsg(this, "onStartTrackingTouch");
			stopPlayRoute();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Utils.logDebugMsg(this, "onStopTrackingTouch");
			// navigateToLocationResource ignores calls while playbackInProgress is true, so this
			// relies on stopPlayRoute in onStartTrackingTouch having cleared that flag.
			navigateToLocationResource(seekBar.getProgress());
			if (playbackInProgressDuringStartTrackingTouch) {
				playRoute();
			}
		}
	};
	/**
	 * True draws every history pin; false keeps one pin, which is cleared and re-added on each
	 * navigation or replay step.
	 */
	private boolean showAllMarkers = true;

	/**
	 * Kept separately from the merged list so onProgressUpdate can tell which points came from
	 * Latitude and colour them red.
	 */
	private List<LocationResource> syncedLocationResourcesFromLatitude = new ArrayList<LocationResource>();

	/**
	 * Rows from the local database not yet synced; they are drawn with grey pins.
	 */
	private List<LocationResource> unsyncedLocationResourcesFromLocalStorage = new ArrayList<LocationResource>();

	/**
	 * Set by SitesOverlay.onTouchEvent when two fingers move, so the tap ending a pinch gesture
	 * does not open the add-point dialog.
	 */
	boolean isPinch = false;

	/**
	 * Removes the selected entry from Latitude and the local database in the background, then, on
	 * the UI thread and only if both succeeded, from the in-memory lists and the overlay.
	 */
	private class RemoveMarkerFromMap extends AsyncTask<Uri, String, Boolean> {

		@Override
		protected Boolean doInBackground(Uri... params) {
			try {
				// The index is read when the task runs, after the confirmation dialog, so it is
				// the selection at that moment.
				LocationResource removedLocationResource = allLocationResources
						.get(selectedLocationResourceIndex.intValue());
				googleLatitudeLocationService.removeLocationHistoryEntry(removedLocationResource
						.getTimestampMs());
				// The local row is removed only after the Latitude call returns without throwing;
				// a failure in either step leaves the in-memory lists untouched.
				db.removeLocationHistoryEntry(removedLocationResource.getTimestampMs());
				return true;
			} catch (Exception ex) {
				Utils.addErrorMsg(this, "Error removing history entry", ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean removed) {
			if (removed) {
				try {
					allLocationResources.remove(selectedLocationResourceIndex.intValue());
					// The address list can be shorter while its lookup runs or after it failed.
					if (selectedLocationResourceIndex < allLocationResourcesAsString.size()) {
						allLocationResourcesAsString.remove(selectedLocationResourceIndex.intValue());
					}
					// Overlay 0 is the SitesOverlay that onCreate and toggleMarkers add to an
					// otherwise empty overlay list.
					SitesOverlay sitesOverlay = (SitesOverlay)map.getOverlays().get(0);
					LocationResourceOverlayItem overlay = sitesOverlay
							.getOverlay(selectedLocationResourceIndex);
					sitesOverlay.removeOverlay(overlay);
					pinInfoText.setText("");
					Utils.logDebugMsg(this, "Deleting item with index : "
							+ String.valueOf(selectedLocationResourceIndex));
					Utils.logDebugMsg(this, "After delete size = " + allLocationResources.size());
				} catch (Exception ex) {
					Utils.addErrorMsg(this, "Error removing history entry", ex);
				}
			}
			// Runs even when removal failed. Example: with 5 entries, deleting index 2 leaves 4
			// and reselects index 2, the former entry 3; deleting index 4 makes 4 < 4 false, so
			// index 3 is selected.
			navigateToPointAfterDelete();
			map.invalidate();
		}
	}

	/**
	 * Steps through the sorted history from the selected entry to the end, moving the map and pin
	 * highlight on the UI thread and pausing replaySpeed ms between steps.
	 */
	private class ReplayRouteOnMap extends AsyncTask<Uri, String, Void> {

		/**
		 * One-based count of entries visited; entry k of the list has replayIndex k + 1.
		 */
		int replayIndex = 0;

		@Override
		protected Void doInBackground(Uri... params) {

			if (allLocationResources != null) {
				replayIndex = 0;
				for (final LocationResource locationResource : allLocationResources) {
					replayIndex++;
					// Skips entries before the selection and starts at the selected one: with
					// selectedLocationResourceIndex 3, entries 0 to 2 give replayIndex 1 to 3 and
					// are skipped, and entry 3 (replayIndex 4) plays first.
					if (replayIndex > selectedLocationResourceIndex) {
						// The stop flag and the cancel are checked once per entry, so a stop request
						// takes effect at the next step, even when a newer replay reset the flag.
						if (!playbackRequestedToStop && !isCancelled()) {
							// Writing the shared selection here means a stop followed by play, or
							// a delete, continues from the last shown point.
							selectedLocationResourceIndex = replayIndex - 1;
							Utils.logDebugMsg(this, "selectedLocationResourceIndex = "
									+ String.valueOf(selectedLocationResourceIndex));
							// A final copy for the Runnable, because replayIndex keeps changing on
							// this thread after the post.
							final int index = replayIndex - 1;
							// GeoPoint takes microdegrees, so a latitude of 52.5 becomes 52500000;
							// the cast drops any fraction beyond that.
							final GeoPoint p = new GeoPoint((int)(locationResource.getLatitude() * 1E6),
									(int)(locationResource.getLongitude() * 1E6));
							Utils.logDebugMsg(
									this,
									"found " + String.valueOf(selectedLocationResourceIndex) + " / "
											+ allLocationResources.size() + " - "
											+ locationResource.getLatitude() + " - "
											+ locationResource.getLongitude());
							// The pins, the seek bar and the map change on the UI thread, which
							// draws them.
							runOnUiThread(new Runnable() {
								public void run() {
									if (!showAllMarkers) {
										SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
										sitesOverlay.clear();
										sitesOverlay.addLocation(locationResource, true);
									}
									highlightMarker(index);
									try {
										mc.animateTo(p);
									} catch (Exception ex) {
										Utils.addErrorMsg(this, "Error during animateTo in history map", ex);
									}
								}
							});
							// When geocoding has not reached this entry, the label falls back to
							// "Location 4/10 at ..." built from the position and list size.
							try {
								String desc = allLocationResourcesAsString.get(replayIndex - 1)
										+ " at " + locationResource.getDateFormatted();
								publishProgress(desc);
							} catch (Exception ex) {
								publishProgress("Location " + replayIndex + "/" + allLocationResources.size() + " at "
										+ locationResource.getDateFormatted());
							}
							// The loop only notices a stop or cancel at its next check, so a stop
							// takes effect after at most this one pause.
							SystemClock.sleep(replaySpeed);
						} else {
							Utils.logDebugMsg(this, "request to stop route playback confirmed");
							// playbackInProgress is cleared on both exit paths, unless the task was
							// cancelled: stopPlayRoute cleared it then, and a newer replay may own it.
							if (!isCancelled()) {
								playbackInProgress = false;
							}
							return null;
						}
					}
				}
			}
			Utils.logDebugMsg(this, "route playback finished");
			if (!isCancelled()) {
				playbackInProgress = false;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pinInfoText.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reached only when the task was not cancelled; for cancel(true), stopPlayRoute swaps
			// the buttons itself.
			stop.setVisibility(View.GONE);
			play.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Latitude records come first, then unsynced local ones. The result is not sorted here;
	 * RefreshHistoryMap sorts it. The two source lists are reset so that the synced check in
	 * RefreshHistoryMap reflects this fetch only. The field is left as it was when a fetch throws,
	 * so a failed first load stays null and is reported as an error.
	 */
	private List<LocationResource> getAllLocationResources() throws Exception {
		syncedLocationResourcesFromLatitude = new ArrayList<LocationResource>();
		unsyncedLocationResourcesFromLocalStorage = new ArrayList<LocationResource>();
		List<LocationResource> locationResources = new ArrayList<LocationResource>();
		// get the lat records from latitude
		syncedLocationResourcesFromLatitude = googleLatitudeLocationService.getLocationHistory(
				fromCal, toCal, Constants.MAX_HISTORY_RESULTS, 0);
		// get the unsynced records from db
		unsyncedLocationResourcesFromLocalStorage = getUnsyncedLocationResources(fromCal, toCal);
		locationResources.addAll(syncedLocationResourcesFromLatitude);
		locationResources.addAll(unsyncedLocationResourcesFromLocalStorage);
		return locationResources;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply the seek bar, stop, play, delete, pin_info, map and zoom views
		// looked up below.
		setContentView(com.torletec.latify.core.R.layout.historybasedmap2);

		seekBar = (SeekBar)findViewById(com.torletec.latify.core.R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		latifyPreferences = new LatifyPreferences(prefs);

		// Debug logging is switched globally from preferences before the first log call in this
		// screen.
		Constants.ENABLE_LOGCAT_DEBUG = this.prefs.getBoolean("latify_preference_debug_logging",
				false);

		showAllMarkers = latifyPreferences.isShowAllMarkersInHistory();
		Utils.logDebugMsg(this, "__Starting HistoryBasedMapNoDragDrop : ShowAllMarkers : "
				+ showAllMarkers);
		Utils.logDebugMsg(this, "__Starting HistoryBasedMapNoDragDrop : TableId : "
				+ latifyPreferences.getFusionTableId());
		Utils.logDebugMsg(
				this,
				"__Starting HistoryBasedMapNoDragDrop : TableId Direct : "
						+ prefs.getString("gps_preference_fusion_tableid", null));

		stop = (ImageView)findViewById(com.torletec.latify.core.R.id.stop);
		play = (ImageView)findViewById(com.torletec.latify.core.R.id.play);
		// The starting intent must carry both RANGE_FROM_CAL and RANGE_TO_CAL as Calendar extras;
		// they bound the Latitude query and the database filter.
		fromCal = (Calendar)getIntent().getExtras().get("RANGE_FROM_CAL");
		toCal = (Calendar)getIntent().getExtras().get("RANGE_TO_CAL");
		Utils.logDebugMsg(this, "__Starting HistoryBasedMapNoDragDrop : fromCal : " + fromCal);
		Utils.logDebugMsg(this, "__Starting HistoryBasedMapNoDragDrop : toCal : " + toCal);
		Utils.logDebugMsg(this,
				"__Starting HistoryBasedMapNoDragDrop : allLocationResources : "
						+ allLocationResources);

		synced_pin = getResources().getDrawable(com.torletec.latify.core.R.drawable.pin_red);
		pinInfoText = (TextView)findViewById(com.torletec.latify.core.R.id.pin_info);

		// The views are looked up again here before their click listeners are attached.
		stop = (ImageView)findViewById(com.torletec.latify.core.R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayRoute();

			}
		});

		play = (ImageView)findViewById(com.torletec.latify.core.R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playRoute();
			}
		});

		ImageView trashImage = (ImageView)findViewById(com.torletec.latify.core.R.id.delete);
		trashImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting needs a selection and no running replay; the other branch shows the
				// same playback message in both the no-selection and replay cases.
				if (selectedLocationResourceIndex != null && !playbackInProgress) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							HistoryBasedMapNoDragDrop.this);
					builder.setMessage(com.torletec.latify.core.R.string.history_map_delete_entry)
							.setCancelable(false)
							.setPositiveButton(com.torletec.latify.core.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Removal runs in the background because it calls the
											// Latitude service and the database.
											new RemoveMarkerFromMap().execute();
										}
									})
							.setNegativeButton(com.torletec.latify.core.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							HistoryBasedMapNoDragDrop.this);
					builder.setMessage(
							com.torletec.latify.core.R.string.history_map_no_delete_during_playback)
							.setCancelable(true)
							.setPositiveButton(com.torletec.latify.core.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		if (Utils.isLiteVersion(getApplicationContext())) {
			Utils.showAdd(this);
		}

		getLastNonConfigurationInstance();

		map = (MapView)findViewById(com.torletec.latify.core.R.id.map);

		final ViewGroup zoom = (ViewGroup)findViewById(com.torletec.latify.core.R.id.zoom);
		// The map's own zoom controls are placed inside the layout's zoom container rather than
		// over the map.
		zoom.addView(map.getZoomControls());
		mc = map.getController();

		googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);
		// The database stays open for the activity's lifetime; both the unsynced query and the
		// delete task use it.
		db = DBAdapter.getInstance(this);
		db.open();

		// Must be added before RefreshHistoryMap runs, since its onProgressUpdate and every other
		// lookup fetch overlay 0.
		SitesOverlay itemizedoverlay = new SitesOverlay(this, synced_pin);
		map.getOverlays().add(itemizedoverlay);

		new RefreshHistoryMap().execute();
	}

	/**
	 * Selects entry progress: updates the label, the single pin in single-marker mode, the pin
	 * colours and seek bar, then animates the map there. The seek bar release, the end of loading
	 * and the delete task all go through it.
	 */
	private void navigateToLocationResource(final int progress) {
		// Out-of-range indexes are ignored, including any index on an empty list or after a failed
		// load, as are calls made during replay.
		if (allLocationResources != null && progress >= 0 && progress < allLocationResources.size()
				&& !playbackInProgress) {
			Utils.logDebugMsg(this, "Navigating to resource with index " + progress
					+ " (total size = " + items.size() + ")");
			LocationResource locationResource = allLocationResources.get(progress);
			GeoPoint p = new GeoPoint((int)(locationResource.getLatitude() * 1E6),
					(int)(locationResource.getLongitude() * 1E6));
			Utils.logDebugMsg(this, "found " + locationResource.getLatitude() + " - "
					+ locationResource.getLongitude());
			try {
				pinInfoText.setText(allLocationResourcesAsString.get(progress) + " at "
						+ locationResource.getDateFormatted());
			} catch (Exception ex) {
				pinInfoText.setText(locationResource.getDateFormatted());
			}
			// clear all markers and just add this location
			if (!showAllMarkers) {
				SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
				sitesOverlay.clear();
				sitesOverlay.addLocation(locationResource, true);
			}
			// highlightMarker also sets the seek bar progress, which calls onProgressChanged and
			// rewrites the label and selection with the same index.
			highlightMarker(progress);
			mc.animateTo(p);
			// Set last, after the map and pins already show this entry.
			selectedLocationResourceIndex = progress;
			Utils.logDebugMsg(this, "selectedLocationResourceIndex = "
					+ selectedLocationResourceIndex);
		} else {
			Utils.logDebugMsg(this, "Not navigating to index " + progress);
		}
	}

	/**
	 * Moves the seek bar to index, sets its maximum to the last history point's index and recolours
	 * every pin: green for the selected one, red for synced and grey for unsynced. Each new drawable
	 * copies the old bounds, so the pin keeps its anchor.
	 */
	private void highlightMarker(int index) {
		Utils.logDebugMsg(
				this,
				"Before : progress = " + seekBar.getProgress() + " , max = " + seekBar.getMax());
		seekBar.setProgress(index);
		// The maximum is the last valid index, so 10 entries give a bar running from 0 to 9; after
		// a delete it shrinks by one.
		seekBar.setMax(allLocationResources.size() - 1);
		Utils.logDebugMsg(this,
				"After : progress = " + seekBar.getProgress() + " , max = " + seekBar.getMax());
		int i = 0;
		for (LocationResourceOverlayItem overlay : items) {
			// In single-marker mode the one pin shown is the selected entry.
			if (i == index || !showAllMarkers) {
				Utils.logDebugMsg(this, "marker with index " + index + " is highlighted");
				Drawable d = getResources().getDrawable(R.drawable.pin_green);
				// getMarker on LocationResourceOverlayItem returns its stored pin, so the new
				// drawable takes the same screen bounds.
				Rect r = overlay.getMarker(0).copyBounds();
				d.setBounds(r);
				overlay.setMarker(d);
			} else {
				if (overlay.isOnline()) {
					Drawable d = getResources().getDrawable(R.drawable.pin_red);
					Rect r = overlay.getMarker(0).copyBounds();
					d.setBounds(r);
					overlay.setMarker(d);
				} else {
					Drawable d = getResources().getDrawable(R.drawable.pin_grey);
					Rect r = overlay.getMarker(0).copyBounds();
					d.setBounds(r);
					overlay.setMarker(d);
				}
			}
			i++;
		}

		SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
//		refresh used here, because we just change the marker, we don't actually add or remove it
		sitesOverlay.refresh();
	}

	/**
	 * Filters the database's pending rows to the range; timestamps are millisecond strings, and
	 * one that does not parse throws NumberFormatException, which reaches RefreshHistoryMap's
	 * catch.
	 */
	private List<LocationResource> getUnsyncedLocationResources(Calendar fromCal, Calendar toCal) {
		List<LocationResource> locationListFromDatabase = new ArrayList<LocationResource>();
		List<LocationResource> locationsToBeSynced = db.getLocationsToBeSynced();
		for (LocationResource locationResource : locationsToBeSynced) {
			if (Long.parseLong(locationResource.getTimestampMs()) >= fromCal.getTimeInMillis()
					&& Long.parseLong(locationResource.getTimestampMs()) <= toCal
							.getTimeInMillis()) {
				locationListFromDatabase.add(locationResource);
			}
		}
		return locationListFromDatabase;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the pin list to the framework across a configuration change.
		return items;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.logDebugMsg(this, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.logDebugMsg(this, "onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utils.logDebugMsg(this, "onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.logDebugMsg(this, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.logDebugMsg(this, "onResume");
		// Re-read so replay speed and the menu's marker-mode title reflect changes made in other
		// screens; showAllMarkers itself keeps its value until toggleMarkers.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		latifyPreferences = new LatifyPreferences(prefs);
	}

	/**
	 * Loads or reuses the history, sorts it, starts geocoding and publishes pins, with the
	 * progress dialog shown from onPreExecute to onPostExecute.
	 */
	private class RefreshHistoryMap extends AsyncTask<Uri, LocationResource, Void> {

		/**
		 * First point of the sorted list; it stays null when the list is empty or loading failed,
		 * and onPostExecute then skips navigation.
		 */
		private GeoPoint firstpoint = null;

		@Override
		protected Void doInBackground(Uri... params) {
			try {
				// Only the first run fetches; toggleMarkers reruns this task and reuses the loaded
				// list without another network or database query.
				if (allLocationResources == null) {
					Utils.logDebugMsg(this, "Fetching the records from Latitude/DB...");
					allLocationResources = getAllLocationResources();
				} else {
					Utils.logDebugMsg(this,
							"Not fetching from Latitude... got the history records from previous screen");
				}

				// Gives the seek bar one position per entry, from 0 to size - 1.
				seekBar.setMax(allLocationResources.size() - 1);

				// A fresh list for each run, so a rerun from toggleMarkers geocodes every point
				// again.
				allLocationResourcesAsString = new ArrayList<String>();
				Thread t = new Thread() {
					public void run() {
						try {
							// converting location resource to place name string
							Geocoder gc = new Geocoder(HistoryBasedMapNoDragDrop.this);
							for (final LocationResource locationResource : allLocationResources) {
								// Asks for up to two candidate addresses per point.
								List<Address> list = gc.getFromLocation(
										locationResource.getLatitude(),
										locationResource.getLongitude(), 2);
								Utils.logDebugMsg(this, "converting locationResource");
								GeoAddress address = Utils.getGeoAddressFromLocation(list);
								String resourceAsString = address.toString();
								allLocationResourcesAsString.add(resourceAsString);
							}
						} catch (Exception ex) {
							// The first failure ends geocoding: the placeholder lands at the
							// failed point's index and later points get no address string.
							allLocationResourcesAsString.add("Unable to locate address");
						}
					}
				};

				Utils.logDebugMsg(this, "Retrieved "
						+ syncedLocationResourcesFromLatitude.size() + " locations from latitude");
				Utils.logDebugMsg(this, "Retrieved "
						+ unsyncedLocationResourcesFromLocalStorage.size()
						+ " locations from local storage");

				sortAllLocationResources();
				// Started after the sort, so the addresses follow the same order as the points.
				t.start();

				firstpoint = null;
				if (allLocationResources != null) {
					int i = 0;
					// i counts from 1, so the check below picks the first sorted entry.
					for (LocationResource locationResource : allLocationResources) {
						i++;
						GeoPoint p = new GeoPoint((int)(locationResource.getLatitude() * 1E6),
								(int)(locationResource.getLongitude() * 1E6));
						Utils.logDebugMsg(this, "Adding location " + i + " to map : "
								+ locationResource.getLatitude() + " - "
								+ locationResource.getLongitude() + " - "
								+ locationResource.getTimestamp());
						// In single-marker mode nothing is published here;
						// navigateToLocationResource(0) in onPostExecute adds the one pin.
						if (showAllMarkers) {
							publishProgress(locationResource);
						}

						if (i == 1) {
							Utils.logDebugMsg(this,
									"First point is " + p);
							firstpoint = p;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// onCreateDialog builds this as a non-cancelable progress dialog.
			showDialog(IMPORTING_HISTORY);
		}

		@Override
		protected void onProgressUpdate(LocationResource... values) {
			// Runs on the UI thread, which draws the overlay from the same items.
			SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
			// A point gets a red, synced pin when the Latitude list contains it and a grey pin
			// otherwise.
			sitesOverlay.addLocation(values[0],
					syncedLocationResourcesFromLatitude.contains(values[0]));
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			if (firstpoint != null) {
				Utils.logDebugMsg(this, "Navigating to the first resource");
				// Selects entry 0 so the seek bar, label and highlight are set, then zooms to
				// level 16 and centres on the same point.
				navigateToLocationResource(0);
				mc.animateTo(firstpoint);
				mc.setZoom(16);
				mc.setCenter(firstpoint);
			}
			map.invalidate();
			dismissDialog(IMPORTING_HISTORY);
			if (allLocationResources != null) {
				String msg;
				// Reports the number of loaded points, with a separate message for an empty range.
				if (allLocationResources.size() == 0) {
					msg = getString(R.string.history_map_loaded_no_markers);
				} else {
					String strFormat = getString(R.string.history_map_loaded_markers);
					msg = String.format(strFormat, allLocationResources.size());
				}
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), R.string.history_map_error_loading_history,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	static final int DATETIMESELECTOR_ID = 5;
	/**
	 * Called when the user confirms a time after tapping the map; it sends the tapped point with
	 * that time to Latitude as a past location.
	 */
	private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// Rounds the minute down to a multiple of TimeLabeler.MINUTEINTERVAL; with an interval
			// of 15, minute 37 becomes 30. The value is only logged.
			int minutes = selectedDate.get(Calendar.MINUTE) / TimeLabeler.MINUTEINTERVAL * TimeLabeler.MINUTEINTERVAL;
			Utils.logDebugMsg(this, String.format(
					"The chosen date and time:%n%te. %tB %tY%n%tH:%02d", selectedDate, selectedDate,
					selectedDate, selectedDate, minutes));
			// Combines the tapped position with the chosen time, in milliseconds as a string.
			final LocationResource locationResource = new LocationResource(
					onTappedLocationResource, String.valueOf(selectedDate.getTimeInMillis()));
			// The Latitude call runs off the UI thread; results return through onTapHandler.
			Thread t = new Thread() {
				public void run() {
					// restful call to google latitude to add location in the
					// history
					// only if real time Latitude sync is enabled
					if (latifyPreferences.isRealtimeSyncEnabled(HistoryBasedMapNoDragDrop.this)
							&& Utils.isNetworkAvailable(HistoryBasedMapNoDragDrop.this)) {
						// If sync is off or there is no network, the thread ends without adding
						// the point or showing a message.
						Utils.logDebugMsg(this,
								"Ontap - adding location in latitude");
						try {
							googleLatitudeLocationService.updatePastLocation(locationResource);
							onTapHandler.post(new Runnable() {
								@Override
								public void run() {
									// add the overlay to the map
									SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays()
											.get(0);
									// The new point goes only onto the overlay, with a grey pin
									// appended at the end of items; allLocationResources and the
									// seek bar are unchanged.
									sitesOverlay.addLocation(locationResource, false);
									map.invalidate();
									Toast.makeText(
											HistoryBasedMapNoDragDrop.this,
											"Location added to history on "
													+ Utils.getDateFormatted(selectedDate
															.getTimeInMillis()), Toast.LENGTH_SHORT)
											.show();
								}
							});
						} catch (Exception ex) {
							onTapHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											HistoryBasedMapNoDragDrop.this,
											"Error adding location to history on "
													+ Utils.getDateFormatted(selectedDate
															.getTimeInMillis()), Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				}
			};
			t.start();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The current time is the initial value of the date-time slider.
		Calendar c = Calendar.getInstance();
		switch (id) {
		case DATETIMESELECTOR_ID:
			dialog = new DateTimeSlider(this, mDateTimeSetListener, c);
			break;
		case IMPORTING_HISTORY:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String msg = getApplicationContext().getString(R.string.history_map_loading_history);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.show();
			break;
		}
		return dialog;
	}

	/**
	 * MapActivity requires this; the map shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public void playRoute() {
		// A second play while a replay runs is ignored.
		if (!playbackInProgress) {
			Utils.logDebugMsg(this, "starting route playback");
			playbackInProgress = true;
			// Cleared before the new task starts; a previously cancelled task still sees
			// isCancelled and ends.
			playbackRequestedToStop = false;
			replaySpeed = latifyPreferences.getReplaySpeed();
			replayRouteOnMap = new ReplayRouteOnMap();
			replayRouteOnMap.execute();
			map.invalidate();
			// Play and stop swap here, and swap back in stopPlayRoute or the replay task's
			// onPostExecute.
			stop.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
		} else {
			Utils.logDebugMsg(this, "route playback already in progress");
		}
	}

	/**
	 * Sets the flag before cancelling, so the loop stops even if the interrupt does not reach it.
	 * After cancel(true), onPostExecute is skipped, so the buttons are swapped here, and the
	 * cancelled task no longer counts as a replay in progress.
	 */
	private void stopPlayRoute() {
		Utils.logDebugMsg(this, "request to stop route playback");
		playbackRequestedToStop = true;
		if (replayRouteOnMap != null && !replayRouteOnMap.isCancelled()) {
			replayRouteOnMap.cancel(true);
		}
		playbackInProgress = false;
		stop.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_map_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.getItem(0);
		if (map.isSatellite()) {
			item.setTitle(R.string.menu_main_toggle_map);
		} else {
			item.setTitle(R.string.menu_main_toggle_satellite);
		}
		// Position 6 is taken to be the marker-mode item of history_map_menu; like item 0, its
		// title names the mode a tap switches to.
		item = menu.getItem(6);
		if (latifyPreferences.isShowAllMarkersInHistory()) {
			item.setTitle(R.string.menu_history_map_show_current_marker);
		} else {
			item.setTitle(R.string.menu_history_map_show_all_marker);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.toggle_satellite) {
			toggleSatellite();
		} else if (item.getItemId() == R.id.export_kml) {
			exportKml();
		} else if (item.getItemId() == R.id.export_gpx) {
			exportGpx();
		} else if (item.getItemId() == R.id.share_kml) {
			emailKml();
		} else if (item.getItemId() == R.id.share_gpx) {
			emailGpx();
		} else if (item.getItemId() == R.id.fusion_table_setup) {
			startActivity(new Intent(getApplicationContext(), FusionTablesOverview.class));
		} else if (item.getItemId() == R.id.toggle_markers) {
			toggleMarkers();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}

	private void toggleMarkers() {
		// clear all markers add then add them again
		showAllMarkers = !latifyPreferences.isShowAllMarkersInHistory();
		latifyPreferences.setShowAllMarkersInHistory(showAllMarkers);
		// Clearing both lists and adding a new overlay keeps it at index 0 with no stale pins
		// before RefreshHistoryMap republishes them.
		map.getOverlays().clear();
		items.clear();
		SitesOverlay itemizedoverlay = new SitesOverlay(this, synced_pin);
		map.getOverlays().add(itemizedoverlay);
		new RefreshHistoryMap().execute();
	}

	private void exportKml() {
		exportKml(true, System.currentTimeMillis());
	}

	private void exportGpx() {
		exportGpx(true, System.currentTimeMillis());
	}

	/**
	 * Exporters receive the whole loaded list, so anything added by a tap is not included.
	 */
	private void exportGpx(boolean notification, long exportTimestamp) {
		LocationPointsExporter exporter = new LocationPointsGpxExporter(this,
				allLocationResources);
		exporter.exportLocations(notification, exportTimestamp);
	}

	private void exportKml(boolean notification, long exportTimestamp) {
		LocationPointsExporter exporter = new LocationPointsKmlExporter(this,
				allLocationResources);
		exporter.exportLocations(notification, exportTimestamp);
	}

	private void emailKml() {
		LocationPointsExporter exporter = new LocationPointsKmlExporter(this,
				allLocationResources);
		exporter.shareLocations();
	}

	private void emailGpx() {
		LocationPointsExporter exporter = new LocationPointsGpxExporter(this,
				allLocationResources);
		exporter.shareLocations();
	}

	private void toggleSatellite() {
		map.setSatellite(!map.isSatellite());
	}

	/**
	 * Item source for the map, backed by the activity's items list. Every mutator updates
	 * itemsSize and calls populate so the framework rebuilds its items through createItem and
	 * size.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private Drawable marker = null;

		/**
		 * The count that size() reports to the framework; each mutator resets it from items.
		 */
		private int itemsSize = 0;
		boolean online = false;
		private Context context;


		public SitesOverlay(Context context, Drawable marker) {
			super(marker);
			Utils.logDebugMsg(this,
					"SitesOverlay constructor called with marker " + marker);

			this.marker = marker;
			this.context = context;
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		public void addOverlay(LocationResourceOverlayItem overlay) {
			items.add(overlay);
			itemsSize = items.size();
			// Clears the focused index before populate so focus does not point at a position the
			// list no longer holds.
			setLastFocusedIndex(-1);
			populate();
		}

		public void addLocation(LocationResource locationResource, boolean online) {
			LocationResourceOverlayItem overlayItem;
			// Synced points get a red pin and unsynced ones grey; the flag is stored on the item
			// so highlightMarker can restore the right colour.
			if (online) {
				overlayItem = new LocationResourceOverlayItem(locationResource,
						getMarker(R.drawable.pin_red), true);
			} else {
				overlayItem = new LocationResourceOverlayItem(locationResource,
						getMarker(R.drawable.pin_grey), false);
			}

			items.add(overlayItem);
			itemsSize = items.size();
			setLastFocusedIndex(-1);
			populate();
		}
		
		public void refresh() {
			// Re-reads items without changing the list, after marker drawables changed.
			populate();
		}

		public void removeOverlay(LocationResourceOverlayItem overlay) {
			// Removes by object identity, so the item must be the one fetched from items.
			items.remove(overlay);
			itemsSize = items.size();
			populate();
		}

		public void clear() {
			items.clear();
			itemsSize = 0;
			populate();
		}

		public LocationResourceOverlayItem getOverlay(int i) {
			return (items.get(i));
		}

		@Override
		public int size() {
			return (itemsSize);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// A drawing exception is dropped so the rest of the frame is still drawn.
			try {
				super.draw(canvas, mapView, shadow);
			} catch (Exception ex) {

			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
			Utils.logDebugMsg(this, "onKeyDown : " + keyCode + " - " + event);

			return super.onKeyDown(keyCode, event, mapView);
		}

		private Drawable getMarker(int resource) {
			Drawable marker = getResources().getDrawable(resource);

			// Bounds start at the drawable's intrinsic size; boundCenterBottom then anchors the
			// pin's bottom centre on the point.
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

			boundCenterBottom(marker);

			return (marker);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// A tap that ends a pinch is passed on, so zooming does not open the add-point dialog.
			if (isPinch) {
				return false;
			}
			// Any other tap on the map starts adding a point at the tapped position.
			onTappedLocationResource = new LocationResource(p);
			showDialog(DATETIMESELECTOR_ID);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			int fingers = e.getPointerCount();

			// Each new gesture starts as a non-pinch; a two-finger move marks it as a pinch until
			// the next ACTION_DOWN.
			if (e.getAction() == MotionEvent.ACTION_DOWN)
				isPinch = false;

			if (e.getAction() == MotionEvent.ACTION_MOVE && fingers == 2)
				isPinch = true;

			return super.onTouchEvent(e, mapView);
		}
	}

	/**
	 * Map item for one history point, titled with its time and with its coordinates as snippet; it
	 * keeps its own pin and whether it came from Latitude.
	 */
	private class LocationResourceOverlayItem extends OverlayItem {
		private Drawable pin = null;
		private boolean online;

		public LocationResourceOverlayItem(LocationResource locationResource, Drawable pin,
				boolean online) {
			super(new GeoPoint((int)(locationResource.getLatitude() * 1E6),
					(int)(locationResource.getLongitude() * 1E6)), "Time : "
					+ locationResource.getDateFormatted(), "Lat: "
					+ locationResource.getLatitude() + " Lng: " + locationResource.getLongitude());
			this.pin = pin;
			this.online = online;
		}

		@Override
		public void setMarker(Drawable pin) {
			super.setMarker(pin);
			// Kept in a field so getMarker returns the current pin.
			this.pin = pin;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			// Applies the requested state bits to the stored pin before returning it.
			setState(pin, stateBitset);
			return (pin);
		}

		public boolean isOnline() {
			return online;
		}
	}

	/**
	 * Created on the thread that builds the activity, so posts from the tap thread run on the UI
	 * thread.
	 */
	private Handler onTapHandler = new Handler();

	/**
	 * Keeps the same index when it is still valid, else moves to the new last entry; an empty list
	 * gives -1, which navigateToLocationResource ignores.
	 */
	private void navigateToPointAfterDelete() {
		if (selectedLocationResourceIndex < allLocationResources.size()) {
			navigateToLocationResource(selectedLocationResourceIndex);
		} else {
			// just go back one
			navigateToLocationResource(selectedLocationResourceIndex - 1);
		}
	}

	/**
	 * Sorts ascending by the parsed millisecond timestamp. Collections.sort is stable, so equal
	 * timestamps keep the Latitude-before-local order from getAllLocationResources.
	 */
	private void sortAllLocationResources() {
		Collections.sort(allLocationResources, new Comparator<LocationResource>() {
			@Override
			public int compare(LocationResource object1, LocationResource object2) {
				Long ts1 = Long.parseLong(object1.getTimestampMs());
				Long ts2 = Long.parseLong(object2.getTimestampMs());
				return ts1.compareTo(ts2);
			}
		});
	}

}
