/*
 * Switches the active polling profile when one of three profile-switch broadcasts arrives, but
 * only while an OAuth token is stored. The profile saved for the action is loaded, overridden by
 * any key=value settings string in the Tasker polling-switch extra, stored and made current. Then
 * the GPS listener and notification are rebuilt, the location refresher service is stopped or
 * restarted, and a toast names the new profile. Each onReceive first sets the context,
 * preferences, location manager and service intent fields, and the private helpers read them, so
 * the helpers must not run before that.
 */
package com.torletec.latify.core.location.polling.profiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.R;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;
import com.torletec.latify.core.oauth2.store.CredentialStore;
import com.torletec.latify.core.oauth2.store.SharedPreferencesCredentialStore;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;
import com.torletec.latify.core.util.Utils;

/**
 * Polling switch BroadcastReceiver
 *
 * 
 */
public class PollingProfileBroadcastReceiver extends BroadcastReceiver 
{
	private SharedPreferences prefs;
	private LocationManager locationManager; 
	private LatifyPreferences latifyPreferences;

	private Context context;
	private Intent updateLocationServiceIntent;
	
	/**
	 * GPS interval read in initializeGpsListener and passed on to the notification.
	 */
	private long minTime;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Utils.logDebugMsg(this, "Received intent : " + intent);
		this.context = context;
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.latifyPreferences= new LatifyPreferences(prefs);
		locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		updateLocationServiceIntent = new Intent(context, CurrentLocationRefresherService.class);
		
		CredentialStore credentialStore = new SharedPreferencesCredentialStore(prefs);
		if (credentialStore.isOAuthTokenPresent()) {
			
			// Only these three exact actions are handled; any other action is logged and dropped.
			if (intent.getAction().equals("com.torletec.latify.polling.switch.driving")
					|| intent.getAction().equals("com.torletec.latify.polling.switch.home")
					|| intent.getAction().equals("com.torletec.latify.polling.switch.travel")) 
			{
				Utils.logDebugMsg(this, "Intent action = " + intent.getAction());
				PollingProfileData pollingProfileData = latifyPreferences
						.retrievePollingProfilingDataByActionIntent(context,
								intent.getAction());
				Utils.logDebugMsg(this, "Retrieved " + pollingProfileData);
				
				if (intent.getExtras() != null) {
					// Any extra type is accepted, since its toString is parsed; for example
					// "polling_interval=60,wifi_fallback=true" sets a 60000 ms interval and turns
					// fallback on. Keys absent from the string keep their stored values.
					Object intentConfig = intent.getExtras().get(Constants.INTENT_EXTRA_TASKER_POLLING_SWITCH_CONFIG);					
					Utils.logDebugMsg(this, "Found intentExtras : " + intentConfig);
					
					if (intentConfig != null) {
						pollingProfileData.assignProperties(PollingProfileData.getProperties(intentConfig.toString()));
					}
				} else {
					Utils.logDebugMsg(this, "extras is null");
				}
				
				Utils.logDebugMsg(this, "Storing " + pollingProfileData);
				// Storing happens before switchPollingProfile and initializeGpsListener, which are
				// given only the identifier and latifyPreferences, not this object.
				latifyPreferences.storePollingProfilingData(pollingProfileData,context);
				
				Utils.logDebugMsg(this, "Latify switching to " + pollingProfileData.getIdentifier());
				this.latifyPreferences.switchPollingProfile(pollingProfileData.getIdentifier(), context);
				
				initializeGpsListener();
				String strFormat = context.getString(R.string.tasker_locale_switch_msg);
		        String format = String.format(strFormat, pollingProfileData.getIdentifier());

				Toast.makeText(context, format, Toast.LENGTH_SHORT).show();
			} else {
				Utils.logDebugMsg(this, "Invalid Intent action found = " + intent.getAction());	
			}
		} else {
			Utils.logDebugMsg(this, "User is not authenticating. Ignoring request");
		}
	}
	
	private void initializeGpsListener() {
		this.minTime = latifyPreferences.getGpsInterval();
		
		LocationPollingUtils.initializeGpsListener(context, latifyPreferences);
		
		if (latifyPreferences.isShowPollingNotificationEnabled() && latifyPreferences.isGpsTrackingEnabled()) {				 
			Utils.initializeNotification(
					context, 
					this.minTime, 
					0,
					latifyPreferences.getPreferredLocationProvider(this.locationManager),
					"");						
		}
		
		// If location history updates are set to 0 then stop the refresher service.
		int updateInterval = Integer.parseInt(this.prefs.getString(	"gps_preference_location_history_update_interval",LatifyPreferences.PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL_DEFAULT));
		// Zero stops the refresher service; any other value, whether parsed from the preference or
		// from its default, restarts it. A non-numeric stored value makes parseInt throw.
		if (updateInterval == 0) {
			stopTimer();
		} else {
			restartTimer();
		}
	}
	
	private void startTimer() {
		Utils.logDebugMsg(this, "Starting CurrentLocationRefresherService Timer");
		this.context.startService(this.updateLocationServiceIntent);
	}
	
	private void stopTimer() {
		Utils.logDebugMsg(this, "Stopping CurrentLocationRefresherService Timer");
		this.context.stopService(this.updateLocationServiceIntent);
	}
	
	private void restartTimer() {
		// Parsed again only for the log line; the value is in milliseconds, so 300000 logs as 300
		// seconds.
		int updateInterval = Integer.parseInt(this.prefs.getString(
				"gps_preference_location_history_update_interval",
				LatifyPreferences.PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL_DEFAULT));

		Utils.logDebugMsg(this, "Restarting Timer with interval "
				+ (updateInterval / 1000) + " seconds.");
			
		// Stopping first means an already running service is destroyed and created again, rather
		// than only receiving another start command.
		this.context.stopService(this.updateLocationServiceIntent);
		this.context.startService(this.updateLocationServiceIntent);
	}
}
