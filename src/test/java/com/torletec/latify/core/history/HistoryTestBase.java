/*
 * Shared setup for the history screen tests: a signed-in user with empty Latitude and database
 * stores, and inline AsyncTasks. Helpers put points into either store and start screens.
 */
package com.torletec.latify.core.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.Utils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Signed-in user with an empty Latitude account and no stored locations; the screens' AsyncTasks
 * run at once on the calling thread.
 */
abstract class HistoryTestBase {
	/**
	 * 60 * 60 * 1000 milliseconds.
	 */
	static final long HOUR = 3600000L;

	Context context;
	GoogleLatitudeLocationService latitude;
	DBAdapter db;

	@Before
	public void signedInWithNoHistory() throws Exception {
		context = TestSupport.startServices();
		TestSupport.signIn(context);
		// Runs every AsyncTask at once on the calling thread; tests that need another order
		// override it after this.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Created after sign-in so the service has the signed-in account; points go to the
		// database only through db.
		latitude = Utils.createGoogleLatitudeLocationService(context);
		db = TestSupport.freshDatabase(context);
	}

	LocationResource inLatitude(long timestamp, double latitude, double longitude) throws Exception {
		// The timestamp is kept as the decimal string of the milliseconds; the point is returned
		// so tests can compare its formatted date.
		LocationResource location = new LocationResource(String.valueOf(timestamp), latitude, longitude);
		this.latitude.updatePastLocation(location);
		return location;
	}

	LocationResource inDb(long timestamp, double latitude, double longitude) throws Exception {
		LocationResource location = new LocationResource(String.valueOf(timestamp), latitude, longitude);
		db.updatePastLocation(location);
		return location;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume; a null intent is accepted.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
