/*
 * Shared setup for the main-screen tests: before each test it starts services, signs in, makes
 * AsyncTasks run inline, builds the Latitude client and a fresh database, and keeps them in
 * fields. Helpers open the map activity through its lifecycle, build geocoder addresses, seed the
 * database and write string preferences.
 */
package com.torletec.latify.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Locale;

/**
 * A signed-in user with an empty Latitude account and a fresh database; AsyncTasks run at once on
 * the calling thread, the app's own threads run for real.
 */
abstract class MainScreenTestBase {
	/**
	 * One hour in milliseconds, used to make older timestamps.
	 */
	static final long HOUR = 3600000L;

	Context context;
	LatifyPreferences preferences;
	GoogleLatitudeLocationService latitude;
	DBAdapter db;

	@Before
	public void signedIn() throws Exception {
		// The context comes first because sign-in and every later step use it.
		context = TestSupport.startServices();
		preferences = TestSupport.signIn(context);
		// Set before any screen is built, so tasks a screen starts finish before the click that
		// started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		latitude = Utils.createGoogleLatitudeLocationService(context);
		db = TestSupport.freshDatabase(context);
	}

	/** The main map as opened with the intent; the geocoder answers with the address, if any. */
	static GpsView openMap(Intent intent, Address address) {
		// Only create runs here, so the geocoder field exists but no lookup has happened yet.
		ActivityController<GpsView> controller = Robolectric.buildActivity(GpsView.class, intent).create();
		if (address != null) {
			// The screen keeps its geocoder in a private field named gc, read by reflection, so
			// renaming that field breaks this helper.
			Geocoder geocoder = ReflectionHelpers.getField(controller.get(), "gc");
			shadowOf(geocoder).setFromLocation(Arrays.asList(address));
		}
		return controller.start().resume().visible().get();
	}

	static Address address(String street, String city) {
		// Postal code and country are fixed, so an address renders as, for example, "Main Street 1
		// 1000 Brussels BE".
		Address address = new Address(Locale.US);
		address.setAddressLine(0, street);
		address.setPostalCode("1000");
		address.setLocality(city);
		address.setCountryCode("BE");
		return address;
	}

	/**
	 * Writes through the same database call the app uses and returns the record, so tests can
	 * compare its timestamp later.
	 */
	LocationResource inDb(long timestamp, double latitude, double longitude) throws Exception {
		LocationResource location = new LocationResource(String.valueOf(timestamp), latitude, longitude);
		db.updateCurrentLocation(location);
		return location;
	}

	void setPreference(String key, String value) {
		// commit writes synchronously, so the next action already sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
