package com.torletec.latify.core.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.torletec.latify.core.R;
import com.torletec.latify.core.location.polling.profiles.PollingIntervalListPopup;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;
import com.torletec.latify.core.util.Utils;

/**
 * Widget that displays GPS tracking status and remains current
 * with GPS state changes.  Also acts as a button allowing the user
 * to change the tracking interval.
 */
public class LatifyWidget1_1 extends AppWidgetProvider {
	
	/* Shared preferences */
	private static SharedPreferences prefs;
	/**
	 * Static so that UpdateService, a separate component, reads the values the provider last
	 * assigned.
	 */
	private static LatifyPreferences latifyPreferences;
	/**
	 * Assigned only in onUpdate; UpdateService passes it on without setting it.
	 */
	private static LocationManager locationManager;
	
	public static String ACTION_WIDGET_CLICK_CIRCLE = "ActionWidgetClickCircle";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Utils.logDebugMsg(this, "LatifyWidget - onUpdate");

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		latifyPreferences = new LatifyPreferences(prefs);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// The widget update is performed in a service
		context.startService(new Intent(context, UpdateService.class));
		
	}
	
	private static void initializeStatusCircleColor(Context context, LatifyPreferences latifyPreferences,
			LocationManager locationManager, RemoteViews updateViews) {

		updateViews.setImageViewResource(R.id.circle, LocationPollingUtils.getCircleColorBig(context, latifyPreferences));

		if (latifyPreferences.isGpsTrackingEnabled()) {
			// The stored interval is divided by 1000 before formatting, so 300000 becomes 300.
			updateViews.setTextViewText(R.id.circle_status_msg, Utils.getIntervalTimeFormatted(latifyPreferences.getGpsInterval() / 1000L));
		} else {
			// Empty text clears any interval left from an earlier update once tracking is off.
			updateViews.setTextViewText(R.id.circle_status_msg, "");
		}

	}
	
	public static class UpdateService extends Service {
		
		@Override
		public void onStart(Intent intent, int startId) {
			
			Utils.logDebugMsg(this, "UpdateService - onStart");
			
			// Preferences are reread here because LatifyWidgetUpdater starts this service
			// directly, without onUpdate running first.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			latifyPreferences = new LatifyPreferences(prefs);
			
			RemoteViews updateViews = buildUpdate(this);

			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(this, LatifyWidget1_1.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Updating by ComponentName replaces the views of every placed instance of this
			// widget.
			manager.updateAppWidget(thisWidget, updateViews);
						
		}
		
		/**
		 * Update the Widget display
		 * 
		 * @param context
		 * @return widget view
		 */
		public RemoteViews buildUpdate(Context context) {
			
			Utils.logDebugMsg(this, "UpdateService - buildUpdate");

			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.latify_widget_1_1_100_100);

	        /* Draw the circle image appropriate for current GPS tracking interval*/
			LatifyWidget1_1.initializeStatusCircleColor(context, latifyPreferences, locationManager, updateViews);

			Intent popupIntent = new Intent(context, PollingIntervalListPopup.class);

			// With requestCode 0 and no flags, an existing matching PendingIntent is reused rather
			// than replaced.
			PendingIntent popupPendingIntent = PendingIntent.getActivity(context,
			    0 /* no requestCode */, popupIntent, 0 /* no flags */);

			// The whole widget root is the click target that opens the interval list.
			updateViews.setOnClickPendingIntent(R.id.widget, popupPendingIntent);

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
