/*
 * Checks the profile-switch broadcast, whose action ends with the profile name and whose extra
 * carries a comma-separated config. When signed in, the switch stores the parsed profile, makes it
 * active and copies its settings into the preferences. It also shows a toast, reschedules the
 * polling alarm at the new interval and starts the refresher service. When signed out, none of
 * this happens.
 */
package com.torletec.latify.core.location.polling.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.TestSupport;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;
import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PollingProfileBroadcastReceiverTest {

	@Test
	public void switchBroadcastStoresTheProfileWithItsConfigAndRestartsTracking() throws Exception {
		Context context = TestSupport.startServices();
		LatifyPreferences preferences = TestSupport.signIn(context);
		Intent intent = new Intent("com.torletec.latify.polling.switch.travel");
		// Intervals are in seconds, so polling_interval=300 becomes 300000 ms;
		// sync_strategy=Always turns realtime sync on.
		intent.putExtra(Constants.INTENT_EXTRA_TASKER_POLLING_SWITCH_CONFIG, "polling_interval=300,republish_interval=1800,minimum_distance=50,sync_strategy=Always");
		context.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, so the looper must idle before anything
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();

		PollingProfileData travel = preferences.retrievePollingProfilingData(context, "travel");
		assertEquals(300000, travel.getPollingInterval());
		assertEquals("travel", preferences.getPollingProfileData(context).getIdentifier());
		assertEquals(50, preferences.getMinimumDistance());
		assertEquals(true, preferences.isRealtimeSyncEnabled(context));
		assertEquals("Latify switched to the travel profile", ShadowToast.getTextOfLatestToast());
		// The alarm now repeats at the travel profile's 300 s rather than the default profile's
		// interval.
		assertEquals(300000, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval);
		assertTrue(shadowOf((Application) context).getAllStartedServices().toString().contains(CurrentLocationRefresherService.class.getName()));
	}

	@Test
	public void switchIsIgnoredWhenSignedOut() throws Exception {
		Context context = TestSupport.startServices();
		context.sendBroadcast(new Intent("com.torletec.latify.polling.switch.driving"));
		shadowOf(Looper.getMainLooper()).idle();

		// The absence of both a toast and an alarm shows the receiver stopped before its first
		// step.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}
}
