/*
 * Handles each alarm broadcast by working out the most up-to-date location and publishing it. On a
 * background thread, and only when an OAuth token is present, it weighs the current location from
 * the latitude location service, the newest database record, and the last known location kept in
 * the preferences. The chosen location is written through the latitude service, the fusion table
 * or the database, shown in a polling notification if enabled, and broadcast to the app's UI and
 * widget.
 */
package com.torletec.latify.core.location.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationServiceException;
import com.torletec.latify.core.latitude.service.LatifyLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.http.HttpResponseException;

import java.util.List;

public class ReoccuringLocationUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Utils.logDebugMsg(this, "CurrentLocationUpdateRefresh - onReceive Called");

		new Thread() {
			// The anonymous thread's field initialisers run while the object is constructed, so
			// preferences, services and the database handle are set up on the receiver's thread;
			// only run executes in the background.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final LatifyPreferences latifyPreferences = new LatifyPreferences(prefs);
			final LatifyLocationService googleLatitudeLocationService = Utils
					.createGoogleLatitudeLocationService(context);
			final FusionTableService fusionTableService = new FusionTableService(context, latifyPreferences);
			final long minTime = latifyPreferences.getGpsInterval();
			final LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			final long currentTimestamp = System.currentTimeMillis();
			final DBAdapter db = DBAdapter.getInstance(context);

			@Override
			public void run() {
				// Without a token nothing is opened, fetched, stored or broadcast.
				if (Utils.isOAuthTokenPresent(context)) {
					db.open();
					try {
						boolean networkAvailable = Utils.isNetworkAvailable(context);
						// Newest record still waiting for sync; it is the offline candidate while
						// the network is up.
						LocationResource currentLocationOffline = db.getMostRecentLocationToBeSynced();
						// Last location kept in the preferences; the fallback when no other
						// candidate exists.
						LocationResource localPrefLocationOffline = latifyPreferences.retrieveLastKnownLocation();
						LocationResource currentLocationOnline;
						LocationResource mostUpToDateLocation;

						Utils.logDebugMsg(this, "CurrentLocationUpdateRefresh required at "
								+ Utils.getTimeOnlyFormatted(currentTimestamp));
						if (networkAvailable) {
							try {
								currentLocationOnline = googleLatitudeLocationService.getCurrentLocation();
							} catch (Exception ex) {
								// A failed fetch also discards the offline candidate, so the code
								// falls through to the preferences location below.
								Utils.addErrorMsg(this, "Error retrieving current location in alarm", ex);
								currentLocationOnline = null;
								currentLocationOffline = null;
							}

							if (currentLocationOnline != null) {
								if (currentLocationOffline != null) {
									// The newer timestamp wins and a tie goes to the offline
									// record; the winner is pushed out and then copied with the
									// current time as its timestamp.
									if (currentLocationOnline.getTimestamp() > currentLocationOffline.getTimestamp()) {
										Utils.logDebugMsg(this, "online location is more recent then offline sync");
										updateCurrentLocationWhenNetworkAvailable(currentLocationOnline,
												currentTimestamp);
										mostUpToDateLocation = new LocationResource(currentLocationOnline,
												String.valueOf(currentTimestamp));
									} else {
										Utils.logDebugMsg(this, "offline sync location is more recent then online location");
										updateCurrentLocationWhenNetworkAvailable(currentLocationOffline,
												currentTimestamp);
										mostUpToDateLocation = new LocationResource(currentLocationOffline,
												String.valueOf(currentTimestamp));
									}
								} else {
									Utils.logDebugMsg(this, "no offline sync records available, using online location");
									updateCurrentLocationWhenNetworkAvailable(currentLocationOnline, currentTimestamp);
									mostUpToDateLocation = new LocationResource(currentLocationOnline,
											String.valueOf(currentTimestamp));
								}
							} else {
								// Reached with an offline candidate only when the fetch returned
								// null without throwing, since a throw cleared that candidate.
								if (currentLocationOffline != null) {
									Utils.logDebugMsg(this, "could not find currentlocation although connection is present");
									updateCurrentLocationWhenNetworkAvailable(currentLocationOffline, currentTimestamp);
									// Unlike the branches above, this record keeps its own
									// timestamp instead of being restamped.
									mostUpToDateLocation = currentLocationOffline;
								} else if (localPrefLocationOffline != null) {
									// The preferences location goes straight to the database,
									// regardless of the realtime-sync setting.
									db.updateCurrentLocation(localPrefLocationOffline, currentTimestamp);
									mostUpToDateLocation = localPrefLocationOffline;
								} else {
									Utils.logDebugMsg(this, "no location could be found to update");
									mostUpToDateLocation = null;
								}

							}
						} else {
							Utils.logDebugMsg(this, "no internet connectivity .... using offline location");
							// Without network the candidate is the newest record in the database,
							// not only the newest unsynced one.
							currentLocationOffline = db.getMostRecentLocationInDb();
							if (currentLocationOffline != null) {
								if (localPrefLocationOffline != null){
									// The preferences location wins only if strictly newer, and it
									// is stored without restamping; otherwise the database record
									// is stored and a restamped copy is used.
									if (localPrefLocationOffline.getTimestamp() > currentLocationOffline.getTimestamp()) {
										Utils.logDebugMsg(this, "localPref location is more recent then offline sync");
										db.updateCurrentLocation(localPrefLocationOffline, currentTimestamp);
										mostUpToDateLocation =  localPrefLocationOffline;
									} else {
										Utils.logDebugMsg(this, "updating last known location with offline");
										db.updateCurrentLocation(currentLocationOffline, currentTimestamp);
										mostUpToDateLocation = new LocationResource(currentLocationOffline,
												String.valueOf(currentTimestamp));
									}
								}else{
									Utils.logDebugMsg(this, "updating last known location with offline");
									db.updateCurrentLocation(currentLocationOffline, currentTimestamp);
									mostUpToDateLocation = new LocationResource(currentLocationOffline,
											String.valueOf(currentTimestamp));
								}

							} else if(localPrefLocationOffline != null){
								db.updateCurrentLocation(localPrefLocationOffline, currentTimestamp);
								mostUpToDateLocation = new LocationResource(localPrefLocationOffline,
										String.valueOf(currentTimestamp));
							}else{
								Utils.logDebugMsg(this, "no location could be found to update");
								mostUpToDateLocation = null;
							}
						}

						// The notification needs a location plus both the polling-notification and
						// GPS-tracking preferences; in every other case it is removed.
						if (mostUpToDateLocation != null && latifyPreferences.isShowPollingNotificationEnabled()
								&& latifyPreferences.isGpsTrackingEnabled()) {

							Geocoder gc = new Geocoder(context);
							double latitude = mostUpToDateLocation.getLatitude();
							double longitude = mostUpToDateLocation.getLongitude();
							String locationResourceAsString;
							// Reverse geocoding asks for at most two addresses and is only tried
							// with realtime sync enabled; otherwise fixed placeholder text is
							// shown.
							if (latifyPreferences.isRealtimeSyncEnabled(context)) {
								List<Address> fromLocation = gc.getFromLocation(latitude, longitude, 2);
								Utils.logDebugMsg(this, "converting locationResource");
								locationResourceAsString = Utils.getGeoAddressFromLocation(fromLocation).toString();
							} else {
								locationResourceAsString = "No address info retrieved";
							}

						Utils.initializeNotification(context, minTime, mostUpToDateLocation.getTimestamp(),
								latifyPreferences.getPreferredLocationProvider(locationManager), locationResourceAsString);
						} else {
							Utils.removeNotification(context);
						}

						// send the current location to the UI
						Utils.logDebugMsg(this, "Sending location " + mostUpToDateLocation + " to ui");
						Intent uiIntent = new Intent("com.torletec.latify.intent.send.location.to.ui");
						// setPackage keeps both broadcasts inside this app; the location extra is
						// null when no location was found.
						uiIntent.setPackage(context.getPackageName());
						uiIntent.putExtra("com.torletec.latify.intent.extra.location", mostUpToDateLocation);
						context.sendBroadcast(uiIntent);

						// send the current location to the widget itself
						Utils.logDebugMsg(this, "Sending location " + mostUpToDateLocation + " to widget");
						Intent widgetIntent = new Intent("com.torletec.latify.intent.send.location.to.widget");
						widgetIntent.setPackage(context.getPackageName());
						widgetIntent.putExtra("com.torletec.latify.intent.extra.location", mostUpToDateLocation);
						// The widget always receives an empty address string.
						widgetIntent.putExtra("com.torletec.latify.intent.extra.location.as.string", "");
						context.sendBroadcast(widgetIntent);
					} catch (Exception e) {
						// Any exception in the decision, the notification or the broadcasts ends
						// this run after logging, so broadcasts after the failure point are not
						// sent.
						Utils.addErrorMsg(this, "Error updating location in alarm - storing it in database", e);

					}

				} else {
					// user is logged out -> just don't do a thing
					Utils.logDebugMsg(this, "not updating re-occuring location because user is logged out.");
				}
			}

			// With realtime sync on, the location goes to the latitude service, falling back to
			// the database if that throws, and a copy restamped with currentTimestamp is inserted
			// into the fusion table, whose errors are only logged. With realtime sync off it only
			// goes to the database.
			private void updateCurrentLocationWhenNetworkAvailable(LocationResource currentLocationOnline,
					long currentTimestamp) throws GoogleLatitudeLocationServiceException {
				if (latifyPreferences.isRealtimeSyncEnabled(context)) {
					try {
						Utils.logDebugMsg(this, "Updating location to Latitude");
						googleLatitudeLocationService.updateCurrentLocation(currentLocationOnline, currentTimestamp);
					} catch (GoogleLatitudeLocationServiceException e) {
						Utils.logDebugMsg(this, "Errur during update location to Latitude, using DB fallback");
						db.updateCurrentLocation(currentLocationOnline, currentTimestamp);
					}
					try {
						try {
							fusionTableService.insertLocationIntoGeoTable(new LocationResource(currentLocationOnline,
									String.valueOf(currentTimestamp)));
						} catch (HttpResponseException e) {
							// Reading the HTTP error body can fail too; that failure is caught by
							// the outer handler.
							Utils.addErrorMsg(this,
									"Error updating location in fusion table : " + e.getResponse().parseAsString(), e);
						}
					} catch (Exception ex) {
						Utils.addErrorMsg(this, "Error updating fusion table", ex);
					}
				} else {
					db.updateCurrentLocation(currentLocationOnline, currentTimestamp);
				}
			}

		}.start();

	}
}
