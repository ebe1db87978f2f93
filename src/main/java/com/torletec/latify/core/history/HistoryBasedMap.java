/*
 * Shows stored location history for a date range as pins on a map, and lets the user select,
 * replay, add, move and delete entries. The entries come from two places: the location service and
 * the local database (unsynced ones only). They are merged, sorted by timestamp and kept in
 * allLocationResources. The overlay draws the items list, and the code treats position i in both
 * lists as the same entry. A background task walks the list to replay the route, and
 * playbackInProgress blocks selection, taps, drags and deletion while it runs. On a configuration
 * change the pins are kept, and the list is rebuilt from them without fetching again.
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
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationServiceException;
import com.torletec.latify.core.storage.DBAdapter;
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

public class HistoryBasedMap extends MapActivity {

	/**
	 * Used to fetch, delete, add and move entries on the service; every call is made off the UI
	 * thread.
	 */
	private GoogleLatitudeLocationService googleLatitudeLocationService;

	/**
	 * Opened in onCreate before any fetch; holds entries still to be synced and receives writes
	 * when realtime sync is off.
	 */
	private DBAdapter db;

	/**
	 * The pins SitesOverlay draws, since createItem and size read this list, so every change must
	 * be followed by populate(); it is also what survives a configuration change.
	 */
	private ArrayList<LocationResourceOverlayItem> items = new ArrayList<LocationResourceOverlayItem>();

	private SharedPreferences prefs;

	private LatifyPreferences latifyPreferences;

	/**
	 * Entries sorted by timestamp; it is assigned a fresh list in onCreate or at the start of each
	 * fetch.
	 */
	private List<LocationResource> allLocationResources;

	/**
	 * Milliseconds the replay pauses at each point; overwritten from preferences each time
	 * playRoute starts.
	 */
	private int replaySpeed = 300;

	private ReplayRouteOnMap replayRouteOnMap;

	/**
	 * Set once onSaveInstanceState has removed the progress dialog, so the fetch's onPostExecute
	 * does not dismiss a dialog that is already gone.
	 */
	private boolean dialogDismissedDuringOnSaveInstanceState = false;

	/**
	 * Id passed to showDialog, onCreateDialog and dismissDialog for the fetch progress dialog.
	 */
	private static final int IMPORTING_HISTORY = 1;

	/**
	 * Red pin for entries the service returned or stored; non_synced_pin is grey for database-only
	 * entries, glowing_pin is green for the selected one.
	 */
	private Drawable synced_pin;

	private Drawable non_synced_pin;

	private Drawable glowing_pin;

	private TextView pinInfoText;

	private ImageView stop;

	private ImageView play;

	private MapView map;

	private MapController mc;

	/**
	 * Index into allLocationResources of the selected entry; null until the first navigation, and
	 * used as the starting point for replay and the target of delete.
	 */
	private Integer selectedLocationResourceIndex = null;

	/**
	 * Written on the UI thread and read by the replay thread between steps, hence volatile.
	 */
	private volatile boolean playbackRequestedToStop = false;

	/**
	 * True from playRoute until the replay loop returns; while true, navigation, taps, drags and
	 * the trash button do nothing.
	 */
	private volatile boolean playbackInProgress = false;

	/**
	 * Range bounds read from the intent; both ends are inclusive when filtering local entries.
	 */
	private Calendar fromCal;

	private Calendar toCal;

	/**
	 * Pin lifted by ACTION_DOWN; MOVE and UP are handled only while it is non-null, and it is
	 * cleared after a drop or a dialog answer.
	 */
	private LocationResourceOverlayItem itemSelectedForDrag = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historybasedmap2);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.latifyPreferences = new LatifyPreferences(prefs);

		this.stop = (ImageView) findViewById(R.id.stop);
		this.play = (ImageView) findViewById(R.id.play);

		// The starting intent must carry both RANGE_FROM_CAL and RANGE_TO_CAL as Calendar extras.
		this.fromCal = (Calendar) getIntent().getExtras().get("RANGE_FROM_CAL");
		this.toCal = (Calendar) getIntent().getExtras().get("RANGE_TO_CAL");

		// populate the pin icons
		synced_pin = getResources().getDrawable(R.drawable.pin_red);
		non_synced_pin = getResources().getDrawable(R.drawable.pin_grey);
		glowing_pin = getResources().getDrawable(R.drawable.pin_green);

		// populate the info
		this.pinInfoText = (TextView) findViewById(R.id.pin_info);

		stop = (ImageView) findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlayRoute();
			}
		});

		play = (ImageView) findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playRoute();
			}
		});

		// Add the already existing trash can icon
		ImageView trashImage = (ImageView) findViewById(R.id.delete);

		trashImage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Deleting is ignored while a replay runs, as the replay walks the same list.
				if (selectedLocationResourceIndex != null && !playbackInProgress) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							HistoryBasedMap.this);
					builder
							.setMessage(
									"Are you sure you want to delete this entry from the history?")
							.setCancelable(false).setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											try {
												// The cast makes this call remove(int) by position;
												// passing the Integer would call remove(Object) and
												// look for an equal element instead.
												LocationResource removedLocationResource = allLocationResources
														.remove((int) selectedLocationResourceIndex);
												// The service delete runs on its own thread, while
												// the database delete by the same timestamp runs
												// here.
												removeLocationHistoryEntryInBackground(removedLocationResource
														.getTimestampMs());
												db
														.removeLocationHistoryEntry(removedLocationResource
																.getTimestampMs());

												// remove the overlay item
												SitesOverlay sitesOverlay = (SitesOverlay) map
														.getOverlays().get(0);
												LocationResourceOverlayItem overlay = sitesOverlay
														.getOverlay(selectedLocationResourceIndex);
												sitesOverlay
														.removeOverlay(overlay);

												pinInfoText.setText("");
												Log
														.i(
																"Latify",
																"Deleting item with index : "
																		+ selectedLocationResourceIndex);
												Log.i("Latify",
														"After delete size = "
																+ allLocationResources
																		.size());
												// Keeps the same index, which now points at the
												// following entry, or steps back when the last entry
												// was deleted.
												navigateToPointAfterDelete();
												map.invalidate();
											} catch (Exception ex) {
												Utils
														.addErrorMsg(
																this,
																"Error removing history entry",
																ex);
											}
										}
									}).setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// Holds the pins returned by onRetainNonConfigurationInstance of the previous instance, or
		// null on a fresh start.
		Object data = getLastNonConfigurationInstance();

		map = (MapView) findViewById(R.id.map);
		mc = map.getController();

		map.setBuiltInZoomControls(true);
		// Keeps the zoom buttons on screen instead of letting them fade out.
		map.getZoomButtonsController().setAutoDismissed(false);

		googleLatitudeLocationService = Utils
				.createGoogleLatitudeLocationService(this);

		/* Initialize the database */
		db = DBAdapter.getInstance(this);
		db.open();

		if (data != null) {
			// addOverlay appends each kept pin to this instance's still-empty items field, so pins
			// and entries are rebuilt in the same order.
			ArrayList<LocationResourceOverlayItem> storedOverlays = (ArrayList<LocationResourceOverlayItem>) data;
			Drawable marker = getResources().getDrawable(R.drawable.pin_red);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
					.getIntrinsicHeight());
			SitesOverlay sitesOverlay = new SitesOverlay(this, marker);
			// The list follows the kept pins, and the first point is selected as after a fetch.
			allLocationResources = new ArrayList<LocationResource>();
			for (LocationResourceOverlayItem overlayItem : storedOverlays) {
				sitesOverlay.addOverlay(overlayItem);
				allLocationResources.add(overlayItem.getLocationResource());
			}
			map.getOverlays().add(sitesOverlay);
			// With no kept pins the index check in navigateToLocationResource makes this a no-op.
			navigateToLocationResource(0);
		} else {
			SitesOverlay itemizedoverlay = new SitesOverlay(this, synced_pin);
			map.getOverlays().add(itemizedoverlay);
			// A fresh start has an empty overlay, and RefreshHistoryMap fills it.
			new RefreshHistoryMap().execute();
		}
	}

	/**
	 * Any out-of-range index, such as -1 after the only entry is deleted, is only logged; this is
	 * also refused during replay, which is why the replay highlights pins directly.
	 */
	private void navigateToLocationResource(int index) {
		if (index >= 0 && index < allLocationResources.size()
				&& !playbackInProgress) {
			Log.i("Latify", "Navigating to resource with index " + index);
			LocationResource locationResource = allLocationResources.get(index);
			// Degrees become integer microdegrees, truncated: 51.5 becomes 51500000.
			GeoPoint p = new GeoPoint((int) (locationResource.getLatitude() * 1E6),
					(int) (locationResource.getLongitude() * 1E6));
			Log.i("Latify", "found " + locationResource.getLatitude() + " - "
					+ locationResource.getLongitude());
			// Position is shown 1-based: index 0 of 12 entries reads "Selected point 1/12".
			this.pinInfoText.setText("Selected point " + (index + 1) + "/"
					+ allLocationResources.size() + " at "
					+ locationResource.getDateFormatted());
			highlightMarker(index);
			mc.animateTo(p);
			selectedLocationResourceIndex = index;
			Log.i("Latify", "selectedLocationResourceIndex = "
					+ selectedLocationResourceIndex);
		} else {
			Log.i("Latify", "Not navigating to index " + index);
		}
	}

	/**
	 * Gives the green pin to the item at index and resets every other item to red or grey by its
	 * synced flag; the one shared glowing drawable means one highlighted pin at a time.
	 */
	private void highlightMarker(int index) {
		int i = 0;
		for (LocationResourceOverlayItem item : items) {
			if (i == index) {
				// highlight it
				Log.i("Latify", "marker with index " + index
						+ " is highlighted");
				// The glowing pin copies the bounds of the item's current default-state marker so
				// it draws at the same size and place.
				Rect copyBounds = item.getMarker(0).copyBounds();
				glowing_pin.setBounds(copyBounds);
				item.setMarker(glowing_pin);
			} else {
				// reset to non selected state, grey for entries kept only in the database
				item.setMarker(item.synced ? synced_pin : non_synced_pin);
			}
			i++;
		}
	}

	/**
	 * Keeps only database entries whose parsed millisecond timestamp lies within the range, both
	 * ends included: with a range of 1000 to 2000, an entry at 2000 is kept and one at 2001 is
	 * not.
	 */
	private List<LocationResource> getUnsyncedLocationResources(
			Calendar fromCal, Calendar toCal) {
		List<LocationResource> filteredPastLocationResources = new ArrayList<LocationResource>();
		List<LocationResource> pastLocationResources = db
				.getLocationsToBeSynced();
		for (LocationResource locationResource : pastLocationResources) {
			if (Long.parseLong(locationResource.getTimestampMs()) >= fromCal
					.getTimeInMillis()
					&& Long.parseLong(locationResource.getTimestampMs()) <= toCal
							.getTimeInMillis()) {
				filteredPastLocationResources.add(locationResource);
			}
		}
		return filteredPastLocationResources;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The pins outlive a configuration change; the new instance rebuilds allLocationResources
		// from their entries.
		return items;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// dismiss the progress dialog
		this.removeDialog(IMPORTING_HISTORY);

		// we set this flag indicating that we have closed the dialog BEFORE
		// calling super()
		this.dialogDismissedDuringOnSaveInstanceState = true;
		// Removing the dialog before super keeps it out of the managed dialog state that super
		// saves.
		super.onSaveInstanceState(outState);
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
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Unknown ids fall to default and return null.
		case IMPORTING_HISTORY:
			dialog = new ProgressDialog(HistoryBasedMap.this);
			((ProgressDialog) dialog).setMessage("Importing list...");
			((ProgressDialog) dialog).setCancelable(false);
			((ProgressDialog) dialog).show();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Required by MapActivity; no route is drawn by this screen.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Replay starts at the selected entry, so a route stopped earlier resumes where it left off; a
	 * second call while one runs only logs.
	 */
	public void playRoute() {
		if (!playbackInProgress) {
			Log.i("Latify", "starting route playback");
			playbackInProgress = true;
			playbackRequestedToStop = false;
			replaySpeed = latifyPreferences.getReplaySpeed();
			replayRouteOnMap = new ReplayRouteOnMap();
			replayRouteOnMap.execute();
			map.invalidate();
			stop.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
		} else {
			Log.i("Latify", "route playback already in progress");
		}
	}

	/**
	 * A cancelled AsyncTask skips onPostExecute, so the buttons are swapped here; the replay loop
	 * sees the flag at its next step and only then clears playbackInProgress.
	 */
	private void stopPlayRoute() {
		Log.i("Latify", "request to stop route playback");
		playbackRequestedToStop = true;
		if (replayRouteOnMap != null && !replayRouteOnMap.isCancelled()) {
			replayRouteOnMap.cancel(true);
		}
		stop.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_map_menu, menu);
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Every other item id goes to the superclass, whose result is returned.
		switch (item.getItemId()) {
		case R.id.toggle_satellite:
			toggleSatellite();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void toggleSatellite() {
		if (map.isSatellite()) {
			map.setSatellite(false);
		} else {
			map.setSatellite(true);
		}
	}

	/**
	 * The service call runs on its own thread, so a slow network does not hold up the screen, and
	 * its failure does not keep the pin of an entry gone from the list.
	 */
	private void removeLocationHistoryEntryInBackground(final String timestampMs) {
		Thread t = new Thread() {
			public void run() {
				try {
					googleLatitudeLocationService.removeLocationHistoryEntry(timestampMs);
				} catch (GoogleLatitudeLocationServiceException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Expects selectedLocationResourceIndex to hold the deleted entry's old index: with 5 entries,
	 * deleting index 2 selects the new index 2, while deleting index 4 leaves size 4, so index 3
	 * is selected.
	 */
	private void navigateToPointAfterDelete() {
		if (selectedLocationResourceIndex < allLocationResources.size()) {
			navigateToLocationResource(selectedLocationResourceIndex);
		} else {
			navigateToLocationResource(selectedLocationResourceIndex - 1);
		}
	}

	/**
	 * A pin tied to its entry, titled with the entry's time and described by its coordinates.
	 */
	private class LocationResourceOverlayItem extends OverlayItem {
		private LocationResource locationResource;

		/**
		 * False marks an entry kept only in the database; it decides the grey pin and whether a
		 * cancelled drag is written back to the service.
		 */
		private boolean synced = true;

		public LocationResourceOverlayItem(LocationResource locationResource) {
			super(new GeoPoint((int) (locationResource.getLatitude() * 1E6),
					(int) (locationResource.getLongitude() * 1E6)), "Time : "
					+ locationResource.getDateFormatted(), "Lat: "
					+ locationResource.getLatitude() + " Lng: "
					+ locationResource.getLongitude());
			this.locationResource = locationResource;
		}

		public LocationResource getLocationResource() {
			return this.locationResource;
		}

	}

	/**
	 * Fetches on a background thread and hands each pin to the UI thread through publishProgress,
	 * then selects the first point once done.
	 */
	private class RefreshHistoryMap extends AsyncTask<Uri, LocationResourceOverlayItem, Void> {

		private GeoPoint firstpoint = null;

		@Override
		protected Void doInBackground(Uri... params) {
			try {
				// A new list replaces the field before the fetch, so any earlier entries are
				// dropped.
				allLocationResources = new ArrayList<LocationResource>();
				List<LocationResource> syncedLocationResourcesFromLatitude = googleLatitudeLocationService
						.getLocationHistory(fromCal, toCal,
								Constants.MAX_HISTORY_RESULTS, 0);
				List<LocationResource> unsyncedLocationResourcesFromLocalStorage = getUnsyncedLocationResources(
						fromCal, toCal);
				allLocationResources.addAll(syncedLocationResourcesFromLatitude);
				allLocationResources
						.addAll(unsyncedLocationResourcesFromLocalStorage);
				Log.i("Latify", "Retrieved "
						+ syncedLocationResourcesFromLatitude.size()
						+ " locations from latitude");
				Log.i("Latify", "Retrieved "
						+ unsyncedLocationResourcesFromLocalStorage.size()
						+ " locations from local storage");
				// Sorting before pins are made means pins are published in time order, so pin i
				// matches entry i.
				sortAllLocationResources();
				int pointIndex = 0;

				if (allLocationResources != null) {
					firstpoint = null;

					for (LocationResource locationResource : allLocationResources) {
						pointIndex++;
						GeoPoint p = new GeoPoint(
								(int) (locationResource.getLatitude() * 1E6),
								(int) (locationResource.getLongitude() * 1E6));
						Log.i("Latify", "Adding location to map : "
								+ locationResource.getLatitude()
								+ " - "
								+ locationResource.getLongitude() + " - "
								+ locationResource.getTimestamp());
						LocationResourceOverlayItem overlayItem = new LocationResourceOverlayItem(
								locationResource);

						// Membership in the service's list decides the colour; anything else came
						// from the database and is marked unsynced.
						if (syncedLocationResourcesFromLatitude
								.contains(locationResource)) {
							Log.i("Latify", "setMarker synced");
							overlayItem.setMarker(synced_pin);
						} else {
							Log.i("Latify", "setMarker non-synced");
							overlayItem.setMarker(non_synced_pin);
							overlayItem.synced = false;
						}
						publishProgress(overlayItem);

						// pointIndex counts from 1, so the first entry in sorted order becomes the
						// map centre.
						if (pointIndex == 1) { // first point
							Log.i("Latify", "First point is " + p);
							firstpoint = p;
						}
					}
				}
			} catch (Exception ex) {
				// Any failure is only printed; onPostExecute still runs with whatever pins were
				// already published.
				ex.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {
			showDialog(IMPORTING_HISTORY);
		}

		protected void onProgressUpdate(LocationResourceOverlayItem... values) {
			// Runs on the UI thread, which draws the overlay from the same items.
			SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
			sitesOverlay.addOverlay(values[0]);
		}

		protected void onPostExecute(Void result) {
			// firstpoint stays null when no entry was published, and then nothing is selected or
			// zoomed.
			if (firstpoint != null) {
				Log.i("Latify", "Navigating to the first resource");
				navigateToLocationResource(0);
				mc.animateTo(firstpoint);
				mc.setZoom(16);
				mc.setCenter(firstpoint);
			}
			map.invalidate();
			if (!dialogDismissedDuringOnSaveInstanceState) {
				dismissDialog(IMPORTING_HISTORY);
			}

			if (allLocationResources != null) {
				Toast.makeText(getBaseContext(),
						"Put " + allLocationResources.size() + " markers on map",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), "Error fetching history",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Steps through allLocationResources from the selected entry to the end, moving the highlight
	 * and the map, pausing replaySpeed between points.
	 */
	private class ReplayRouteOnMap extends AsyncTask<Uri, String, Void> {

		@Override
		protected Void doInBackground(Uri... params) {
			if (allLocationResources != null) {
				int i = 0;
				for (LocationResource currentLocationResource : allLocationResources) {
					// i counts from 1, so with selected index 2 the first two entries are skipped
					// and replay starts at index 2, the selected entry itself.
					if (++i > selectedLocationResourceIndex) {
						if (!playbackRequestedToStop) {
							// The selection follows the replay, so a stop leaves it on the last
							// point shown.
							selectedLocationResourceIndex = i - 1;
							Log.i("Latify", "selectedLocationResourceIndex = "
									+ selectedLocationResourceIndex);
							final int index = i - 1;
							final GeoPoint p = new GeoPoint(
									(int) (currentLocationResource.getLatitude() * 1E6),
									(int) (currentLocationResource.getLongitude() * 1E6));
							Log.i("Latify", "found "
									+ currentLocationResource.getLatitude()
									+ " - "
									+ currentLocationResource.getLongitude());
							// The pins and the map change on the UI thread, which draws them.
							runOnUiThread(new Runnable() {
								public void run() {
									highlightMarker(index);
									mc.animateTo(p);
								}
							});
							// Sends the status text to onProgressUpdate on the UI thread; i is
							// already 1-based, matching navigateToLocationResource.
							this
									.publishProgress("Selected point "
											+ i
											+ "/"
											+ allLocationResources.size()
											+ " at "
											+ currentLocationResource
													.getDateFormatted());

							// SystemClock.sleep ignores interrupts, so a stop takes effect after
							// this pause, at the flag check.
							SystemClock.sleep(replaySpeed);
						} else {
							Log.i("Latify",
									"request to stop route playback confirmed");
							playbackInProgress = false;
							return null;
						}
					}
				}
			}
			Log.i("Latify", "route playback finished");
			playbackInProgress = false;
			return null;
		}

		protected void onProgressUpdate(String... values) {
			pinInfoText.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reached only when the loop ends without cancellation, and restores the play button.
			super.onPostExecute(result);
			stop.setVisibility(View.GONE);
			play.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws the shared items list and turns taps into new entries, and press, move and release
	 * into moving a pin or deleting it on the trash corner.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * Default pin, also used as the shape for hit tests and as the marker of new synced pins.
		 */
		private Drawable marker = null;
		private boolean draggingItem = false;
		private Context context;
		private ImageView dragImage = null;
		/**
		 * Half the drag image's width and its full height, so the image's bottom centre sits on
		 * the point.
		 */
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		/**
		 * Distance from the finger to the pin's point at press time, so the pin does not jump
		 * under the finger.
		 */
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;
		private int startDragX = 0;
		private int startDragY = 0;
		private ImageView trashImage;
		private ImageView trashImageGlow;
		/**
		 * Set while a move is in the trash corner; at release it chooses the delete dialog over a
		 * drop.
		 */
		private boolean itemDraggedToTrash = false;
		private LocationResourceOverlayItem startDragLocationResourceOverlayItem;

		public SitesOverlay(Context context, Drawable marker) {
			super(marker);
			this.marker = marker;
			this.context = context;

			// findViewById needs the content view, so this constructor can only run after
			// setContentView in onCreate.
			dragImage = (ImageView) findViewById(R.id.drag);
			xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
			yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
			// populate() makes ItemizedOverlay read size and createItem; it follows every change
			// to items.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		public void addOverlay(LocationResourceOverlayItem overlay) {
			items.add(overlay);
			populate();
		}

		public void removeOverlay(LocationResourceOverlayItem overlay) {
			items.remove(overlay);
			populate();
		}

		public LocationResourceOverlayItem getOverlay(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return (items.size());
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Bounds the marker so its bottom centre sits on the point, which is the frame the hit
			// test in onTouchEvent measures against.
			boundCenterBottom(marker);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {

			Log.i("MAP", "onKeyDown : " + keyCode + " - " + event);
			return super.onKeyDown(keyCode, event, mapView);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {

			Log.i("MAP", "onTap called with point : " + p);
			if (!playbackInProgress) {

				// The new entry is built from the tapped point only.
				final LocationResource locationResource = new LocationResource(
						p);
				final LocationResourceOverlayItem toDrop = new LocationResourceOverlayItem(
						locationResource);
				// Synced only when realtime sync is enabled and a network is available; otherwise
				// the entry goes to the database with a grey pin.
				toDrop.synced = latifyPreferences.isRealtimeSyncEnabled(context)
						&& Utils.isNetworkAvailable(context);
				toDrop.setMarker(toDrop.synced ? marker : non_synced_pin);
				// Appended at the end of both lists, keeping their positions paired.
				items.add(toDrop);
				allLocationResources.add(locationResource);
				populate();

				Thread t = new Thread() {
					public void run() {
						try {
							if (toDrop.synced) {
								Log.i("Latify",
										"Ontap - adding location in latitude");
								googleLatitudeLocationService
										.updateCurrentLocation(
												locationResource,
												locationResource.getTimestamp());
							} else {
								Log.i("Latify",
										"Ontap - adding location in database");
								db.updateCurrentLocation(locationResource,
										locationResource.getTimestamp());
							}
						} catch (GoogleLatitudeLocationServiceException e) {
							e.printStackTrace();
						}
					}
				};
				t.start();

			}

			// Taps are always consumed, even during replay when nothing is added.
			return (true);
		}

		private void trashCanGlow() {
			if (trashImage != null && trashImageGlow != null) {
				trashImage.setVisibility(View.GONE);
				trashImageGlow.setVisibility(View.VISIBLE);
			}
			// The flag is set even if the trash views are null, so release still opens the delete
			// dialog.
			itemDraggedToTrash = true;
		}

		private void trashCanNormal() {
			if (trashImage != null && trashImageGlow != null) {
				trashImage.setVisibility(View.VISIBLE);
				trashImageGlow.setVisibility(View.GONE);
			}
			itemDraggedToTrash = false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			boolean result = false;

			if (action == MotionEvent.ACTION_DOWN) {
				Log
						.i("MAP",
								"onTouchEvent called action down using coords : X= "
										+ x + " and Y= " + y);

				// ignore touches in the top-left corner, and drags while a replay runs
				if ((x < 30 && y < 40) || playbackInProgress) {
					return false;
				}
				draggingItem = false;
				// The first pin whose marker is hit is lifted; it leaves items so the drag image
				// stands in for it, but its entry stays in allLocationResources.
				for (LocationResourceOverlayItem item : items) {
					// screen coordinates of the item
					Point p = new Point(0, 0);
					map.getProjection().toPixels(item.getPoint(), p);

					if (hitTest(item, marker, x - p.x, y - p.y)) {
						result = true;
						itemSelectedForDrag = item;
						items.remove(itemSelectedForDrag);
						populate();
						startDragX = x;
						startDragY = y;
						startDragLocationResourceOverlayItem = item;
						Log.i("MAP", "startDragX = " + startDragX
								+ " and startDragY = " + startDragY);

						// Offsets are zeroed so the image is placed exactly on the pin's point,
						// then set to the finger's offset for later moves: pin at (100,200), press
						// at (105,190) gives (5,-10).
						xDragTouchOffset = 0;
						yDragTouchOffset = 0;

						setDragImagePosition(p.x, p.y);
						dragImage.setVisibility(View.VISIBLE);

						xDragTouchOffset = x - p.x;
						yDragTouchOffset = y - p.y;

						break;
					}

				}

			} else if (action == MotionEvent.ACTION_MOVE
					&& itemSelectedForDrag != null) {
				Log.i("MAP",
						"onTouchEvent called action move with draggingItem = "
								+ draggingItem + " and x=" + x + " and y=" + y);
				// The trash corner is x < 42 and y < 45 after the subtraction; a move to (20,30)
				// lights it, a move to (60,30) does not.
				if (((x - 32) < 10) && ((y - 35) < 10)) {
					trashCanGlow();
				} else {
					trashCanNormal();
				}
				draggingItem = true;
				setDragImagePosition(x, y);
				result = true;
			} else if (action == MotionEvent.ACTION_UP
					&& itemSelectedForDrag != null) {
				Log
						.i("MAP",
								"onTouchEvent called action up during drag with draggingItem = "
										+ draggingItem);

				if (itemDraggedToTrash) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder
							.setMessage(
									"Are you sure you want to delete this entry from the history?")
							.setCancelable(false).setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											try {
												// Deletes on the service in the background, then
												// from the list and the database by the same
												// timestamp.
												removeLocationHistoryEntryInBackground(itemSelectedForDrag
														.getLocationResource().getTimestampMs());
												allLocationResources
														.remove(itemSelectedForDrag
																.getLocationResource());
												db
														.removeLocationHistoryEntry(itemSelectedForDrag
																.getLocationResource()
																.getTimestampMs());
											} catch (Exception ex) {
												Utils
														.addErrorMsg(
																this,
																"Error removing history entry",
																ex);
											}
											items.remove(itemSelectedForDrag);
											populate();
											itemSelectedForDrag = null;
											dragImage.setVisibility(View.GONE);
											// set the trash icon to normal mode
											trashCanNormal();
											sortAllLocationResources();
											// Relies on selectedLocationResourceIndex still
											// pointing at a valid place after the entry is gone.
											navigateToPointAfterDelete();
										}
									}).setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											dragImage.setVisibility(View.GONE);
											Log
													.i(
															"MAP",
															"putting the marker back at x = "
																	+ startDragX
																	+ " and y = "
																	+ startDragY);
											final LocationResource locationResource = startDragLocationResourceOverlayItem
													.getLocationResource();

											// Only an entry that came from the service is written back
											// to it, on its own thread as above; the pin goes back at
											// its entry's index.
											if (startDragLocationResourceOverlayItem.synced) {
												Thread t = new Thread() {
													public void run() {
														try {
															googleLatitudeLocationService
																	.updatePastLocation(locationResource);
														} catch (GoogleLatitudeLocationServiceException e) {
															e.printStackTrace();
														}
													}
												};
												t.start();
											}

											// The pin goes back at its entry's position in
											// allLocationResources, which still holds that entry.
											items
													.add(allLocationResources.indexOf(locationResource),
															startDragLocationResourceOverlayItem);
											populate();
											itemSelectedForDrag = null;

											Log.i("MAP", "Dropped");
											trashCanNormal();
											map.invalidate();
											sortAllLocationResources();
										}
									});
					AlertDialog alert = builder.create();

					alert.show();
					result = true;
				} else {
					dragImage.setVisibility(View.GONE);

					// Subtracting the touch offset puts the pin's point where it was relative to
					// the finger: with offset (5,-10), a release at (155,190) drops the point at
					// (150,200).
					GeoPoint pt = map.getProjection().fromPixels(
							x - xDragTouchOffset, y - yDragTouchOffset);

					// The moved entry keeps its original timestamp and takes the new point, so the
					// service or database updates that entry.
					final LocationResource locationResource = new LocationResource(
							startDragLocationResourceOverlayItem
									.getLocationResource().getTimestampMs(), pt);
					final LocationResourceOverlayItem toDrop = new LocationResourceOverlayItem(
							locationResource);
					// As with a tap, the pin is grey when the move is kept in the database only.
					toDrop.synced = latifyPreferences.isRealtimeSyncEnabled(context)
							&& Utils.isNetworkAvailable(context);
					toDrop.setMarker(toDrop.synced ? marker : non_synced_pin);

					// Writes the move to the service when synced, otherwise to the database, off
					// the UI thread; failures are only printed.
					Thread thread = new Thread() {
						public void run() {
							try {
								if (toDrop.synced) {
									googleLatitudeLocationService
											.updatePastLocation(locationResource);
								} else {
									db.updatePastLocation(locationResource);
								}
							} catch (GoogleLatitudeLocationServiceException e) {
								e.printStackTrace();
							}

						}
					};
					thread.start();

					// The moved point takes the dragged entry's place in the list and among the pins.
					int index = allLocationResources
							.indexOf(startDragLocationResourceOverlayItem.getLocationResource());
					allLocationResources.set(index, locationResource);
					// The lifted pin left items on press, so inserting at index restores the
					// pairing of pin i with entry i.
					items.add(index, toDrop);
					populate();
					itemSelectedForDrag = null;

					Log.i("MAP", "Dropped at " + pt);

					result = true;
				}
			}

			// Unhandled events fall through to ItemizedOverlay.
			return (result || super.onTouchEvent(event, mapView));
		}

		// positions the drag image so that its bottom center follows the touch
		private void setDragImagePosition(int x, int y) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage
					.getLayoutParams();
			// Margins place the image's top-left: for a 32 by 40 image, zero offsets and a touch
			// at (100,200), the margins are (84,160).
			lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y
					- yDragImageOffset - yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
		}
	}

	/**
	 * Sorts entries by parsed millisecond timestamp, oldest first; Collections.sort is stable, so
	 * equal timestamps keep their order, and items is not reordered here.
	 */
	private void sortAllLocationResources() {
		Collections.sort(allLocationResources,
				new Comparator<LocationResource>() {
					public int compare(LocationResource object1,
							LocationResource object2) {
						Long ts1 = Long.parseLong(object1.getTimestampMs());
						Long ts2 = Long.parseLong(object2.getTimestampMs());

						return ts1.compareTo(ts2);
					}
				});
	}

}
