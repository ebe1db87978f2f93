/*
 * Static helpers shared across the app: logging gated by Constants.ENABLE_LOGCAT_DEBUG, date and
 * interval formatting, edition checks by package name, connectivity checks, notifications,
 * one-time popups, and file, mail and url helpers. Helpers that need preferences build a fresh
 * LatifyPreferences over the default shared preferences on each call, so this class holds no
 * state.
 */
package com.torletec.latify.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.GpsView;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.oauth2.OAuth2Access;
import com.torletec.latify.core.oauth2.OAuth2ClientCredentials;
import com.torletec.latify.core.urlshortener.UrlShortenerService;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {

	private static final String TAG = "Latify";
	/**
	 * A new notify with an id already showing replaces that notification, so the polling status
	 * updates in place.
	 */
	static final int POLLING_NOTIFICATION_ID = 3;
	private static final int GPS_TIMEOUT_NOTIFICATION_ID = 4;
	private static final String SUPPORT_MAIL = "support@torletec.com";

	public static void logDebugMsg(Object source, String msg) {
		// The flag is read on every call, so a change of the debug preference applies to the next
		// message.
		if (Constants.ENABLE_LOGCAT_DEBUG) {
			// A call from SplashScreen logs "SplashScreen : msg"; an anonymous class has an empty
			// simple name, so only " : msg" remains.
			Log.d(TAG, source.getClass().getSimpleName() + " : " + msg);
		}
	}

	public static void addErrorMsg(Object source, String msg, Exception e) {
		// Errors are logged whatever the debug flag.
		Log.e(TAG, source.getClass().getSimpleName() + " : " + msg, e);
	}

	public static String getDateFormatted(long time) {
		return getDateFormatted(time, "dd/MM/yyyy HH:mm:ss");
	}

	public static String getDateFormatted(long time, String pattern) {
		// A new formatter per call, in the default locale and time zone, so no formatter is shared
		// between threads.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static String getTimeOnlyFormatted(long time) {
		return getDateFormatted(time, "HH:mm:ss");
	}

	public static String getDateOnlyFormatted(long time) {
		// EEE gives the abbreviated weekday in the default locale, followed by day/month/year.
		return getDateFormatted(time, "EEE dd/MM/yyyy");
	}

	/**
	 * A short text for an interval in seconds, such as "10 minutes" or "1 hour 30 minutes".
	 */
	public static String getIntervalTimeFormatted(long seconds) {
		// 5400 s splits into 1 hour, 30 minutes and 0 seconds and prints as "1 hour 30 minutes"; 0
		// s prints "0 seconds".
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		StringBuffer text = new StringBuffer();
		appendUnit(text, hours, "hour");
		appendUnit(text, minutes, "minute");
		// Seconds are added when non-zero or when nothing else was, so the text is never empty.
		if (secs > 0 || text.length() == 0) {
			appendUnit(text, secs, "second");
		}
		return text.toString();
	}

	private static void appendUnit(StringBuffer text, long value, String unit) {
		// Zero hours and minutes are skipped, zero seconds is not, since the caller calls it for
		// seconds only when they must appear.
		if (value > 0 || unit.equals("second")) {
			if (text.length() > 0) {
				text.append(" ");
			}
			// Plural unless exactly 1: "1 minute", "2 minutes".
			text.append(value).append(" ").append(unit).append(value == 1 ? "" : "s");
		}
	}

	public static Calendar createCalendar(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, which set does not touch, so equal arguments
		// give equal calendars.
		calendar.clear();
		// month is zero-based as in Calendar: 0 is January.
		calendar.set(year, month, day, hour, minute);
		return calendar;
	}

	public static boolean isLiteVersion(Context context) {
		// The lite edition is told apart only by a package name ending in ".lite", which also
		// selects its OAuth2 credentials below.
		return context.getPackageName().endsWith(".lite");
	}

	public static OAuth2Access getOAuth2Access(Context context) {
		return isLiteVersion(context) ? OAuth2ClientCredentials.LITE_OAUTH2_ACCESS
				: OAuth2ClientCredentials.PREMIUM_OAUTH2_ACCESS;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Missing package info yields an empty name, so the what's-new title still shows.
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network counts; wifi that is connected but not active gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static GeoAddress getGeoAddressFromLocation(List<Address> addresses) {
		if (addresses == null || addresses.isEmpty()) {
			// An empty lookup gives the shared UNKNOWN_LOCATION rather than null, so callers need
			// no null check.
			return GeoAddress.UNKNOWN_LOCATION;
		}
		// Only the first address is used; its postal code, locality or country code may be null
		// when the geocoder lacks them.
		Address address = addresses.get(0);
		return new GeoAddress(address.getAddressLine(0), address.getPostalCode(), address.getLocality(),
				address.getCountryCode());
	}

	public static GoogleLatitudeLocationService createGoogleLatitudeLocationService(Context context) {
		// A new service per call, over fresh preferences.
		return new GoogleLatitudeLocationService(context, getLatifyPreferences(context));
	}

	public static boolean isOAuthTokenPresent(Context context) {
		return getLatifyPreferences(context).getCredentialStore().isOAuthTokenPresent();
	}

	private static LatifyPreferences getLatifyPreferences(Context context) {
		// Built per call, so every helper reads the preferences as currently stored.
		return new LatifyPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static void showPopup(Context context, String title, String msg) {
		// The OK button has no listener; it only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * The lite edition's ad slot. Ads are not served here, so a plain banner takes its place.
	 */
	public static void showAdd(Activity activity) {
		// The banner is laid over the activity's content at the bottom; the content beneath it is
		// not moved.
		TextView banner = new TextView(activity);
		banner.setText(R.string.app_name);
		banner.setGravity(Gravity.CENTER);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public static void showWhatsNewPopup(Activity activity) {
		LatifyPreferences latifyPreferences = getLatifyPreferences(activity);
		// The flag is recorded right after show returns; show does not wait for the user, so the
		// popup counts as seen even if it is dismissed at once.
		if (!latifyPreferences.hasAppVersionWhatsNewBeenShown(activity)) {
			String msg = activity.getString(R.string.whatsnew);
			if (isLiteVersion(activity)) {
				// The lite prefix goes in front of the common text.
				msg = activity.getString(R.string.whatsnew_lite_prefix) + msg;
			}
			showPopup(activity, activity.getString(R.string.app_name) + " " + getVersionName(activity), msg);
			latifyPreferences.appVersionWhatsNewHasBeenShown(activity);
		}
	}

	public static void showDashboardPopup(Activity activity) {
		LatifyPreferences latifyPreferences = getLatifyPreferences(activity);
		// Same one-time pattern as the what's-new popup, with its own flag.
		if (!latifyPreferences.hasDashboardPopupBeenShown(activity)) {
			showPopup(activity, activity.getString(R.string.latify_view_dashboard),
					activity.getString(R.string.dashboardmsg));
			latifyPreferences.dashboardPopupBeenShown(activity);
		}
	}

	/**
	 * The polling status notification. Other code cancels it by its id, 3.
	 */
	public static void initializeNotification(Context context, long interval, long timestamp, String provider,
			String address) {
		// A timestamp of 0 or less means no fix yet and shows "-".
		String when = timestamp > 0 ? getTimeOnlyFormatted(timestamp) : "-";
		// interval is in milliseconds: 600000 becomes 600 s and reads "10 minutes".
		String msg = String.format(context.getString(R.string.polling_notification_msg),
				getIntervalTimeFormatted(interval / 1000), provider, when);
		// Ongoing, so the user cannot swipe it away; removeNotification cancels it.
		notify(context, POLLING_NOTIFICATION_ID, msg, address, Notification.FLAG_ONGOING_EVENT);
	}

	public static void initializeGpsTimeoutNotification(Context context, long timestamp, String msg) {
		// Auto-cancel, so a tap opens GpsView and clears it; the title is always "GPS timeout".
		notify(context, GPS_TIMEOUT_NOTIFICATION_ID, "GPS timeout", msg, Notification.FLAG_AUTO_CANCEL);
	}

	public static void removeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the polling notification is cancelled; a GPS timeout notification stays until
		// tapped.
		notificationManager.cancel(POLLING_NOTIFICATION_ID);
	}

	private static void notify(Context context, int id, String title, String text, int flags) {
		// Request code and flags are 0 and the intent is the same each time, so every notification
		// here shares one PendingIntent that opens GpsView.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, GpsView.class), 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title).setContentText(text).setContentIntent(contentIntent).getNotification();
		// Added after the build, on top of any flags the builder set.
		notification.flags |= flags;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}

	public static Intent prepareMailIntent(String title, String detail) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("plain/text");
		// EXTRA_EMAIL takes an array of recipients.
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { SUPPORT_MAIL });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		mailIntent.putExtra(Intent.EXTRA_TEXT, detail);
		return mailIntent;
	}

	public static String shortenUrl(Context context, String url) throws Exception {
		// A new shortener per call; its exceptions pass to the caller.
		return new UrlShortenerService().shortenUrl(context, url);
	}

	public static void writeToExternalStorage(String fileName, String content) throws Exception {
		// Writes to the root of external storage, replacing any file of that name, in the
		// platform's default charset.
		FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), fileName));
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}

	public static void deleteDatabaseFile(Context context) {
		// The result of deleteDatabase, false when there is no such database, is ignored.
		context.deleteDatabase("latify");
	}

	/**
	 * With the system property services.base.url set (the stand-in services), the url's scheme and
	 * host are replaced by that base; path and query stay. Otherwise the url is returned as it is.
	 */
	public static String toServiceUrl(String url) {
		// Read on every call, so a property set later applies to every url built after it.
		String base = System.getProperty("services.base.url");
		if (base == null) {
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return base + (pathStart < 0 ? "" : url.substring(pathStart));
	}
}
