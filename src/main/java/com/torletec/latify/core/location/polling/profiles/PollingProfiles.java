/*
 * Drives the polling profiles screen on top of AbstractPollingProfiles: tapping a profile picture
 * highlights its label, makes that profile current, stores it and refreshes the UI. It also
 * listens for shared preference changes, and depending on the key rebuilds the GPS listener, stops
 * or restarts the location refresher service, or updates the debug logging flag. initialize
 * registers the listener and builds the service intent; onDestroy unregisters it, and onPause
 * saves settings.
 */
package com.torletec.latify.core.location.polling.profiles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.R;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;
import com.torletec.latify.core.util.Utils;

public class PollingProfiles extends AbstractPollingProfiles implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Built only in initialize, so the timer methods need that to have run first.
	 */
	private Intent updateLocationServiceIntent;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		saveSettings();
	}

	@Override
	public void setupProfilePictureOnClickListener(final ImageView img, final TextView tv, final PollingProfileData pollingProfileData, final Context context) {
		img.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        // All three labels are reset to black before the tapped one turns red, so exactly
		        // one label stays highlighted.
		        profileCarTxt.setTextColor(Color.BLACK);
		        profileHomeTxt.setTextColor(Color.BLACK);
		        profileTravelTxt.setTextColor(Color.BLACK);
		        tv.setTextColor(Color.RED);
		        
		        setPollingProfileData(pollingProfileData);
		        PollingProfiles.this.latifyPreferences.storePollingProfilingData(pollingProfileData, context);
		    	updateUIElements();
		    }
		});
	}	
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Either key rebuilds the GPS listener from latifyPreferences; keys not listed here are
		// ignored.
		if ("gps_preference_polling_interval".equals(key) || "gps_preference_fallback_cell_wifi".equals(key))
		{
			LocationPollingUtils.initializeGpsListener(PollingProfiles.this, latifyPreferences);			
		}
		else if ("gps_preference_location_history_update_interval".equals(key)) {
			
	        // If location history updates are set to 0 then stop the refresher service.
	        int updateInterval = Integer.parseInt(this.prefs.getString("gps_preference_location_history_update_interval",
	                LatifyPreferences.PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL_DEFAULT));
	        // Zero stops the refresher service and any other value restarts it; a non-numeric
	        // value makes parseInt throw.
	        if (updateInterval == 0)
	        {
	            stopTimer();
	        }
	        else
	        {	            
	            restartTimer();
	        }	        
			
		} else if ("latify_preference_debug_logging".equals(key)) {
			// Copies the new value into the static flag, defaulting to false when the preference
			// is absent.
			Constants.ENABLE_LOGCAT_DEBUG =  prefs.getBoolean("latify_preference_debug_logging", false);
		}
	}
	
	/**
	 * Start the CurrentLocationRefresherService Timer
	 */
	public void startTimer()
	{
		Utils.logDebugMsg(this, "Starting CurrentLocationRefresherService Timer");
		startService(updateLocationServiceIntent);
	}

	/**
	 * Stop the CurrentLocationRefresherService Timer.
	 */
	public void stopTimer()
	{        
		Utils.logDebugMsg(this, "Stopping CurrentLocationRefresherService Timer");
		stopService(updateLocationServiceIntent);
	}
	
	/**
	 * Restart the CurrentLocationRefresherService Timer.
	 */
	public void restartTimer()
	{        
		// Parsed only for the log message; the value is in milliseconds, so 60000 logs as 60
		// seconds.
		int updateInterval = Integer.parseInt(this.prefs.getString("gps_preference_location_history_update_interval",
                LatifyPreferences.PREF_LOCATION_HISTORY_UPDATE_TIMER_INTERVAL_DEFAULT));
		
		Utils.logDebugMsg(this, "Restarting Timer with interval " + (updateInterval / 1000) + " seconds.");
		
		// Stopping before starting destroys a running service so it is created again, instead of
		// only getting another start command.
		stopService(updateLocationServiceIntent);
		startService(updateLocationServiceIntent);
	}	
	
	@Override
	public int getLayout() {
		return R.layout.polling_profiles;
	}
	
	@Override
	public void initialize(Bundle savedInstanceState)
	{	
        prefs.registerOnSharedPreferenceChangeListener(this);
		updateLocationServiceIntent = new Intent(getApplicationContext(), CurrentLocationRefresherService.class);
	}
}
