/*
 * Broadcast receiver that, on each broadcast, reads the default shared preferences and copies the
 * debug-logging setting into the global logcat flag. If auto-restart is enabled, it starts the
 * current-location refresher service and sets up the GPS listener. The refresher service is
 * started only when the configured timer interval is positive.
 */
package com.torletec.latify.core.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;
import com.torletec.latify.core.util.Utils;

public class LatifyStartupIntentReceiver extends BroadcastReceiver {
	
	/**
	 * Rebuilt on every onReceive; the timer helper reads it, so it must be assigned before that
	 * helper runs.
	 */
	private LatifyPreferences latifyPreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.logDebugMsg(this, "onReceive called");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		latifyPreferences = new LatifyPreferences(prefs);
		// Set here, so the debug messages that follow this line obey the stored setting.
		Constants.ENABLE_LOGCAT_DEBUG = latifyPreferences.isDebugLoggingEnabled();
		
		if(latifyPreferences.isAutoRestartEnabled()) {		
			initializeCurrentLocationRefresherTimer(context);
			LocationPollingUtils.initializeGpsListener(context, latifyPreferences);
		}
	}

	
	private void initializeCurrentLocationRefresherTimer(Context context) {
		Intent locationServiceIntent;
		int interval = latifyPreferences.getLocationUpdaterTimerInterval();
		
		Utils.logDebugMsg(this, "initializeCurrentLocationRefresherTimer with interval " + interval);
		
        // A zero or negative interval leaves the refresher service unstarted; the GPS listener is
        // still set up.
        if (interval>0) {
			
			Utils.logDebugMsg(this, "Starting " + CurrentLocationRefresherService.class.getSimpleName() + " with interval " + interval);
					
			locationServiceIntent = new Intent(context, CurrentLocationRefresherService.class);        
	        context.startService(locationServiceIntent);		        
		} else {
			Utils.logDebugMsg(this, "Not starting " + CurrentLocationRefresherService.class.getSimpleName() + " becausue interval = " + interval);				
		}	
		
	}

	
}
