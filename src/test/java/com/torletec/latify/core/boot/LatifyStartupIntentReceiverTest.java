/*
 * Checks the boot-completed receiver. boot() writes the auto-restart and debug-logging
 * preferences, broadcasts ACTION_BOOT_COMPLETED and idles the main looper so the receiver runs.
 * With auto-restart on, the refresher service starts and a repeating alarm is scheduled; with it
 * off, neither happens. In both cases Constants.ENABLE_LOGCAT_DEBUG ends up true.
 */
package com.torletec.latify.core.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;
import com.torletec.latify.core.util.LatifyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatifyStartupIntentReceiverTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private void boot(boolean autoRestart) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(LatifyPreferences.AUTO_RESTART_SERVICES, autoRestart)
				.putBoolean(LatifyPreferences.PREF_DEBUG_LOGGING, true).commit();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so idling runs onReceive before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRestartsRefresherAndPollingWhenAutoRestartIsOn() {
		boot(true);
		assertEquals(CurrentLocationRefresherService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		// The scheduled alarm repeats every 600000 ms.
		assertEquals(600000, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval);
		assertTrue(Constants.ENABLE_LOGCAT_DEBUG);
	}

	@Test
	public void bootOnlyAppliesDebugLoggingWhenAutoRestartIsOff() {
		// The flag is static and the other test may leave it true, so it is reset to false to show
		// that the receiver sets it.
		Constants.ENABLE_LOGCAT_DEBUG = false;
		boot(false);
		assertNull(shadowOf(context).getNextStartedService());
		assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertTrue(Constants.ENABLE_LOGCAT_DEBUG);
	}
}
