/*
 * Checks that LatifyPreferences keeps a separate stored set of values for each polling profile,
 * and that switching to a profile loads its set into the getters. The test runs on Robolectric's
 * application and its default shared preferences. The driving profile is overwritten with distinct
 * numbers, then travel is made active for contrast, then driving again. Every getter is then
 * compared with what was stored, and the test checks that the switch was broadcast.
 */
package com.torletec.latify.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.torletec.latify.core.location.polling.profiles.PollingProfileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatifyPreferencesTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final LatifyPreferences preferences = new LatifyPreferences(PreferenceManager.getDefaultSharedPreferences(context));

	@Test
	public void profilesAreStoredApartAndSwitchingMakesTheStoredOneActive() {
		// With nothing stored yet, home is the active profile and driving reads back as the
		// DRIVING_PROFILE defaults.
		assertEquals("home", preferences.getPollingProfileData(context).getIdentifier());
		assertEquals(PollingProfileData.DRIVING_PROFILE.toLocaleString(),
				preferences.retrievePollingProfilingData(context, "driving").toLocaleString());

		// Each number is distinct so that each getter below can be matched to it: 60000 the GPS
		// and polling interval, 900000 the updater timer, 25 the distance, 2 the fallback, 50 the
		// accuracy and 30000 the timeout.
		preferences.storePollingProfilingData(new PollingProfileData("driving", "0", 60000, 900000, true, false, 25, 2, 50, 30000), context);
		// Switching away first shows that the later switch back really reloads the stored driving
		// values; travel gives 600000 and 0.
		preferences.switchPollingProfile("travel", context);
		assertEquals("travel", preferences.getPollingProfileData(context).getIdentifier());
		assertEquals(600000, preferences.getGpsInterval());
		assertEquals(0, preferences.getMinimumDistance());

		preferences.switchPollingProfile("driving", context);
		assertEquals(60000, preferences.getGpsInterval());
		assertEquals(900000, preferences.getLocationUpdaterTimerInterval());
		assertEquals(25, preferences.getMinimumDistance());
		assertEquals(50, preferences.getPreferredAccuracy());
		assertEquals(30000, preferences.getGpsTimeoutValue());
		assertEquals(2, preferences.getFallBackToCellAndWifiOnGpsFailure());
		assertEquals(false, preferences.isRealtimeSyncEnabled(context));
		// The driving action name resolves to the same stored profile that the switch loaded.
		assertEquals(60000, preferences.retrievePollingProfilingDataByActionIntent(context, "com.torletec.latify.polling.switch.driving").getPollingInterval());
		// The profile change must have gone out as a broadcast, found by matching the action text
		// among the intents sent.
		assertTrue(shadowOf(context).getBroadcastIntents().toString().contains("send.polling.change.to.widget"));
	}
}
