/*
 * Keeps a wake-up alarm alive while this service runs. onCreate reads the interval from the
 * preferences and registers a repeating broadcast to ReoccuringLocationUpdateReceiver, and
 * onDestroy cancels it. Both paths build the same PendingIntent (same receiver class, request code
 * 0), which lets the cancel find the alarm the start created.
 */
package com.torletec.latify.core.location.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

/**
 * Schedules a repeating alarm that triggers the ReoccuringLocationUpdateReceiver at the configured interval.
 */
public class CurrentLocationRefresherService extends Service {

	private SharedPreferences prefs = null;
	/**
	 * Handed to AlarmManager.setRepeating as the repeat period, so it is read as milliseconds;
	 * changing it after onCreate does not reschedule the running alarm.
	 */
	private int interval;
	private LatifyPreferences latifyPreferences = null;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		latifyPreferences = new LatifyPreferences(prefs);
		setInterval(latifyPreferences.getLocationUpdaterTimerInterval());
		Utils.logDebugMsg(this, "Creating timer with interval = " + getInterval());
		startAlarmService();
	}

	@Override
	public void onDestroy() {
		stopAlarmService();
		super.onDestroy();
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	private void startAlarmService() {

		Intent intent = new Intent(this, ReoccuringLocationUpdateReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		// schedule startup of the receiver in a few seconds
		long firstTime = SystemClock.elapsedRealtime();
		// The first broadcast fires 15 s from now on the elapsed-realtime clock, which keeps
		// counting during sleep and ignores wall-clock changes; the wakeup type wakes the device
		// for it.
		firstTime += 15 * 1000;

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, getInterval(), sender);
	}

	private void stopAlarmService() {
		Intent intent = new Intent(this, ReoccuringLocationUpdateReceiver.class);
		// Must equal the PendingIntent built in startAlarmService, otherwise cancel would not
		// match the scheduled alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Utils.logDebugMsg(this, "Intent = " + intent);
		return null;
	}

}
