/*
 * Gives Robolectric tests a shared starting state, plus helpers that write preferences, fake the
 * active network and expose the shadow alarm and notification managers. The @Before method first
 * signs in through TestSupport and selects the driving profile. It then makes AsyncTasks run
 * inline, builds the Latitude client and a fresh database, and enables the GPS provider. Finally
 * it drains queued main-looper work and clears recorded service starts and broadcasts, so each
 * test sees only what it triggers itself. Subclasses work through the context, preferences,
 * latitude and db fields, which are set before every test.
 */
package com.torletec.latify.core.location;

import static com.torletec.latify.core.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A signed-in user on the driving profile (GPS, every 30 s, always synced) with an empty Latitude
 * account and a fresh database; AsyncTasks run at once, the app's own threads run for real.
 */
public abstract class TrackingTestBase {
	protected Application context;
	protected LatifyPreferences preferences;
	protected GoogleLatitudeLocationService latitude;
	protected DBAdapter db;

	@Before
	public void signedInOnDrivingProfile() throws Exception {
		context = (Application) TestSupport.startServices();
		preferences = TestSupport.signIn(context);
		preferences.switchPollingProfile("driving", context);
		// With AsyncTasks running on the calling thread, their results are in place as soon as the
		// triggering call returns, so tests need no extra wait for them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		latitude = Utils.createGoogleLatitudeLocationService(context);
		db = TestSupport.freshDatabase(context);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Main-looper work queued during setup must run before the two clears below; otherwise its
		// starts and broadcasts would leak into a test's assertions.
		idle();
		shadowOf(context).clearStartedServices();
		shadowOf(context).clearBroadcastIntents();
	}

	/**
	 * Booleans are stored as booleans and every other value as its String.valueOf text, so
	 * set(key, 100) stores "100". commit writes synchronously, so the app reads the new value at
	 * once.
	 */
	protected void set(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, String.valueOf(value)).commit();
		}
	}

	/** The device's connection: none, or connected by Wi-Fi or mobile. */
	protected void network(Integer type) {
		// A null type removes the active network. Any other type gives a connected, available
		// network of that type with subtype 0.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	protected ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
