/*
 * Handles each broadcast from a periodic location poller. When a fix arrives it is filtered and,
 * if accepted, published; when none arrives it may trigger a one-shot network-provider fallback or
 * a timeout notification. onReceive rebuilds its preferences and services on every call and does
 * nothing unless an OAuth token is stored. An accepted fix goes to
 * UpdateLatitudeFromGpsLocationChange, to a UI broadcast, and to a background thread that geocodes
 * it, broadcasts it to the widget and saves it as the last known location. The static context,
 * preferences and location manager are shared with the static fallback listener, which feeds its
 * fix back into this receiver as a normal poll result.
 */
package com.torletec.latify.core.location.gps.poller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.torletec.latify.core.UpdateLatitudeFromGpsLocationChange;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Called to do processing of location updates.
 * 
 */
public class LocationReceiver extends BroadcastReceiver {
	/**
	 * Previous accepted fix, read from preferences on each receive; the base for the distance
	 * filter and for the elapsed time since the last fix.
	 */
	private LocationResource lastKnownLocation;
	private GoogleLatitudeLocationService googleLatitudeLocationService;
	private DBAdapter db;
	private FusionTableService fusionTableService;
	/**
	 * Static so the static fallback listener can send its broadcast with the context from the most
	 * recent onReceive.
	 */
	private static Context context;
	/**
	 * Kept static so the fallback listener can unregister itself from the same manager it was
	 * registered with.
	 */
	private static LocationManager backupLocationManager;

	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms; once the last fix is older than this, a fix is no longer
	 * dropped for being too close to it.
	 */
	private static final int DISTANCE_OVERRIDE_TIME = 1000 * 60 * 60 * 2;// 2 hrs

	private SharedPreferences prefs;
	private static LatifyPreferences latifyPreferences;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		latifyPreferences = new LatifyPreferences(prefs);

		// All work, including fallback and notifications, is skipped when no token is stored.
		if (latifyPreferences.isOAuthTokenPresent()) {
			googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(context);
			fusionTableService = new FusionTableService(context, latifyPreferences);
			db = DBAdapter.getInstance(context);
			lastKnownLocation = latifyPreferences.retrieveLastKnownLocation();
			backupLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The poller puts the fix under this key and leaves it empty when a poll fails; the
			// fallback listener reuses the same key so its fix takes the branch below that handles
			// a received fix.
			Location locFromGps = (Location) intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");
			String msg = null;
			if (locFromGps == null) {
				if (lastKnownLocation != null) {
					long gpsInterval = latifyPreferences.getGpsInterval();
					long difference = System.currentTimeMillis() - lastKnownLocation.getTimestamp();
					int threshold = latifyPreferences.getFallBackToCellAndWifiOnGpsFailure();
					Utils.logDebugMsg(this, "LocationReceiver : Received empty location - " + (difference / 1000)
							+ " seconds ago since last known location. Polling set to " + gpsInterval
							+ " interval. Threshold = " + threshold);
					msg = intent.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR");

					// Example: interval 300,000 ms and threshold 3 allow fallback once 2 × 300,000
					// = 600,000 ms have passed since the last fix.
					boolean enoughTimeElapsedForFallback = difference >= (threshold - 1) * gpsInterval;

					boolean wifiFallBackDone;
					if (latifyPreferences.isFallBackToCellAndWifiOnGpsFailure() && latifyPreferences.isGpsTrackingEnabled()
							&& enoughTimeElapsedForFallback) {
						Utils.logDebugMsg(this, "Doing a fallback to WIFI after " + (difference / 1000) + " seconds of not having a location");
						lookupLocationViaWifiOrCell();
						wifiFallBackDone = true;
					} else {
						Utils.logDebugMsg(this, "Not doing a fallback to WiFi after " + (difference / 1000) + " seconds of not having a location");
						wifiFallBackDone = false;
					}

					// With the same numbers, the timeout notification needs 3 × 300,000 = 900,000
					// ms, one interval later than the fallback point, and appears only when no
					// fallback was started.
					if (!wifiFallBackDone && latifyPreferences.isShowGpsTimeoutNotificationEnabled() && latifyPreferences.isGpsTrackingEnabled()) {
						// show timeout notification only when no fallback was
						// done and the last location is too old
						if (difference >= threshold * gpsInterval) {
							Utils.initializeGpsTimeoutNotification(context, 0, Utils.getIntervalTimeFormatted(difference / 1000) + " ago since last known location.");
						}
					}
				} else {
					// With no stored fix there is no age to measure, so only the notification is
					// possible and no fallback is attempted.
					if (latifyPreferences.isShowGpsTimeoutNotificationEnabled() && latifyPreferences.isGpsTrackingEnabled()) {
						Utils.logDebugMsg(this, "didn't found a storedLastKnownLocation : showing the timeout notification.");
						Utils.initializeGpsTimeoutNotification(context, 0, "no last known location recorded.");
					}
				}
			} else {

				Utils.logDebugMsg(this, "Loc From GPS timestamp = " + locFromGps.getTime() + " - " + Utils.getDateFormatted(locFromGps.getTime()));
				long currentTime = System.currentTimeMillis();
				Utils.logDebugMsg(this, "Current system timestamp = " + currentTime + " - " + Utils.getDateFormatted(currentTime));

				if (locFromGps.getExtras() != null) {
					Utils.logDebugMsg(this, "Extras from GPS is NOT empty - looping keys");
					Set<String> keySet = locFromGps.getExtras().keySet();
					for (String key : keySet) {
						Utils.logDebugMsg(this, key + " - " + locFromGps.getExtras().get(key));
					}
				} else {
					Utils.logDebugMsg(this, "Extras from GPS is empty");
				}

				LocationResource locationResource = new LocationResource(locFromGps);

				// Broadcom workaround starts here for leap year
				if (latifyPreferences.isBroadcomLeapYearWorkaround()) {
					// Replaces the fix's own time with the device's current wall-clock time in
					// milliseconds, so later age checks use local time.
					String timestampMs = String.valueOf(System.currentTimeMillis());
					locationResource.setTimestampMs(timestampMs);
					Utils.logDebugMsg(this, "Broadcom workaround : Changing the location timestamp from GPS location to current location");
				} else {
					Utils.logDebugMsg(this, "Using the time from the GPS location");
				}
				// wrong leap year workaround ends here

				Utils.logDebugMsg(this, "LocationReceiver : Received location : " + locationResource);

				boolean realtimeSyncEnabled = latifyPreferences.isRealtimeSyncEnabled(this.context);
				long minTime = latifyPreferences.getGpsInterval();
				long minDistance = latifyPreferences.getMinimumDistance();
				long preferredAccuracy = latifyPreferences.getPreferredAccuracy();
				boolean distanceOK;
				float calculatedDistance = 0.0f;

				// A first fix has nothing to compare against and always passes the distance check.
				if (lastKnownLocation == null) {
					distanceOK = true;
				} else {
					calculatedDistance = locationResource.distanceBetween(lastKnownLocation);
					Utils.logDebugMsg(this, "Distance between previous location = " + calculatedDistance + "( minDistance = " + minDistance + ")");
					if (calculatedDistance > minDistance) {
						distanceOK = true;
					} else {
						distanceOK = false;
					}
				}

				boolean accuracyOK;
				// A preferred accuracy of 0 accepts any fix; otherwise, e.g. with 50 preferred, a
				// fix reporting 80 is rejected.
				if (latifyPreferences.getPreferredAccuracy() == 0) {
					accuracyOK = true;
				}else{
					if (locationResource.getAccuracy() <= preferredAccuracy) {
						accuracyOK = true;
					} else {
						accuracyOK = false;
					}
				}

				// Example: minimum distance 100, moved 40, last fix 30 minutes old gives a skip;
				// the same move with a 3 hour old fix falls through to the accuracy check.
				// Distance is tested before accuracy, so a close fix is dropped whatever its
				// accuracy.
				if ( (lastKnownLocation != null) && !distanceOK
						&& ((System.currentTimeMillis() - lastKnownLocation.getTimestamp()) < DISTANCE_OVERRIDE_TIME)) {
					Utils.logDebugMsg(this, "Not updating location - " + calculatedDistance + " < " + minDistance + " and time diff = "
							+ (System.currentTimeMillis() - lastKnownLocation.getTimestamp()));
				} else if (accuracyOK) {
					Utils.logDebugMsg(this, "Updating location as accuracy = " + locationResource.getAccuracy() + " <= " + preferredAccuracy);

					// Hands the accepted fix, with the database and both services, to the update
					// step together with the real-time sync flag read above.
					new UpdateLatitudeFromGpsLocationChange(context, db, googleLatitudeLocationService, fusionTableService, locationResource,
							realtimeSyncEnabled).execute();

					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					final Context ctx = context;
					// Geocoding runs on its own thread; the last known location is only replaced
					// when this thread reaches its final step, so a receive before then still
					// compares against the previous fix.
					Thread t = new Thread() {
						public void run() {
							String locationResourceAsString = null;
							String locationResourceCityLevelAsString = null;

							try {
								Utils.removeNotification(ctx);

								double latitude = locationResource.getLatitude();
								double longitude = locationResource.getLongitude();
								Geocoder gc = new Geocoder(ctx);

								// Reverse geocoding, asking for at most two addresses, happens
								// only with real-time sync on; otherwise fixed placeholder text is
								// stored.
								if (latifyPreferences.isRealtimeSyncEnabled(ctx)) {
									List<Address> fromLocation = gc.getFromLocation(latitude, longitude,2);
									Utils.logDebugMsg(this, "LocationReceiver - converting locationResource");
									GeoAddress geoAddressFromLocation = Utils.getGeoAddressFromLocation(fromLocation);
									locationResourceAsString = geoAddressFromLocation.toString();
									locationResourceCityLevelAsString = geoAddressFromLocation.toCityLevelString();
								} else {
									locationResourceAsString = "No address info retrieved";
									locationResourceCityLevelAsString = locationResourceAsString;
								}
								
								// The polling notification shows the poll interval, the fix time,
								// the preferred provider and the address text.
								if (latifyPreferences.isShowPollingNotificationEnabled() && latifyPreferences.isGpsTrackingEnabled()) {
									String preferredLocationProvider = latifyPreferences.getPreferredLocationProvider(locationManager);
									Utils.initializeNotification(ctx, minTime, locationResource.getTimestamp(), preferredLocationProvider,
											locationResourceAsString);
								}
							} catch (Exception ex) {
								Utils.addErrorMsg(this, "Error geocoding address", ex);
								locationResourceAsString = "Error geocoding address";
								locationResourceCityLevelAsString = locationResourceAsString;
							}

							Utils.logDebugMsg(this, "Sending location " + locationResource + " to widget");

							Intent uiIntent = new Intent("com.torletec.latify.intent.send.location.to.widget");
							uiIntent.putExtra("com.torletec.latify.intent.extra.location", locationResource);
							uiIntent.putExtra("com.torletec.latify.intent.extra.location.as.string", locationResourceAsString);
							ctx.sendBroadcast(uiIntent);

							// Add this location to the storedLocationPrefs -
							// used to display in View
							Utils.logDebugMsg(this, "Storing last known location : " + locationResource + " - " + locationResourceAsString + " - "
									+ locationResourceCityLevelAsString);
							latifyPreferences.storeLastKnownLocation(locationResource, locationResourceAsString, locationResourceCityLevelAsString);
						}
					};
					t.start();

					// Sent right away without address text, while the widget broadcast above
					// carries the address once geocoding ends.
					Intent uiIntent = new Intent("com.torletec.latify.intent.send.location.to.ui");
					uiIntent.putExtra("com.torletec.latify.intent.extra.location", locationResource);
					context.sendBroadcast(uiIntent);
					// Makes the CSV row of the accepted fix the line logged below; rejected fixes
					// leave msg unset.
					msg = locationResource.toCsvString();
				} else {
					Utils.logDebugMsg(this, "Not updating location as accuracy = " + locationResource.getAccuracy() + " <= " + preferredAccuracy);
				}
			}

			// msg stays null when no fix arrived and either no last fix was stored or the poll
			// carried no error text, and when a received fix was rejected.
			if (msg == null) {
				Utils.logDebugMsg(this, "LocationReceiver : Invalid broadcast received");
			} else {
				logLocationChangeToExternalStorage(msg);
			}
		} else {
			Utils.logDebugMsg(this, "LocationReceiver : Ignoring receive as user logged out.");
		}
	}

	/**
	 * Static, so that the fallback request of each failed poll replaces the one before it.
	 */
	private static LocationListener listener = new LocationListener() {
		// Re-sends the network fix to this receiver so it is filtered and published like a normal
		// poll result, unless tracking was turned off meanwhile.
		public void onLocationChanged(Location currentLocation) {
			if (latifyPreferences.isGpsTrackingEnabled()) {
				Utils.logDebugMsg(this, "found location via fallback update via WIFI");

				Intent i = new Intent(context, LocationReceiver.class);
				i.putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", currentLocation);
				context.sendBroadcast(i);
			} else {
				Utils.logDebugMsg(this, "Skipping location update - user must have switched profile");
			}
			// Unregisters after the first fix, so each fallback delivers at most one location.
			backupLocationManager.removeUpdates(this);
		}

		public void onProviderDisabled(String provider) {
			Utils.logDebugMsg(this, "onProviderDisabled : " + provider);
		}

		public void onProviderEnabled(String provider) {
			Utils.logDebugMsg(this, "onProviderEnabled : " + provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Utils.logDebugMsg(this, "onStatusChanged : " + status);
		}
	};

	private void lookupLocationViaWifiOrCell() {
		Utils.logDebugMsg(this, "requesting fallback location update via WIFI");
		// Zero minimum time and distance ask for the next network fix as soon as one is available.
		backupLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
	}

	private void logLocationChangeToExternalStorage(String row) {
		if (latifyPreferences.isLocationChangedLoggedToSdCard()) {
			try {
				File directory = Environment.getExternalStorageDirectory();
				File file = new File(directory, "LocationLog.txt");
				// Appends when the file already exists and creates it otherwise; each call writes
				// one row followed by a newline.
				BufferedWriter out = new BufferedWriter(new FileWriter(file.getAbsolutePath(), file.exists()));
				out.write(row);
				out.write("\n");
				out.close();
			} catch (IOException e) {
				Utils.addErrorMsg(this, "Exception appending to log file", e);
			}
		}
	}
}
