/*
 * Drives the main map screen to check what it shows and what its buttons do. It covers which
 * stored or Latitude location centres the map, how the address line and marker dialog read, where
 * a hand-set marker is written, and how a refresh waits for a fix. Each test opens the screen
 * through openMap from the shared base, where AsyncTasks run inline, so most results can be
 * asserted right after a click and idle(). The tap helper sends a down and an up touch at one
 * pixel and then drains pending work, which the marker and manual-location tests depend on.
 */
package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static com.torletec.latify.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.location.gps.poller.LocationReceiver;
import com.torletec.latify.core.storage.FusionTableService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMapTest extends MainScreenTestBase {

	/**
	 * Taken once per test instance so every record and fix in a test shares one base time, and
	 * subtracting HOUR makes a record older by one hour.
	 */
	private final long now = System.currentTimeMillis();

	@Test
	public void theMapShowsTheNewestKnownLocationWithItsMarkerTextAndAddress() throws Exception {
		// Latitude's current location is an hour older than the stored one, so the map must choose
		// the stored record at 50.25, 4.75.
		latitude.updateCurrentLocation(new LocationResource(String.valueOf(now - HOUR), 50.5, 4.5));
		LocationResource stored = new LocationResource(String.valueOf(now), 50.25, 4.75);
		preferences.storeLastKnownLocation(stored);
		// The geocoder is primed before the screen starts, so its first reverse lookup returns
		// this address.
		GpsView gpsView = openMap(new Intent(), address("Main Street 1", "Brussels"));
		final TextView status = (TextView) gpsView.findViewById(R.id.latitude_geoaddress);
		// The address arrives asynchronously, so the test waits for it before comparing the full
		// text, which adds the record's formatted time on a second line in parentheses.
		waitFor(() -> status.getText().toString().startsWith("Main Street 1 1000 Brussels BE"));
		assertEquals("Main Street 1 1000 Brussels BE\n(" + stored.getDateFormatted() + ")", status.getText().toString());

		MapView mapView = (MapView) gpsView.findViewById(R.id.mapview1);
		// The map centre is in microdegrees: 50.25 becomes 50250000 and 4.75 becomes 4750000,
		// which shows the newer stored record won over Latitude's 50.5, 4.5.
		assertEquals(50250000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(4750000, mapView.getMapCenter().getLongitudeE6());
		// Ten pixels above the centre lands on the marker drawn at the centre point. The dialog
		// lists time, latitude and longitude, and the test expects accuracy 10 and speed 0 for a
		// record built from coordinates only.
		tap(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2 - 10);
		AlertDialog marker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location at " + stored.getDateFormatted(), shadowOf(marker).getTitle());
		assertEquals("time      :" + stored.getDateFormatted() + "\nlatitude  :50.25\nlongitude :4.75\naccuracy  :10\nspeed     :0",
				shadowOf(marker).getMessage().toString());
	}

	@Test
	public void theNewerOfLatitudeAndTheStoredLocationIsShownOrWhicheverExists() throws Exception {
		// At first only the stored record exists, and it is an hour old.
		preferences.storeLastKnownLocation(new LocationResource(String.valueOf(now - HOUR), 50.25, 4.75));
		MapView onlyStored = (MapView) openMap(new Intent(), null).findViewById(R.id.mapview1);
		// The centre reads 0 until a location has loaded, so waiting for a non-zero latitude
		// avoids reading it too early.
		waitFor(() -> onlyStored.getMapCenter().getLatitudeE6() != 0);
		assertEquals(50250000, onlyStored.getMapCenter().getLatitudeE6());

		// A newer record in Latitude's past locations must beat the older stored one when a fresh
		// screen opens: 50.5 becomes 50500000.
		latitude.updatePastLocation(new LocationResource(String.valueOf(now), 50.5, 4.5));
		MapView newerInLatitude = (MapView) openMap(new Intent(), null).findViewById(R.id.mapview1);
		waitFor(() -> newerInLatitude.getMapCenter().getLatitudeE6() != 0);
		assertEquals(50500000, newerInLatitude.getMapCenter().getLatitudeE6());
	}

	@Test
	public void aManualMarkerIsPushedToLatitudeOrTheDatabaseAndToTheTripAndTheWidgets() throws Exception {
		// A trip table is created and made active so the test can count the rows a manual marker
		// adds to it.
		FusionTableService trips = new FusionTableService(context, preferences);
		String trip = trips.createGeoTable("Trip");
		preferences.setFusionTableId(trip);
		GpsView gpsView = openMap(new Intent(), address("Main Street 1", "Brussels"));
		MapView mapView = (MapView) gpsView.findViewById(R.id.mapview1);
		// The click only arms the next tap on the map, which the toast asks for.
		gpsView.findViewById(R.id.btn_manual_marker).performClick();
		assertEquals("Tap the map to set your location", ShadowToast.getTextOfLatestToast());
		tap(mapView, 10, 10);
		// The projection turns the tapped pixel back into the point the screen must have saved.
		// Dividing by 1E6 with a 1E-6 tolerance absorbs the microdegree rounding.
		GeoPoint tapped = mapView.getProjection().fromPixels(10, 10);
		LocationResource current = latitude.getCurrentLocation();
		assertEquals(tapped.getLatitudeE6() / 1E6, current.getLatitude(), 1E-6);
		assertEquals(tapped.getLongitudeE6() / 1E6, current.getLongitude(), 1E-6);
		List<Intent> broadcasts = shadowOf(gpsView.getApplication()).getBroadcastIntents();
		// The widget update is the last broadcast. It carries the new location as a serialized
		// extra and no address string.
		Intent toWidgets = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.torletec.latify.intent.send.location.to.widget", toWidgets.getAction());
		assertEquals(current.getTimestampMs(), ((LocationResource) toWidgets.getSerializableExtra("com.torletec.latify.intent.extra.location")).getTimestampMs());
		assertNull(toWidgets.getStringExtra("com.torletec.latify.intent.extra.location.as.string")); // the widget looks the new place up

		// With sync strategy "0", the next marker goes to the local database instead of Latitude.
		// Latitude's current timestamp stays the same, one record waits for sync, and the trip
		// gets its second row.
		setPreference("gps_preference_sync_strategy", "0");
		tap(mapView, 20, 20);
		assertEquals(1, db.getLocationsToBeSynced().size());
		assertEquals(current.getTimestampMs(), latitude.getCurrentLocation().getTimestampMs());
		assertEquals(2, trips.getFusionTableCount(trip));
		// A second click turns setting the location by hand off again.
		gpsView.findViewById(R.id.btn_manual_marker).performClick();
		assertEquals("Setting your location by hand is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshNowHandsAGpsFixToTheLocationReceiverOrGivesUpAfter15Seconds() throws Exception {
		GpsView gpsView = openMap(new Intent(), null);
		LocationManager locationManager = (LocationManager) gpsView.getSystemService(LocationManager.class);
		// With GPS enabled, the refresh button registers a GPS listener that the simulated fix is
		// delivered to.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gpsView.findViewById(R.id.btn_refresh_location).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.5);
		fix.setLongitude(4.5);
		fix.setTime(now);
		shadowOf(locationManager).simulateLocation(fix);
		// idle() runs the fix handling, which shows the toast, broadcasts to LocationReceiver and
		// recentres the map on 50.5, 4.5.
		idle();
		assertEquals("Updated your location", ShadowToast.getTextOfLatestToast());
		// get(0) is the first broadcast of the test, addressed explicitly to the receiver
		// component.
		Intent toReceiver = shadowOf(gpsView.getApplication()).getBroadcastIntents().get(0);
		assertEquals(LocationReceiver.class.getName(), toReceiver.getComponent().getClassName());
		MapView mapView = (MapView) gpsView.findViewById(R.id.mapview1);
		assertEquals(50500000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(4500000, mapView.getMapCenter().getLongitudeE6());

		gpsView.findViewById(R.id.btn_refresh_location).performClick();
		// No fix arrives this time, so advancing the main looper 15 seconds fires the timeout and
		// its toast.
		ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("Unable to update your location using GPS. Giving up after 15 seconds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapSoonAfterARefreshedFixGetsItsOwn15Seconds() throws Exception {
		GpsView gpsView = openMap(new Intent(), null);
		LocationManager locationManager = (LocationManager) gpsView.getSystemService(LocationManager.class);
		// Network stays enabled throughout, while GPS is on only in the first pass, so the second
		// pass can listen on the network provider only.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, provider.equals(LocationManager.GPS_PROVIDER));
			Location fix = new Location(provider);
			fix.setLatitude(50.5);
			fix.setLongitude(4.5);
			fix.setTime(now);
			gpsView.findViewById(R.id.btn_refresh_location).performClick();
			shadowOf(locationManager).simulateLocation(fix);
			// Ten seconds after the first request, with its fix delivered, a second refresh
			// starts. Six more seconds takes the clock past 15 seconds from the first click but
			// only 6 into the second.
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
			gpsView.findViewById(R.id.btn_refresh_location).performClick();
			ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
			// Exactly one listener remains for the provider, so the first request's timeout did
			// not remove the second request's listener, and a later fix is still accepted.
			assertEquals(provider, 1, shadowOf(locationManager).getLocationUpdateListeners(provider).size());
			shadowOf(locationManager).simulateLocation(fix);
			idle();
			assertEquals("Updated your location", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Both events share one timestamp, so the map sees a quick tap rather than a long press.
	 * idle() then runs the work the tap posted, so callers can assert at once.
	 */
	static void tap(MapView mapView, int x, int y) {
		long time = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
