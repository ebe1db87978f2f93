/*
 * Sets up periodic location polling through AlarmManager and turns the tracking preferences into
 * status drawables and messages. initializeGpsListener either reschedules a repeating wakeup
 * broadcast to LocationPoller, carrying the chosen provider and a nested LocationReceiver intent,
 * or cancels that broadcast and clears the polling notification. The three status methods share
 * one decision order: tracking off, then cell and Wi-Fi preferred, then GPS enabled, then fallback
 * with or without Wi-Fi, then no usable GPS.
 */
package com.torletec.latify.core.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.torletec.latify.core.R;
import com.torletec.latify.core.location.gps.poller.LocationPoller;
import com.torletec.latify.core.location.gps.poller.LocationPollerService;
import com.torletec.latify.core.location.gps.poller.LocationReceiver;

public class LocationPollingUtils {

	/**
	 * Call this again after the preferences change. Both branches cancel the alarm that matches
	 * the same PendingIntent before doing anything else.
	 */
	public static void initializeGpsListener(Context context, LatifyPreferences latifyPrefs) {
		Utils.logDebugMsg(context, "initializeGpsListener called");

		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, LocationPoller.class);

		// Extras use the key strings the poller reads; the nested Intent names LocationReceiver as
		// the target.
		i.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", new Intent(context, LocationReceiver.class));

		String provider = latifyPrefs.getPreferredLocationProvider(locMgr);
		i.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", provider);

		// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent so the fresh provider
		// extra takes effect. The same request code 0 lets cancel match alarms set by earlier
		// calls.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		if (latifyPrefs.isGpsTrackingEnabled()) {
			long interval = latifyPrefs.getGpsInterval();
			// A timeout of zero or less falls back to 60000; for example a stored 0 or -1 gives
			// 60000. TIMEOUT is a static field, so the value applies to every later poll.
			LocationPollerService.TIMEOUT = latifyPrefs.getGpsTimeoutValue() > 0 ? latifyPrefs.getGpsTimeoutValue() : 60000;

			Utils.logDebugMsg(LocationPollingUtils.class, "Initializing AlarmManager for GPS updates with interval "
					+ interval + " and provider " + i.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER")
					+ " and timeout " + LocationPollerService.TIMEOUT);

			// Cancelling first removes the alarm from any previous call, so only one repeating
			// schedule stays active.
			mgr.cancel(pi);
			// The first poll fires at once (the current elapsed-realtime time), then repeats every
			// interval. The WAKEUP type fires even while the device sleeps.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pi);
		} else {
			Utils.logDebugMsg(LocationPollingUtils.class, "Cancel AlarmManager for GPS updates");

			mgr.cancel(pi);

			// Clear the notification
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the notification posted under the shared polling id, so no polling status
			// stays on screen once tracking is off.
			mNM.cancel(Utils.POLLING_NOTIFICATION_ID);
		}

	}

	/**
	 * Returns a drawable id. Tracking off gives grey. Preferring cell and Wi-Fi gives yellow, even
	 * when GPS is enabled. Otherwise GPS enabled gives green. With GPS off and fallback on, a
	 * Wi-Fi connection gives yellow and no Wi-Fi gives red_3g. Without fallback the result is red.
	 */
	public static int getCircleColor(Context context, LatifyPreferences latifyPrefs) {
		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (latifyPrefs.isGpsTrackingEnabled()) {
			if (latifyPrefs.isPreferCellAndWifi()) {
				return R.drawable.circle_yellow;
			} else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return R.drawable.circle_green;
			} else {
				// GPS is disabled
				if (latifyPrefs.isFallBackToCellAndWifiWhenGpsIsDisabled()) {
					if (Utils.isWifiConnected(context)) {
						return R.drawable.circle_yellow;
					}

					return R.drawable.circle_red_3g;
				}

				return R.drawable.circle_red;
			}
		} else {
			return R.drawable.circle_grey;
		}
	}

	/**
	 * Follows the same decision order as getCircleColor but returns the _100 variants. When either
	 * method changes, change the other to match.
	 */
	public static int getCircleColorBig(Context context, LatifyPreferences latifyPrefs) {
		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (latifyPrefs.isGpsTrackingEnabled()) {
			if (latifyPrefs.isPreferCellAndWifi()) {
				return R.drawable.circle_yellow_100;
			} else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return R.drawable.circle_green_100;
			} else {
				// GPS is disabled
				if (latifyPrefs.isFallBackToCellAndWifiWhenGpsIsDisabled()) {
					if (Utils.isWifiConnected(context)) {
						return R.drawable.circle_yellow_100;
					}

					return R.drawable.circle_red_3g_100;
				}

				return R.drawable.circle_red_100;
			}
		} else {
			return R.drawable.circle_grey_100;
		}
	}

	/**
	 * Follows the same order again and returns message string ids. Only the tracking-off branch
	 * differs: it picks its own message when the location updater timer interval is 0.
	 */
	public static int getCircleStatusMsg(Context context, LatifyPreferences latifyPrefs) {
		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (latifyPrefs.isGpsTrackingEnabled()) {
			if (latifyPrefs.isPreferCellAndWifi()) {
				return R.string.profiles_polling_popup_wifi;
			} else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return R.string.profiles_polling_popup_gps;
			} else {
				// GPS is disabled
				if (latifyPrefs.isFallBackToCellAndWifiWhenGpsIsDisabled()) {
					if (Utils.isWifiConnected(context)) {
						return R.string.profiles_polling_popup_wifi;
					}
					return R.string.profiles_polling_popup_3g;
				}

				return R.string.profiles_polling_popup_nogps;
			}
		} else {
			if (latifyPrefs.getLocationUpdaterTimerInterval() == 0) {
				return R.string.profiles_polling_popup_disabled_no_interval;
			}
			return R.string.profiles_polling_popup_disabled;
		}
	}

}
