/*
 * Shows the labels of the gps_interval array as a filterable list and, when one is tapped, saves
 * the matching entry of gps_interval_values as the polling interval of the current polling
 * profile. After storing, it rebuilds the GPS listener, refreshes the polling notification when
 * both that notification and GPS tracking are enabled, and closes itself.
 */
package com.torletec.latify.core.location.polling.profiles;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;
import com.torletec.latify.core.util.Utils;

import java.util.Arrays;

/**
 * GPS interval popup
 * 
 *
 */
public class PollingIntervalListPopup extends ListActivity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.historyentries);

		final String[] gpsIntervalValues = getResources().getStringArray(R.array.gps_interval);
		// The stored values, picked by the clicked label's index. Every entry must parse as an integer,
		// or the click throws NumberFormatException.
		final String[] gpsIntervalKeys = getResources().getStringArray(R.array.gps_interval_values);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Read preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final LatifyPreferences latifyPreferences = new LatifyPreferences(prefs);
		// Read once when the screen is created; the click handler changes this object and stores
		// it back.
		final PollingProfileData pollingProfileData = latifyPreferences.getPollingProfileData(getApplicationContext());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.single_item, gpsIntervalValues);

		// Bind to our new adapter.
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The position counts in the list as filtered, so the label is looked up.
				String pollingIntervalKey = gpsIntervalKeys[Arrays.asList(gpsIntervalValues).indexOf(parent.getItemAtPosition(position))];
				
				// The value is stored as parsed, with no seconds-to-milliseconds scaling such as
				// assignProperties applies.
				pollingProfileData.setPollingInterval(Integer.valueOf(pollingIntervalKey));
				latifyPreferences.storePollingProfilingData(pollingProfileData,PollingIntervalListPopup.this);
				// This call gets only latifyPreferences, not the changed object, so the store
				// above has to come first.
				LocationPollingUtils.initializeGpsListener(PollingIntervalListPopup.this.getApplicationContext(), latifyPreferences);
				if (latifyPreferences.isShowPollingNotificationEnabled() && latifyPreferences.isGpsTrackingEnabled())
				{	
					Utils.initializeNotification(PollingIntervalListPopup.this, latifyPreferences.getGpsInterval(),0,latifyPreferences.getPreferredLocationProvider(locationManager),"");						
				}

				PollingIntervalListPopup.this.finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
}
