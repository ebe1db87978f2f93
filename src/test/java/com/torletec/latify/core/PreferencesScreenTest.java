package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.widget.ImageView;

import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest extends MainScreenTestBase {

	private static final String[] SETTINGS = { LatifyPreferences.PREF_GPS_INTERVAL,
			LatifyPreferences.PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL, LatifyPreferences.PREF_REALTIME_SYNC_STRATEGY,
			LatifyPreferences.PREF_ENABLE_FALLBACK_CELL_WIFI, LatifyPreferences.PREF_PREFER_FALLBACK_CELL_WIFI,
			LatifyPreferences.PREF_SHOW_POLLING_NOTIFICATION, LatifyPreferences.PREF_AUTOSYNC_OFFLINE_ON_WIFI,
			LatifyPreferences.PREF_DEBUG_LOGGING, LatifyPreferences.PREF_LOC_CHANGES_SDCARD,
			LatifyPreferences.PREF_ENABLE_LOCATION_HISTORY_GEOCODE, LatifyPreferences.PREF_GPS_SHOW_ACCURACY_RADIUS,
			LatifyPreferences.PREF_SHARE_STREET_LEVEL, LatifyPreferences.PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE,
			LatifyPreferences.PREF_GPS_TIMEOUT_NOTIFICATION, LatifyPreferences.PREF_GPS_TIMEOUT_VALUE,
			LatifyPreferences.PREF_FUSION_TABLE_REVERSEGEO, LatifyPreferences.PREF_FUSION_TABLE_VIEWER_REFRESH,
			LatifyPreferences.PREF_STARTUP_AUTHENTICATION_FEEDBACK, LatifyPreferences.PREF_MINIMUM_DISTANCE,
			LatifyPreferences.PREF_PREFERRED_ACCURACY, LatifyPreferences.PREF_BOADCOM_WORKAROUND,
			LatifyPreferences.AUTO_RESTART_SERVICES };

	@Test
	public void changedSettingsAreStoredAndRestartPollingOrSwitchDebugLogging() throws Exception {
		GpsView gpsView = openMap(new Intent(), null);
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		AlarmManager alarms = (AlarmManager) context.getSystemService(AlarmManager.class);

		((ListPreference) screen.findPreference(LatifyPreferences.PREF_GPS_INTERVAL)).setValue("60000");
		idle();
		assertEquals(60000, preferences.getGpsInterval());
		assertEquals(60000, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
		((ListPreference) screen.findPreference(LatifyPreferences.PREF_GPS_INTERVAL)).setValue("0");
		idle();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		ImageView statusCircle = (ImageView) gpsView.findViewById(R.id.status_circle_green);
		assertEquals(R.drawable.circle_grey, shadowOf(statusCircle.getDrawable()).getCreatedFromResId());

		((CheckBoxPreference) screen.findPreference(LatifyPreferences.PREF_DEBUG_LOGGING)).setChecked(true);
		idle();
		assertTrue(Constants.ENABLE_LOGCAT_DEBUG);
		((CheckBoxPreference) screen.findPreference(LatifyPreferences.PREF_DEBUG_LOGGING)).setChecked(false);
	}

	@Test
	public void everySettingIsOnTheScreenAndEachListOffersItsDefault() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		for (String key : SETTINGS) {
			assertNotNull(key, screen.findPreference(key));
			if (screen.findPreference(key) instanceof ListPreference) {
				ListPreference list = (ListPreference) screen.findPreference(key);
				assertEquals(key, list.getEntries().length, list.getEntryValues().length);
				assertTrue(key, Arrays.asList(list.getEntryValues()).contains(list.getValue()));
			}
		}
		int shown = 0;
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
			shown += ((PreferenceGroup) screen.getPreferenceScreen().getPreference(i)).getPreferenceCount();
		}
		assertEquals(SETTINGS.length, shown);
	}
}
