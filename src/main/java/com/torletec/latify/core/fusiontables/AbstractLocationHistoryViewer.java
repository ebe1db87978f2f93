/*
 * Shows a list of location resources as pins on a map, lets the user pick one with a seek bar and
 * can replay the route pin by pin. A subclass supplies the layout through getContentViewId and
 * fills allLocationResources and the parallel allLocationResourcesAsString. The seek bar progress
 * is an index into allLocationResources. navigateToLocationResource and the ReplayRouteOnMap task
 * both turn an index into a map move, a pin text and a highlighted marker. The task runs on a
 * background thread and posts its UI work back. It shares playbackInProgress,
 * playbackRequestedToStop and selectedLocationResourceIndex with the UI thread.
 */
package com.torletec.latify.core.fusiontables;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractLocationHistoryViewer extends MapActivity {
	private MapView map;
	private MapController mc;
	protected SeekBar seekBar;
	private ImageView stop;
	private ImageView play;
	private Drawable synced_pin;
	/**
	 * Backing list of SitesOverlay. highlightMarker matches an item's position here against a
	 * location index, so with all markers shown the items must be in the same order as
	 * allLocationResources.
	 */
	private ArrayList<LocationResourceOverlayItem> items = new ArrayList<LocationResourceOverlayItem>();
	private TextView pinInfoText;
	protected List<LocationResource> allLocationResources;
	/**
	 * Display text for each entry of allLocationResources at the same index; when a lookup here
	 * throws, callers fall back to a numbered "Location n/total" text.
	 */
	protected List<String> allLocationResourcesAsString;
	private SharedPreferences prefs;
	private LatifyPreferences latifyPreferences;

	private FusionTableService fusionTableService;

	/**
	 * Volatile because the UI thread writes these flags while the replay task reads them from its
	 * background thread.
	 */
	private volatile boolean playbackRequestedToStop = false;
	private volatile boolean playbackInProgress = false;
	/**
	 * When false, the overlay is cleared on each navigation step and holds only the selected
	 * location.
	 */
	private boolean showAllMarkers = true;
	/**
	 * Pause in milliseconds between replay steps; reloaded from preferences on every playRoute.
	 */
	private int replaySpeed = 300;
	private ReplayRouteOnMap replayRouteOnMap;
	/**
	 * Index the replay starts from; written by the seek bar, by navigation and by the replay task
	 * as it advances.
	 */
	private Integer selectedLocationResourceIndex = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		// Preferences are created before the service that takes them, and the map before its
		// overlay.
		super.onCreate(icicle);
		setContentView(getContentViewId());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		latifyPreferences = new LatifyPreferences(prefs);
		fusionTableService = new FusionTableService(this, latifyPreferences);
		synced_pin = getResources().getDrawable(R.drawable.pin_red);
		map = (MapView) findViewById(R.id.map);
		mc = map.getController();
		SitesOverlay itemizedoverlay = new SitesOverlay(this, synced_pin);
		// The overlay is the first in the list; later code casts getOverlays().get(0) to
		// SitesOverlay, so it must stay at position 0.
		map.getOverlays().add(itemizedoverlay);

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		stop = (ImageView) findViewById(R.id.stop);
		play = (ImageView) findViewById(R.id.play);

		synced_pin = getResources().getDrawable(R.drawable.pin_red);
		pinInfoText = (TextView) findViewById(R.id.pin_info);
		stop = (ImageView) findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlayRoute();
			}
		});
		play = (ImageView) findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playRoute();
			}
		});

	}

	protected MapView getMap() {
		return map;
	}

	protected MapController getMapController() {
		return mc;
	}

	protected FusionTableService getFusionTableService() {
		return fusionTableService;
	}

	protected LatifyPreferences getLatifyPreferences() {
		return latifyPreferences;
	}

	protected boolean isPlaybackInProgress() {
		return playbackInProgress;
	}

	protected void disablePlayControls() {
		play.setEnabled(false);
		stop.setEnabled(false);
		seekBar.setEnabled(false);
	}

	protected void enablePlayControls() {
		play.setEnabled(true);
		stop.setEnabled(true);
		seekBar.setEnabled(true);
	}

	protected void navigateToPoint(GeoPoint p, boolean zoom, String title, String msg) {
		Utils.logDebugMsg(this, "navigateToPoint " + p.getLatitudeE6() + " - " + p.getLongitudeE6());
		// animateTo is followed by setCenter, so the map ends centred on p at once; zoom level 16
		// is applied only when requested.
		getMapController().animateTo(p);
		getMapController().setCenter(p);
		if (zoom)
			getMapController().setZoom(16);
		getMap().invalidate();
	}

	protected void navigateToLocationResource(int index) {
		// Requires allLocationResources to be non-null; an index outside the list (e.g. 5 for five
		// entries) or a running playback only logs.
		if (index >= 0 && index < allLocationResources.size() && !playbackInProgress) {
			Utils.logDebugMsg(this, "Navigating to resource with index " + index);
			LocationResource locationResource = allLocationResources.get(index);
			// Degrees are scaled to microdegrees and truncated, e.g. 52.1234567 becomes 52123456.
			GeoPoint p = new GeoPoint((int) (locationResource.getLatitude() * 1E6), (int) (locationResource.getLongitude() * 1E6));
			Utils.logDebugMsg(this, "found " + locationResource.getLatitude() + " - " + locationResource.getLongitude());
			try {
				// Any exception while building the text, such as a null or shorter text list,
				// falls back to the numbered format.
				pinInfoText.setText(getPinInfoTextOnSuccess(index, locationResource));
			} catch (Exception e) {
				pinInfoText.setText(getPinInfoTextOnFailure(index, locationResource));
			}
			if (!showAllMarkers) {
				SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
				sitesOverlay.clear();
				sitesOverlay.addLocation(locationResource, true);
			}
			// highlightMarker also sets the seek bar progress, which fires onProgressChanged with
			// the same index.
			highlightMarker(index);
			mc.animateTo(p);
			selectedLocationResourceIndex = index;
			Utils.logDebugMsg(this, "selectedLocationResourceIndex = " + selectedLocationResourceIndex);
		} else {
			Utils.logDebugMsg(this, "Not navigating to index " + index);
		}

	}

	/**
	 * Recolours every item: green for the item at index (or for every item in single-marker mode),
	 * red for online items, grey for offline ones. Each new drawable takes the bounds of the
	 * current marker so size and anchor stay the same. Called only on the UI thread, which draws
	 * the overlay.
	 */
	private void highlightMarker(int index) {
		seekBar.setProgress(index);
		int i = 0;
		for (LocationResourceOverlayItem overlay : items) {
			// In single-marker mode the one pin shown is the selected location.
			if (i == index || !showAllMarkers) {
				Utils.logDebugMsg(this, "marker with index " + index + " is highlighted");
				Drawable d = getResources().getDrawable(R.drawable.pin_green);
				Rect copyBounds = overlay.getMarker(0).copyBounds();
				d.setBounds(copyBounds);
				overlay.setMarker(d);
			} else {
				if (overlay.isOnline()) {
					Drawable d = getResources().getDrawable(R.drawable.pin_red);
					Rect copyBounds = overlay.getMarker(0).copyBounds();
					d.setBounds(copyBounds);
					overlay.setMarker(d);
				} else {
					Drawable d = getResources().getDrawable(R.drawable.pin_grey);
					Rect copyBounds = overlay.getMarker(0).copyBounds();
					d.setBounds(copyBounds);
					overlay.setMarker(d);
				}
			}
			i++;
		}
		SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
		// Re-populates the overlay so the changed markers are picked up.
		sitesOverlay.refresh();
	}

	/**
	 * The guard keeps a second task from starting while one runs. The stop flag is cleared before
	 * execute so the new task does not see an earlier stop request.
	 */
	public void playRoute() {
		if (!playbackInProgress) {
			Utils.logDebugMsg(this, "starting route playback");
			playbackInProgress = true;
			playbackRequestedToStop = false;
			replaySpeed = latifyPreferences.getReplaySpeed();
			replayRouteOnMap = new ReplayRouteOnMap();
			replayRouteOnMap.execute();
			map.invalidate();
			stop.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
		} else {
			Utils.logDebugMsg(this, "route playback already in progress");
		}
	}

	private void stopPlayRoute() {
		Utils.logDebugMsg(this, "request to stop route playback");
		// The flag stops the loop at its next check. SystemClock.sleep does not end early on
		// interrupt, so a stop can take up to replaySpeed ms to be seen.
		playbackRequestedToStop = true;

		if (replayRouteOnMap != null && !replayRouteOnMap.isCancelled()) {
			replayRouteOnMap.cancel(true);
		}
		playbackInProgress = false;

		// A cancelled AsyncTask does not reach onPostExecute, so the buttons are swapped back
		// here, and the flag is cleared at once: the seek bar navigates right after a stop.
		stop.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
	}

	/**
	 * Required by MapActivity; no route is reported as displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	private String getPinInfoTextOnFailure(int replayIndex, LocationResource locationResource) {
		// Example: index 2 of 10 entries gives "Location 3/10 at" followed by the formatted date.
		return "Location " + (replayIndex + 1) + "/" + allLocationResources.size() + " at " + locationResource.getDateFormatted();
	}

	private String getPinInfoTextOnSuccess(int replayIndex, LocationResource locationResource) {
		return allLocationResourcesAsString.get(replayIndex) + " at " + locationResource.getDateFormatted();
	}

	public abstract int getContentViewId();

	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// Remembers whether playback was running when the drag began, so releasing the thumb can
		// resume it.
		boolean playbackInProgressDuringStartTrackingTouch = false;

		@Override
		public void onProgressChanged(SeekBar seekBar, int index, boolean fromUser) {
			Utils.logDebugMsg(this, "onProgressChanged : " + index + " (" + fromUser + ")");
			selectedLocationResourceIndex = index;
			try {
				LocationResource locationResource = allLocationResources.get(index);
				try {
					pinInfoText.setText(getPinInfoTextOnSuccess(index, locationResource));
				} catch (Exception e) {
					pinInfoText.setText(getPinInfoTextOnFailure(index, locationResource));
				}
			} catch (Exception ex) {
				Utils.addErrorMsg(this, "Error during onProgressChanged", ex);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Read before stopPlayRoute clears playbackInProgress, otherwise the resume state
			// would always be false.
			playbackInProgressDuringStartTrackingTouch = playbackInProgress;
			Utils.logDebugMsg(this, "onStartTrackingTouch");
			stopPlayRoute();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Utils.logDebugMsg(this, "onStopTrackingTouch");
			// This navigation works only because stopPlayRoute already cleared playbackInProgress.
			navigateToLocationResource(seekBar.getProgress());

			if (playbackInProgressDuringStartTrackingTouch) {
				// Playback resumes from the released index, since selectedLocationResourceIndex
				// now holds it.
				playRoute();
			}
		}
	};

	/**
	 * Keeps its own pin so getMarker returns the drawable last set, with the item's state applied;
	 * online picks red over grey in highlightMarker.
	 */
	private class LocationResourceOverlayItem extends OverlayItem {
		private Drawable pin;
		private boolean online;

		public LocationResourceOverlayItem(LocationResource locationResource, Drawable pin, boolean online) {
			super(new GeoPoint((int) (locationResource.getLatitude() * 1E6), (int) (locationResource.getLongitude() * 1E6)), "Time : "
					+ locationResource.getDateFormatted(), "Lat: " + locationResource.getLatitude() + " Lng: " + locationResource.getLongitude());
			this.pin = pin;
			this.online = online;
		}

		@Override
		public void setMarker(Drawable marker) {
			super.setMarker(marker);
			this.pin = marker;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			setState(pin, stateBitset);
			return pin;
		}

		public boolean isOnline() {
			return online;
		}

	}

	/**
	 * Steps through allLocationResources from the selected index, moving the map and publishing
	 * the pin text for each element. It pauses replaySpeed ms between steps and clears
	 * playbackInProgress on exit, unless it was cancelled.
	 */
	private class ReplayRouteOnMap extends AsyncTask<Uri, String, Void> {

		/**
		 * Counts the elements visited, 1-based; the element being handled is at replayIndex - 1.
		 */
		int replayIndex = 0;

		@Override
		protected Void doInBackground(Uri... params) {
			if (allLocationResources != null) {
				replayIndex = 0;
				for (LocationResource locationResource : allLocationResources) {
					replayIndex++;
					// Skips entries until the count passes the selected index. With index 3,
					// elements 0 to 2 are skipped and element 3 is shown first, so replay begins
					// with the selected location itself.
					if (replayIndex > selectedLocationResourceIndex) {
						// A cancelled task stops too, even when a newer playback reset the flag.
						if (!playbackRequestedToStop && !isCancelled()) {
							final LocationResource replayedLocationResource = locationResource;
							final int index = replayIndex - 1;
							// Kept current so a stop followed by play resumes at the last shown
							// location.
							selectedLocationResourceIndex = replayIndex - 1;
							Utils.logDebugMsg(this, "selectedLocationResourceIndex = " + selectedLocationResourceIndex);
							final GeoPoint p = new GeoPoint((int) (locationResource.getLatitude() * 1E6), (int) (locationResource.getLongitude() * 1E6));
							Utils.logDebugMsg(this, "found " + selectedLocationResourceIndex + " / " + allLocationResources.size() + " - "
									+ locationResource.getLatitude() + " - " + locationResource.getLongitude());
							// The overlay, its markers, the seek bar and the map are changed on the UI
							// thread, which also draws them.
							runOnUiThread(new Runnable() {
								public void run() {
									if (!showAllMarkers) {
										SitesOverlay sitesOverlay = (SitesOverlay) map.getOverlays().get(0);
										sitesOverlay.clear();
										sitesOverlay.addLocation(replayedLocationResource, true);
									}
									highlightMarker(index);
									try {
										mc.animateTo(p);
									} catch (Exception ex) {
										Utils.addErrorMsg(this, "Error during animateTo in history map", ex);
									}
								}
							});
							try {
								// publishProgress delivers the text to onProgressUpdate, which
								// sets it on the UI thread.
								publishProgress(allLocationResourcesAsString.get(replayIndex - 1) + " at " + locationResource.getDateFormatted());
							} catch (Exception e) {
								publishProgress(getPinInfoTextOnFailure(replayIndex - 1, locationResource));
							}
							SystemClock.sleep(replaySpeed);
						} else {
							Utils.logDebugMsg(this, "request to stop route playback confirmed");
							// playbackInProgress is cleared on both exits, so playRoute can start
							// again; a cancelled task leaves it to stopPlayRoute and a newer playback.
							if (!isCancelled()) {
								playbackInProgress = false;
							}
							return null;
						}
					}
				}
			}
			Utils.logDebugMsg(this, "route playback finished");
			// A cancelled task leaves playbackInProgress alone, so a playback started after the
			// stop is not marked finished by this old task.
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
			stop.setVisibility(View.GONE);
			play.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the outer items list. itemsSize must be updated before each populate, because populate
	 * reads size() and then calls createItem for each index.
	 */
	protected class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private Drawable marker = null;
		private int itemsSize = 0;
		private Context context;

		public SitesOverlay(Context context, Drawable marker) {
			super(marker);
			Utils.logDebugMsg(this, "SitesOverlay constructor called with marker " + marker);
			this.marker = marker;
			this.context = context;
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return (items.get(index));
		}

		public void addOverlay(LocationResourceOverlayItem overlay) {
			items.add(overlay);
			itemsSize = items.size();
			// Clears the focused item so populate does not keep focus on an index that may no
			// longer match.
			setLastFocusedIndex(-1);
			populate();
		}

		public void addLocation(LocationResource locationResource, boolean online) {
			LocationResourceOverlayItem overlayItem;
			if (online) {
				// Each new pin is bound to its intrinsic size and anchored at its bottom centre,
				// so the tip sits on the location.
				overlayItem = new LocationResourceOverlayItem(locationResource, getMarker(R.drawable.pin_red), true);
			} else {
				overlayItem = new LocationResourceOverlayItem(locationResource, getMarker(R.drawable.pin_grey), false);
			}
			items.add(overlayItem);
			itemsSize = items.size();
			setLastFocusedIndex(-1);
			populate();
		}

		public void refresh() {
			// Re-reads items after their markers changed, without changing the list.
			populate();
		}

		public void removeOverlay(LocationResourceOverlayItem overlay) {
			items.remove(overlay);
			itemsSize = items.size();
			populate();
		}

		public void clear() {
			items.clear();
			itemsSize = 0;
			populate();
		}

		public LocationResourceOverlayItem getOverlay(int index) {
			return items.get(index);
		}

		@Override
		public int size() {
			return (itemsSize);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			try {
				// Any exception from drawing is swallowed, so a bad item does not stop the map
				// from drawing.
				super.draw(canvas, mapView, shadow);
			} catch (Exception e) {
				// drawing errors are ignored
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
			Utils.logDebugMsg(this, "onKeyDown : " + keyCode + " - " + event);
			return super.onKeyDown(keyCode, event, mapView);
		}

		private Drawable getMarker(int resource) {
			Drawable marker = getResources().getDrawable(resource);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			boundCenterBottom(marker);
			return marker;
		}

	}

	/**
	 * Sorts in place by numeric timestamp, ascending. Comparing numbers puts "900" before "1700",
	 * where string order would not. A null or non-numeric timestamp makes parseLong throw, and the
	 * sort fails.
	 */
	protected void sortAllLocationResources(List<LocationResource> locationResources) {
		Collections.sort(locationResources, new Comparator<LocationResource>() {

			@Override
			public int compare(LocationResource object1, LocationResource object2) {
				Long ts1 = Long.parseLong(object1.getTimestampMs());
				Long ts2 = Long.parseLong(object2.getTimestampMs());
				return ts1.compareTo(ts2);
			}
		});
	}
}
