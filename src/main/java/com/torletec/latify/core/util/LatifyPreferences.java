/*
 * Wraps one SharedPreferences store in typed getters and setters for the app's location polling,
 * sync, display and dashboard settings. Most numeric settings are kept as strings and parsed on
 * each read, so a stored value that is not a number fails at the getter that parses it. Polling
 * profiles are kept twice: once under each setting key with "_" plus the profile identifier
 * appended, and once under the bare key that the other getters read as the active setting. Storing
 * or switching a profile rewrites those active keys, records the identifier and then broadcasts
 * the change. The last known location, the dashboard flags and the OAuth credentials also live in
 * this same store.
 */
package com.torletec.latify.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.location.polling.profiles.PollingProfileData;
import com.torletec.latify.core.oauth2.store.CredentialStore;
import com.torletec.latify.core.oauth2.store.SharedPreferencesCredentialStore;
import com.torletec.latify.core.sync.strategy.RealtimeSyncStrategy;

/**
 * Holds no state beyond the preferences object it is given, so two instances over the same
 * SharedPreferences see the same values.
 */
public class LatifyPreferences {

	/**
	 * Keys without a profile suffix hold the active settings that the getters below read.
	 */
	public static final String PREF_FUSION_TABLE_ID = "gps_preference_fusion_tableid";
	public static final String PREF_GPS_INTERVAL = "gps_preference_polling_interval";
	public static final String PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL = "gps_preference_location_history_update_interval";
	public static final String PREF_REALTIME_SYNC_STRATEGY = "gps_preference_sync_strategy";
	public static final String PREF_ENABLE_FALLBACK_CELL_WIFI = "gps_preference_fallback_cell_wifi";
	public static final String PREF_PREFER_FALLBACK_CELL_WIFI = "gps_preference_prefer_fallback_cell_wifi";
	public static final String PREF_SHOW_POLLING_NOTIFICATION = "latify_preference_show_polling_notification";
	public static final String PREF_AUTOSYNC_OFFLINE_ON_WIFI = "latify_preference_auto_sync_offline_records";
	public static final String PREF_DEBUG_LOGGING = "latify_preference_debug_logging";
	public static final String PREF_LOC_CHANGES_SDCARD = "gps_preference_log_changes_sdcard";
	public static final String PREF_ENABLE_LOCATION_HISTORY_GEOCODE = "gps_preference_enable_location_history_geocode";
	public static final String PREF_GPS_INTERVAL_LAST_KNOWN = "gps_preference_polling_interval_last_known";
	public static final String PREF_GPS_SHOW_ACCURACY_RADIUS = "latify_preference_show_accuracy_radius";
	public static final String PREF_SHARE_STREET_LEVEL = "latify_preference_share_street_details_twitter_facebook";
	/**
	 * Unlike most keys this one is private and is reached only through the show-all-markers getter
	 * and setter.
	 */
	private static final String AUTO_SHOW_ALL_MARKERS_IN_HISTORY = "gps_preference_show_all_markers_in_history";
	/**
	 * Stored as a string holding an integer; "0" means the fallback is off and any other value
	 * means on.
	 */
	public static final String PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE = "gps_preference_fallback_cell_wifi_on_gps_failure_int";
	public static final String PREF_GPS_TIMEOUT_NOTIFICATION = "latify_preference_show_gps_timeout_notification";
	public static final String PREF_GPS_TIMEOUT_VALUE = "gps_preference_gps_timeout_value";
	public static final String PREF_FUSION_TABLE_REVERSEGEO = "latify_fusiontable_reversegeo";
	public static final String PREF_FUSION_TABLE_VIEWER_REFRESH = "latify_fusiontable_viewer_refresh";
	public static final String PREF_DASHBOARD_FETCH_COMPLETED = "latify_dashboard_complete_fetch_done";
	public static final String PREF_STARTUP_AUTHENTICATION_FEEDBACK = "latify_startup_authentication_feedback";
	public static final String PREF_DASHBOARD_OLDEST_TIMESTAMP = "latify_dashboard_oldest_timestamp";
	public static final String PREF_MINIMUM_DISTANCE = "gps_preference_minimum_distance";
	public static final String PREF_PREFERRED_ACCURACY = "gps_preference_preferred_accuracy";
	/**
	 * Defaults are strings because the matching settings are stored as strings and parsed with
	 * Integer.parseInt on read.
	 */
	public static final String PREF_MINIMUM_DISTANCE_DEFAULT = "0";
	public static final String PREF_PREFERRED_ACCURACY_DEFAULT= "0";
	public static final String PREF_GPS_TIMEOUT_VALUE_DEFAULT = "0";
	public static final String PREF_FUSION_TABLE_VIEWER_REFRESH_DEFAULT = "5000";
	public static final String PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL_DEFAULT = "3600000";
	public static final String PREF_BOADCOM_WORKAROUND = "latify_preference_broadcom_workaround";
	/**
	 * The current version name is appended to this prefix, so each app version gets its own flag
	 * and a new version starts out as not shown.
	 */
	public static final String PREF_APP_VERSION_WHATSNEW_SHOWN_PREFIX = "latify_preference_app_version_whatsnew_shown_";
	public static final String PREF_APP_DASHBOARD_SHOWN_PREFIX = "latify_preference_app_version_dashboard_shown_";
	public static final String AUTO_RESTART_SERVICES = "latify_preference_auto_restart_services";
	/**
	 * These five keys hold the last known location; they are written, read and removed as a group.
	 */
	private static final String LATEST_LATITUDE = "LATEST_LATITUDE";
	private static final String LATEST_LONGITUDE = "LATEST_LONGITUDE";
	private static final String LATEST_TIMESTAMP = "LATEST_TIMESTAMP";
	private static final String LATEST_LOC_AS_STRING = "LATEST_LOC_AS_STRING";
	private static final String LATEST_LOC_CITY_AS_STRING = "LATEST_LOC_CITY_AS_STRING";
	/**
	 * Identifier of the active polling profile, written whenever a profile is stored or switched
	 * to.
	 */
	private static final String PREF_POLLING_PROFILE_IDENTIFIER = "gps_preference_polling_identifier";
	
	/**
	 * The only store this class uses; the credential store built below wraps the same object.
	 */
	private SharedPreferences prefs;

	public LatifyPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Returns false when no flag exists for the current version name, which is the case after
	 * every version change.
	 */
	public boolean hasAppVersionWhatsNewBeenShown(Context context) {
		return prefs.getBoolean(PREF_APP_VERSION_WHATSNEW_SHOWN_PREFIX + Utils.getVersionName(context), false);
	}
	
	/**
	 * commit writes synchronously, so a check made right after this call already sees true.
	 */
	public void appVersionWhatsNewHasBeenShown(Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_APP_VERSION_WHATSNEW_SHOWN_PREFIX + Utils.getVersionName(context), true);
		editor.commit();
	}
	
	public boolean hasDashboardPopupBeenShown(Context context) {
		return prefs.getBoolean(PREF_APP_DASHBOARD_SHOWN_PREFIX + Utils.getVersionName(context), false);
	}
	
	public void dashboardPopupBeenShown(Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_APP_DASHBOARD_SHOWN_PREFIX + Utils.getVersionName(context), true);
		editor.commit();
	}

	
	/**
	 * The interval is stored as a string; a missing key yields the default 600000, and a stored
	 * empty string is replaced by "600000" in the store and 600000 is returned. A value that is
	 * not a number throws NumberFormatException from Long.parseLong.
	 */
	public long getGpsInterval() {

		final String key = PREF_GPS_INTERVAL;
		long intervalMs = 600000;
		String intervalStr = prefs.getString(key, "600000");
		// Write default to shared preferences if null or empty
		if (intervalStr != null && !("".equals(intervalStr))) {
			intervalMs = Long.parseLong(intervalStr);
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, "600000");
			editor.commit();
		}
		return intervalMs;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on an empty or non-numeric stored value; the
	 * default "0" parses to 0.
	 */
	public int getMinimumDistance() {
		String value = prefs.getString(PREF_MINIMUM_DISTANCE, PREF_MINIMUM_DISTANCE_DEFAULT);
		return Integer.parseInt(value);
	}
	
	public int getPreferredAccuracy() {
		String value = prefs.getString(PREF_PREFERRED_ACCURACY, PREF_PREFERRED_ACCURACY_DEFAULT);
		return Integer.parseInt(value);		
	}
	
	public int getGpsTimeoutValue() {
		String value = prefs.getString(PREF_GPS_TIMEOUT_VALUE, PREF_GPS_TIMEOUT_VALUE_DEFAULT);
		return Integer.parseInt(value);		
	}
	
	/**
	 * Writes every profile field twice in one commit, first under the profile-suffixed keys and
	 * then under the active keys, so saving a profile also makes it the active one. For identifier
	 * "AWAY" the interval goes to "gps_preference_polling_interval_AWAY" and to
	 * "gps_preference_polling_interval".
	 */
	public void storePollingProfilingData(PollingProfileData pollingProfileData, Context ctx) {
		SharedPreferences.Editor editor = prefs.edit();
		// store the profile specific data, keyed by the profile identifier
		editor.putString(PREF_GPS_INTERVAL + "_" + pollingProfileData.getIdentifier(), String.valueOf(pollingProfileData.getPollingInterval()));
		editor.putString(PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL + "_" + pollingProfileData.getIdentifier(), String.valueOf(pollingProfileData.getRefreshInterval()));
		editor.putString(PREF_REALTIME_SYNC_STRATEGY + "_" + pollingProfileData.getIdentifier(), pollingProfileData.getSyncStrategy());
		editor.putBoolean(PREF_ENABLE_FALLBACK_CELL_WIFI + "_" + pollingProfileData.getIdentifier(), pollingProfileData.isWifiFallbackEnabled());
		editor.putString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE + "_" + pollingProfileData.getIdentifier(), String.valueOf(pollingProfileData.getWifiFallBackOnGpsFailure()));
		editor.putBoolean(PREF_PREFER_FALLBACK_CELL_WIFI + "_" + pollingProfileData.getIdentifier(), pollingProfileData.isPreferWifi());
		editor.putString(PREF_MINIMUM_DISTANCE + "_" + pollingProfileData.getIdentifier(), String.valueOf(pollingProfileData.getMinimumDistance()));
		editor.putString(PREF_PREFERRED_ACCURACY + "_" + pollingProfileData.getIdentifier(), String.valueOf(pollingProfileData.getPreferredAccuracy()));
		editor.putString(PREF_GPS_TIMEOUT_VALUE + "_" + pollingProfileData.getIdentifier(), String.valueOf(pollingProfileData.getGpsTimeoutValue()));
		// store also as the active settings
		editor.putString(PREF_GPS_INTERVAL, String.valueOf(pollingProfileData.getPollingInterval()));
		editor.putString(PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL, String.valueOf(pollingProfileData.getRefreshInterval()));
		editor.putString(PREF_REALTIME_SYNC_STRATEGY, pollingProfileData.getSyncStrategy());
		editor.putBoolean(PREF_ENABLE_FALLBACK_CELL_WIFI, pollingProfileData.isWifiFallbackEnabled());
		editor.putString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, String.valueOf(pollingProfileData.getWifiFallBackOnGpsFailure()));
		editor.putBoolean(PREF_PREFER_FALLBACK_CELL_WIFI, pollingProfileData.isPreferWifi());
		editor.putString(PREF_MINIMUM_DISTANCE, String.valueOf(pollingProfileData.getMinimumDistance()));
		editor.putString(PREF_PREFERRED_ACCURACY, String.valueOf(pollingProfileData.getPreferredAccuracy()));
		editor.putString(PREF_GPS_TIMEOUT_VALUE, String.valueOf(pollingProfileData.getGpsTimeoutValue()));
		// store profile identifier for main profilings
		editor.putString(PREF_POLLING_PROFILE_IDENTIFIER, pollingProfileData.getIdentifier());
		// The commit happens before the broadcast, so a receiver that reads the preferences on
		// receipt gets the new values.
		editor.commit();

		// The broadcast carries only the identifier; receivers must read the settings back from
		// the preferences.
		Intent uiIntent = new Intent("com.torletec.latify.intent.send.polling.change.to.widget");
		uiIntent.putExtra("com.torletec.latify.intent.extra.polling.identifier", pollingProfileData.getIdentifier());
		ctx.sendBroadcast(uiIntent);
	}
	
	/**
	 * Takes the text after the last dot as the profile identifier, e.g. "com.PROFILE_AWAY" gives
	 * "PROFILE_AWAY"; with no dot lastIndexOf gives -1, so the whole string is used.
	 */
	public PollingProfileData retrievePollingProfilingDataByActionIntent(Context context, String actionIntent) {
		// com.PROFILE_AWAY --> AWAY
		String actionType = actionIntent.substring(actionIntent.lastIndexOf(".") + 1, actionIntent.length());
		return retrievePollingProfilingData(context, actionType);
	}
	
	
	/**
	 * Each field falls back on its own: a stored suffixed value overrides the static default for
	 * that field only, so a profile can mix saved and built-in values. Integer.valueOf throws
	 * NumberFormatException if a stored string is not a number.
	 */
	public PollingProfileData retrievePollingProfilingData(Context context, String profilingIdentifier) {
		// load the data defined statically into the code
		PollingProfileData pollingProfileData = PollingProfileData.loadStaticProfilingData(profilingIdentifier);
		// load the stored profiling data, defaulting to the static ones
		String pollingInterval = prefs.getString(PREF_GPS_INTERVAL + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getPollingInterval()));
		String historyRefreshInterval = prefs.getString(PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getRefreshInterval()));
		String syncStrategy = prefs.getString(PREF_REALTIME_SYNC_STRATEGY + "_" + profilingIdentifier, pollingProfileData.getSyncStrategy());
		boolean enableCellAndWifi = prefs.getBoolean(PREF_ENABLE_FALLBACK_CELL_WIFI + "_" + profilingIdentifier, pollingProfileData.isWifiFallbackEnabled());
		String enableCellAndWifiOnGpsFailureInt = prefs.getString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getWifiFallBackOnGpsFailure()));
		boolean preferCellAndWifi = prefs.getBoolean(PREF_PREFER_FALLBACK_CELL_WIFI + "_" + profilingIdentifier, pollingProfileData.isPreferWifi());
		String minimumDistance = prefs.getString(PREF_MINIMUM_DISTANCE + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getMinimumDistance()));
		String preferredAccuracy = prefs.getString(PREF_PREFERRED_ACCURACY + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getPreferredAccuracy()));
		String gpsTimeoutValue = prefs.getString(PREF_GPS_TIMEOUT_VALUE + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getGpsTimeoutValue()));
		// The constructor order differs from the read order: minimum distance comes before the
		// on-failure fallback value, then accuracy and timeout.
		return new PollingProfileData(profilingIdentifier, syncStrategy, Integer.valueOf(pollingInterval),
				Integer.valueOf(historyRefreshInterval), enableCellAndWifi,
				preferCellAndWifi, Integer.valueOf(minimumDistance), Integer.valueOf(enableCellAndWifiOnGpsFailureInt),
				Integer.valueOf(preferredAccuracy), Integer.valueOf(gpsTimeoutValue));
	}
	
	/**
	 * Resolves the profile the same way as retrievePollingProfilingData but copies the raw strings
	 * to the active keys without parsing them, so a non-numeric stored value only surfaces when a
	 * getter later parses it.
	 */
	public void switchPollingProfile(String profilingIdentifier, Context ctx) {
		
		// load the data defined statically into the code
		PollingProfileData pollingProfileData = PollingProfileData.loadStaticProfilingData(profilingIdentifier);
		// load the stored profiling data, defaulting to the static ones
		String pollingInterval = prefs.getString(PREF_GPS_INTERVAL + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getPollingInterval()));
		String historyRefreshInterval = prefs.getString(PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getRefreshInterval()));
		String syncStrategy = prefs.getString(PREF_REALTIME_SYNC_STRATEGY + "_" + profilingIdentifier, pollingProfileData.getSyncStrategy());
		boolean enableCellAndWifi = prefs.getBoolean(PREF_ENABLE_FALLBACK_CELL_WIFI + "_" + profilingIdentifier, pollingProfileData.isWifiFallbackEnabled());
		String enableCellAndWifiOnGpsFailureInt = prefs.getString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getWifiFallBackOnGpsFailure()));
		boolean preferCellAndWifi = prefs.getBoolean(PREF_PREFER_FALLBACK_CELL_WIFI + "_" + profilingIdentifier, pollingProfileData.isPreferWifi());
		String minimumDistance = prefs.getString(PREF_MINIMUM_DISTANCE + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getMinimumDistance()));
		String preferredAccuracy = prefs.getString(PREF_PREFERRED_ACCURACY + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getPreferredAccuracy()));
		String gpsTimeoutValue = prefs.getString(PREF_GPS_TIMEOUT_VALUE + "_" + profilingIdentifier, String.valueOf(pollingProfileData.getGpsTimeoutValue()));
		// store as the active settings
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_GPS_INTERVAL, pollingInterval);
		editor.putString(PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL, historyRefreshInterval);
		editor.putString(PREF_REALTIME_SYNC_STRATEGY, syncStrategy);
		editor.putBoolean(PREF_ENABLE_FALLBACK_CELL_WIFI, enableCellAndWifi);
		editor.putString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, enableCellAndWifiOnGpsFailureInt);
		editor.putBoolean(PREF_PREFER_FALLBACK_CELL_WIFI, preferCellAndWifi);
		editor.putString(PREF_MINIMUM_DISTANCE, minimumDistance);
		editor.putString(PREF_PREFERRED_ACCURACY, preferredAccuracy);
		editor.putString(PREF_GPS_TIMEOUT_VALUE, gpsTimeoutValue);
		// Recording the identifier lets getPollingProfileData reload this profile later.
		editor.putString(PREF_POLLING_PROFILE_IDENTIFIER, profilingIdentifier);
		editor.commit();	
		
		Intent uiIntent = new Intent("com.torletec.latify.intent.send.polling.change.to.widget");
		uiIntent.putExtra("com.torletec.latify.intent.extra.polling.identifier", profilingIdentifier);
		ctx.sendBroadcast(uiIntent);

	}
	
	/**
	 * Falls back to the home profile when no profile has ever been stored or switched to.
	 */
	public PollingProfileData getPollingProfileData(Context context) {
		String profileIdentifier = prefs.getString(PREF_POLLING_PROFILE_IDENTIFIER, PollingProfileData.PROFILING_DATA_HOME);
		return retrievePollingProfilingData(context, profileIdentifier);
	}

	public boolean isDebugLoggingEnabled() {
		return prefs.getBoolean(PREF_DEBUG_LOGGING, false);
	}

	public boolean showAccuracyRadius() {
		return prefs.getBoolean(PREF_GPS_SHOW_ACCURACY_RADIUS, false);
	}

	public boolean isAutoRestartEnabled() {
		return prefs.getBoolean(AUTO_RESTART_SERVICES, false);
	}

	/**
	 * Defaults to true, so markers are shown until the setter stores false.
	 */
	public boolean isShowAllMarkersInHistory() {
		return prefs.getBoolean(AUTO_SHOW_ALL_MARKERS_IN_HISTORY, true);
	}

	public void setShowAllMarkersInHistory(boolean set) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AUTO_SHOW_ALL_MARKERS_IN_HISTORY, set);
		editor.commit();
	}

	/**
	 * Changes only the active interval; the suffixed value of the current profile is left as it
	 * was.
	 */
	public void setGpsInterval(long interval) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_GPS_INTERVAL, String.valueOf(interval));
		editor.commit();
	}
	
	public void setLastSetGpsInterval(long interval) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_GPS_INTERVAL_LAST_KNOWN, String.valueOf(interval));
		editor.commit();
	}
	
	/**
	 * Defaults to 120000 when nothing was stored; Long.valueOf throws on a non-numeric stored
	 * value.
	 */
	public long getLastSetGpsInterval() {
		return Long.valueOf(prefs.getString(PREF_GPS_INTERVAL_LAST_KNOWN, "120000"));
	}

	/**
	 * The stored string is turned into a strategy object by
	 * RealtimeSyncStrategy.getRealtimeSyncStrategy, with ALWAYS_STRATEGY used when the key is
	 * missing.
	 */
	public RealtimeSyncStrategy getRealtimeSyncStrategy(Context ctx) {
		String intString = prefs.getString(PREF_REALTIME_SYNC_STRATEGY, RealtimeSyncStrategy.ALWAYS_STRATEGY);
		return RealtimeSyncStrategy.getRealtimeSyncStrategy(ctx, intString);
	}

	/**
	 * Check whether the configured sync strategy syncs in realtime.
	 * 
	 * @return given boolean
	 */
	public boolean isRealtimeSyncEnabled(Context ctx) {
		String intString = prefs.getString(PREF_REALTIME_SYNC_STRATEGY, RealtimeSyncStrategy.ALWAYS_STRATEGY);
		RealtimeSyncStrategy syncStrategy = RealtimeSyncStrategy.getRealtimeSyncStrategy(ctx, intString);
		boolean realTimeSync = syncStrategy.isRealtimeSync();
		Utils.logDebugMsg(this, "Sync Strategy : " + syncStrategy.toString() + " - realTimeSync = " + realTimeSync);
		return realTimeSync;
	}

	/**
	 * Check whether to display a status notification when the service is polling
	 * for location.
	 * 
	 * @return given boolean
	 */
	public boolean isShowPollingNotificationEnabled() {
		return prefs.getBoolean(PREF_SHOW_POLLING_NOTIFICATION, false);
	}

	/**
	 * Check whether offline records should be synced automatically on wifi.
	 * 
	 * @return given boolean
	 */
	public boolean isAutoSyncOfflineRecordsOnWifi() {
		return prefs.getBoolean(PREF_AUTOSYNC_OFFLINE_ON_WIFI, true);
	}

	/**
	 * Check if location changes should be logged to sdcard
	 * 
	 * @return given boolean
	 */
	public boolean isLocationChangedLoggedToSdCard() {
		return prefs.getBoolean(PREF_LOC_CHANGES_SDCARD, false);
	}

	/**
	 * Check the polling interval; an interval of 0 means tracking is turned off
	 * 
	 * @return given boolean
	 */
	public boolean isGpsTrackingEnabled() {
		boolean enabled = false;

		// Tracking counts as off only when the active interval is exactly 0; getGpsInterval may
		// also write its default back as a side effect.
		if ( getGpsInterval()!=0) {
			enabled = true;
		}
		return enabled;
	}
	public boolean isFallBackToCellAndWifiWhenGpsIsDisabled() {
		
		// Defaults to true, so the network provider is used when GPS is off until the user
		// disables this.
		return prefs.getBoolean(PREF_ENABLE_FALLBACK_CELL_WIFI, true);
	}
	
	public boolean isFallBackToCellAndWifiOnGpsFailure() {		
		String value = prefs.getString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, "0");
		// Any stored value other than "0" counts as enabled, including a value that is not a
		// number.
		return !"0".equals(value);
	}
	/**
	 * Returns the stored integer, and 0 both when the key is missing and when the value cannot be
	 * parsed.
	 */
	public int getFallBackToCellAndWifiOnGpsFailure() {	
		int retInt = 0;
		String value = prefs.getString(PREF_ENABLE_FALLBACK_CELL_WIFI_ON_GPS_FAILURE, "0");
		try {
			retInt = Integer.parseInt(value);
		} catch (Exception e) {
			retInt = 0;
		}
		return retInt;
	}

	public boolean isPreferCellAndWifi() {
		return prefs.getBoolean(PREF_PREFER_FALLBACK_CELL_WIFI, true);
	}

	/**
	 * Chooses the provider by a fixed order: prefer-network wins regardless of GPS state;
	 * otherwise GPS when it is enabled; otherwise network when fallback is on; otherwise GPS even
	 * though it is disabled. With prefer false, GPS off and fallback false the result is
	 * GPS_PROVIDER.
	 */
	public String getPreferredLocationProvider(LocationManager mgr) {

		boolean isGpsEnabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean fallbackToCellAndWifi = isFallBackToCellAndWifiWhenGpsIsDisabled();
		boolean isPreferCellAndWifi = isPreferCellAndWifi();

		// Every branch below assigns the provider, so this initial value never reaches the return
		// unchanged.
		String provider = LocationManager.NETWORK_PROVIDER;
		if (isPreferCellAndWifi) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else {
			if (isGpsEnabled) {
				provider = LocationManager.GPS_PROVIDER;
			} else if (fallbackToCellAndWifi) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else {
				provider = LocationManager.GPS_PROVIDER;
			}
		}

		return provider;
	}

	/**
	 * Coordinates are stored as floats. The two address strings may be null; the one-argument
	 * overload passes null for both. All five keys are written in a single commit.
	 */
	public void storeLastKnownLocation(LocationResource locationResource, String address, String cityLevelAddress) {
		Utils.logDebugMsg(this, "PREFS storing : " + locationResource);
		SharedPreferences.Editor editor = prefs.edit();
		// Latitude and longitude are narrowed to float, so precision beyond float range is lost on
		// storage.
		editor.putFloat(LATEST_LATITUDE, new Float(locationResource.getLatitude()));
		editor.putFloat(LATEST_LONGITUDE, new Float(locationResource.getLongitude()));
		editor.putString(LATEST_TIMESTAMP, locationResource.getTimestampMs());
		// Address strings may be null; Android treats putString with null like remove, so earlier
		// addresses are cleared.
		editor.putString(LATEST_LOC_AS_STRING, address);
		editor.putString(LATEST_LOC_CITY_AS_STRING, cityLevelAddress);
		editor.commit();
	}
	/**
	 * Stores only coordinates and timestamp; the two address keys are cleared by passing null.
	 */
	public void storeLastKnownLocation(LocationResource locationResource) {
		storeLastKnownLocation(locationResource, null, null);
	}

	/**
	 * Returns null only when latitude and longitude are both 0 and the timestamp is empty; a
	 * stored point at 0,0 with a timestamp is still returned. The two address strings are not read
	 * back here.
	 */
	public LocationResource retrieveLastKnownLocation() {
		float latitude = prefs.getFloat(LATEST_LATITUDE, 0);
		float longitude = prefs.getFloat(LATEST_LONGITUDE, 0);
		String timestamp = prefs.getString(LATEST_TIMESTAMP, "");
		LocationResource resource = null;
		if (latitude == 0 && longitude == 0 && "".equals(timestamp)) {
			Utils.logDebugMsg(this, "PREFS retrieveLastKnownLocation : nothing ");
		} else {
			resource = new LocationResource(timestamp, latitude, longitude);
			Utils.logDebugMsg(this, "PREFS retrieveLastKnownLocation : " + resource);
		}
		return resource;
	}

	/**
	 * Removes all five location keys in one commit, after which retrieveLastKnownLocation returns
	 * null.
	 */
	public void removeLastKnownLocation() {
		Utils.logDebugMsg(this, "Removing lzast known location");
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LATEST_LATITUDE);
		editor.remove(LATEST_LONGITUDE);
		editor.remove(LATEST_TIMESTAMP);
		editor.remove(LATEST_LOC_AS_STRING);
		editor.remove(LATEST_LOC_CITY_AS_STRING);
		editor.commit();
	}

	/**
	 * Get the location history update interval.
	 * 
	 * @return Return the entered value
	 */
	public int getLocationUpdaterTimerInterval() {
		// Parsed on every call; the default string is used when the key is missing, and a
		// non-numeric value throws.
		return Integer.parseInt(prefs.getString(PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL, PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL_DEFAULT));
	}

	/**
	 * Check Geo decoding is enabled.
	 * 
	 * @return given boolean
	 */
	public boolean isGeoDecodingEnabled() {
		return prefs.getBoolean(PREF_ENABLE_LOCATION_HISTORY_GEOCODE, false);
	}

	/**
	 * A fixed value in code, not read from the preferences.
	 */
	public int getReplaySpeed() {
		// speed of replay, change here manually
		return 1000;
	}

	public boolean isStreetLevelSharingEnabled() {
		return prefs.getBoolean(PREF_SHARE_STREET_LEVEL, false);
	}

	/**
	 * Store FusionTable Id
	 * @param tableId
	 */
	public void setFusionTableId(String tableId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_FUSION_TABLE_ID, tableId);
		// commit returns whether the write reached storage; the result is only logged and not
		// returned to the caller.
		boolean result = editor.commit();
		Utils.logDebugMsg(this, "Saved pref Fusion Table Id : " + result + " with value " + tableId);
	}

	public void clearFusionTableId() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_FUSION_TABLE_ID);
		editor.commit();
		Utils.logDebugMsg(this, "Cleared pref Fusion Table Id");
	}

	/**
	 * Retrieves FusionTable Id
	 */
	public String getFusionTableId() {
		// Returns null when no table id has been stored or after clearFusionTableId.
		String retrieved = prefs.getString(PREF_FUSION_TABLE_ID, null);
		Utils.logDebugMsg(this, "___Retrieved pref tableId : " + retrieved);
		return retrieved;
	}

	public boolean isShowGpsTimeoutNotificationEnabled() {
		return prefs.getBoolean(PREF_GPS_TIMEOUT_NOTIFICATION, false);
	}

	public boolean isFusionTableReverseGeoEnabled() {
		return prefs.getBoolean(PREF_FUSION_TABLE_REVERSEGEO, false);
	}

	/**
	 * Parsed on each read with "5000" as the default; a non-numeric stored value throws.
	 */
	public int getFusionTableViewerRefreshValue() {
		String value = prefs.getString(PREF_FUSION_TABLE_VIEWER_REFRESH, PREF_FUSION_TABLE_VIEWER_REFRESH_DEFAULT);
		return Integer.parseInt(value);
	}

	public boolean isStartupAuthenticationFeedbackRequired() {
		return prefs.getBoolean(PREF_STARTUP_AUTHENTICATION_FEEDBACK, false);
	}
	
	public boolean isBroadcomLeapYearWorkaround() {
		return prefs.getBoolean(PREF_BOADCOM_WORKAROUND, false);
	}

	/**
	 * Builds a new credential store on each call over the same preferences, so the credentials
	 * share this store with the settings.
	 */
	public CredentialStore getCredentialStore() {
		return new SharedPreferencesCredentialStore(prefs);
	}

	/**
	 * Delegates the removal to the credential store; the other preference keys are left untouched.
	 */
	public void clearOauth2Token() {
		CredentialStore credentialStore = getCredentialStore();
		credentialStore.clearCredentials();
	}

	/**
	 * Asks a fresh credential store each time, so the answer reflects the current stored state.
	 */
	public boolean isOAuthTokenPresent() {
		CredentialStore credentialStore = getCredentialStore();
		return credentialStore.isOAuthTokenPresent();
	}

	public boolean isLatitudeFetchCompleted() {
		return prefs.getBoolean(PREF_DASHBOARD_FETCH_COMPLETED, false);
	}

	/**
	 * Logs the new value before writing it; the write is synchronous through commit.
	 */
	public void setLatitudeFetchCompleted(boolean latitudeFetchCompleted) {
		SharedPreferences.Editor editor = prefs.edit();
		Utils.logDebugMsg(this, "Setting setLatitudeFetchCompleted to " + latitudeFetchCompleted);					
		editor.putBoolean(PREF_DASHBOARD_FETCH_COMPLETED, latitudeFetchCompleted);
		editor.commit();
	}

	/**
	 * Returns null until a timestamp has been stored or after clearDashboardSettings.
	 */
	public String getDashboardOldestTimestamp() {
		return prefs.getString(PREF_DASHBOARD_OLDEST_TIMESTAMP, null);
	}

	public void setDashboardOldestTimestamp(String dashboardOldestTimestamp) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_DASHBOARD_OLDEST_TIMESTAMP, dashboardOldestTimestamp);
		editor.commit();
	}

	/**
	 * Removes both dashboard keys in one commit, so the fetch flag then reads false and the oldest
	 * timestamp reads null.
	 */
	public void clearDashboardSettings() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_DASHBOARD_FETCH_COMPLETED);
		editor.remove(PREF_DASHBOARD_OLDEST_TIMESTAMP);
		editor.commit();
	}

	/**
	 * Maps each constant to one dashboard preference key and reads and writes its value as a
	 * boolean with default false.
	 */
	enum LatifyPreferenceEnum {
		LATITUDE_FETCH_COMPLETED(PREF_DASHBOARD_FETCH_COMPLETED),
		DASHBOARD_OLDEST_TIMESTAMP(PREF_DASHBOARD_OLDEST_TIMESTAMP);

		private String key;

		private LatifyPreferenceEnum(String key) {
			this.key = key;
		}
		
		public Object getValue(SharedPreferences prefs) {
			return prefs.getBoolean(key, false);
		}
		
		/**
		 * The value is cast to Boolean and unboxed, so a non-Boolean value throws
		 * ClassCastException and a null value throws NullPointerException.
		 */
		public void setValue(SharedPreferences prefs, Object value) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, (Boolean) value);
			editor.commit();
		}
	}

}
