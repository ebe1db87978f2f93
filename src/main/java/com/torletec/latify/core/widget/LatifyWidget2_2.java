package com.torletec.latify.core.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.util.List;

/**
 * Widget that displays the address of the last reported location
 */
public class LatifyWidget2_2 extends AppWidgetProvider {

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
        Utils.logDebugMsg(this, "LatifyWidget - onUpdate");
        
        // The widget update is performed in a service
		context.startService(new Intent(context, UpdateService.class));

	}

	public static class UpdateService extends Service {
		
		/**
		 * These fields persist across onStart calls while the service instance lives, so a start
		 * without extras keeps the earlier text and date.
		 */
		private String locationResourceAsString;
		private String locationDateFormatted;
		private LocationResource locationResource;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.app.Service#onStart(android.content.Intent, int)
		 */
		@Override
		public void onStart(Intent intent, int startId) {
			
			Utils.logDebugMsg(this, "UpdateService - onStart");
						
			// Retrieve the location resource information
			if (intent != null && intent.getExtras() != null) {
				// Keys must match those LatifyWidgetUpdater copies into the start intent.
				this.locationResource = (LocationResource) intent.getExtras().getSerializable("com.torletec.latify.intent.extra.location");
				this.locationResourceAsString = intent.getExtras().getString("com.torletec.latify.intent.extra.location.as.string");

				// Convert the location to an address when no text was given
		        if (this.locationResourceAsString == null || "".equals(this.locationResourceAsString)) {
		        	
		        	// Any exception, including one from a null location, falls through to the
		        	// error text shown as the address.
		        	try {
						Geocoder gc = new Geocoder(this);
						// Asks the Geocoder for at most 2 candidate addresses.
						List<Address> addresses = gc.getFromLocation(this.locationResource.getLatitude(), this.locationResource.getLongitude(), 2); // get the found Address Objects
						
						Utils.logDebugMsg(this, "converting locationResource");
						GeoAddress geoAddress = Utils.getGeoAddressFromLocation(addresses);							
						this.locationResourceAsString = geoAddress.toString();
		        	} catch (Exception e) {
		        		this.locationResourceAsString = "Error converting latitude/longitude to address";
		        	}

		        	// Set only after geocoding, whether it succeeded or failed.
		        	if (this.locationResource != null) {
		        		this.locationDateFormatted = this.locationResource.getDateFormatted();
		        	}

		        }
				
			}
		        
			// The date is taken from the location even when the address text was supplied
			// ready-made.
			if (this.locationResource != null) {
				this.locationDateFormatted = this.locationResource.getDateFormatted();
			}

			// Build the widget update
			RemoteViews updateViews = buildUpdate(this);

			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(this, LatifyWidget2_2.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
			
		}
		
		/**
		 * Update the Widget display
		 * 
		 * @param context
		 * @return relative widget view
		 */
		public RemoteViews buildUpdate(Context context) {

			Utils.logDebugMsg(this, "UpdateService - buildUpdate");

			// Pick out details from the current locationResource and build up a view
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.latify_widget_2_2_160_200);

			Utils.logDebugMsg(this, "Widget UpdateService Found " + this.locationResourceAsString + " at " + this.locationDateFormatted);
			
			// Fall back to the last known location when no address is available
	        if (this.locationResourceAsString == null || "".equals(this.locationResourceAsString)) {
				// Fallback when there is still no text, e.g. the service was started with no
				// extras by onUpdate.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				LatifyPreferences latifyPreferences = new LatifyPreferences(prefs);

				LocationResource locationResource = latifyPreferences.retrieveLastKnownLocation();
	        	
	        	try {
					Geocoder gc = new Geocoder(this);
					List<Address> addresses = gc.getFromLocation(locationResource.getLatitude(), locationResource.getLongitude(), 2); // get the found Address Objects
					
					Utils.logDebugMsg(this, "converting locationResource");
					GeoAddress geoAddress = Utils.getGeoAddressFromLocation(addresses);							
					this.locationResourceAsString = geoAddress.toString();
					// Reached only after geocoding succeeds; the catch block sets the date
					// separately when a location exists.
					this.locationDateFormatted = locationResource.getDateFormatted();
	        	} catch (Exception e) {
	        		this.locationResourceAsString = "Error converting latitude/longitude to address";
		        	// The error text replaces the address, but the date is kept if the location
		        	// was loaded.
		        	if (locationResource != null) {
		        		this.locationDateFormatted = locationResource.getDateFormatted();
		        	}
	        	}

	        }
			
			// word_title shows the address and definition shows the date.
			updateViews.setTextViewText(R.id.word_title, this.locationResourceAsString);
			updateViews.setTextViewText(R.id.definition, this.locationDateFormatted);

			return updateViews;

		}

		/* (non-Javadoc)
		 * @see android.app.Service#onBind(android.content.Intent)
		 */
		@Override
		public IBinder onBind(Intent intent) {
			
			return null;
		}

	}

}
