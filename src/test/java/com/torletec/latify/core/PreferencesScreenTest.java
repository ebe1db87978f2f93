/*
 * Checks the settings screen. Changes made there reach the app's preference reader, and the debug
 * logging switch flips a global flag. Every key in SETTINGS is present, and each list setting has
 * as many labels as values, with its current value among them. The count check ties the screen's
 * categories to the SETTINGS array.
 */
package com.torletec.latify.core;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;

import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest extends MainScreenTestBase {

	/**
	 * The count assertion below needs the screen to show exactly this many settings across its
	 * categories, so a setting added to the screen must also be added here.
	 */
	private static final String[] SETTINGS = { LatifyPreferences.PREF_SHOW_POLLING_NOTIFICATION,
			LatifyPreferences.PREF_AUTOSYNC_OFFLINE_ON_WIFI, LatifyPreferences.PREF_DEBUG_LOGGING,
			LatifyPreferences.PREF_LOC_CHANGES_SDCARD, LatifyPreferences.PREF_ENABLE_LOCATION_HISTORY_GEOCODE,
			LatifyPreferences.PREF_GPS_SHOW_ACCURACY_RADIUS, LatifyPreferences.PREF_SHARE_STREET_LEVEL,
			LatifyPreferences.PREF_GPS_TIMEOUT_NOTIFICATION, LatifyPreferences.PREF_FUSION_TABLE_REVERSEGEO,
			LatifyPreferences.PREF_FUSION_TABLE_VIEWER_REFRESH, LatifyPreferences.PREF_STARTUP_AUTHENTICATION_FEEDBACK,
			LatifyPreferences.PREF_BOADCOM_WORKAROUND, LatifyPreferences.AUTO_RESTART_SERVICES };

	@Test
	public void changedSettingsAreStoredAndSwitchDebugLogging() throws Exception {
		openMap(new Intent(), null);
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();

		((CheckBoxPreference) screen.findPreference(LatifyPreferences.PREF_GPS_SHOW_ACCURACY_RADIUS)).setChecked(true);
		// setChecked writes through to shared preferences, where LatifyPreferences reads it back.
		assertTrue(preferences.showAccuracyRadius());
		((CheckBoxPreference) screen.findPreference(LatifyPreferences.PREF_DEBUG_LOGGING)).setChecked(true);
		// The logging switch is applied by posted work, so idle() runs it before the static flag
		// is read. The next line turns the flag off again because it would otherwise carry into
		// later tests.
		idle();
		assertTrue(Constants.ENABLE_LOGCAT_DEBUG);
		((CheckBoxPreference) screen.findPreference(LatifyPreferences.PREF_DEBUG_LOGGING)).setChecked(false);
	}

	@Test
	public void everySettingButThePollingProfileFieldsIsOnTheScreenAndEachListOffersItsDefault() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		for (String key : SETTINGS) {
			// The key is the failure message, so a missing setting is named.
			assertNotNull(key, screen.findPreference(key));
			if (screen.findPreference(key) instanceof ListPreference) {
				ListPreference list = (ListPreference) screen.findPreference(key);
				assertEquals(key, list.getEntries().length, list.getEntryValues().length);
				// The current value must be one of the entry values, so each default matches an
				// offered option.
				assertTrue(key, Arrays.asList(list.getEntryValues()).contains(list.getValue()));
			}
		}
		// Counts children one level down, so every top-level entry must be a category group, or
		// the cast fails.
		int shown = 0;
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
			shown += ((PreferenceGroup) screen.getPreferenceScreen().getPreference(i)).getPreferenceCount();
		}
		assertEquals(SETTINGS.length, shown);
	}
}
