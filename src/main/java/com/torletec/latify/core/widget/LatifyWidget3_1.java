/*
 * Shows three polling-profile buttons (driving, home, travel) on a home-screen widget, with the
 * active profile's image swapped for a glowing version. UpdateService builds the views, wires each
 * button to a broadcast for its profile, highlights the profile currently stored in preferences,
 * pushes the result to every instance of this widget and then stops itself. The built RemoteViews
 * are kept in a static field, so a later polling-change broadcast can re-highlight and push those
 * same views without rebuilding the click wiring.
 */
package com.torletec.latify.core.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.torletec.latify.core.R;
import com.torletec.latify.core.location.polling.profiles.PollingProfileData;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

/**
 * Widget that displays current polling profiles and remains current
 * with polling profile changes.
 */
public class LatifyWidget3_1 extends AppWidgetProvider {

	/* Shared preferences */
	private SharedPreferences prefs;
	/**
	 * Reassigned from the default shared preferences on every onUpdate and onReceive, so it never
	 * carries state from one broadcast to the next.
	 */
	private LatifyPreferences latifyPreferences;
	/**
	 * Shared by the provider and its nested service within one process: written only by
	 * UpdateService.buildUpdate and read by onReceive, which treats null as nothing built yet.
	 */
	private static RemoteViews updateViews;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
        Utils.logDebugMsg(this, "LatifyWidget - onUpdate");
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
		latifyPreferences = new LatifyPreferences(prefs);
        
        // The widget update is performed in a service
		context.startService(new Intent(context, UpdateService.class));

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Utils.logDebugMsg(this, "LatifyWidget3x1 received intent : " + intent);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		latifyPreferences = new LatifyPreferences(prefs);
		
		// Polling changes are handled here without super; every other action goes to
		// AppWidgetProvider's dispatch, which calls onUpdate. Before UpdateService has built the
		// views in this process there is nothing to highlight; LatifyWidgetUpdater starts that
		// service for the same change.
		if (intent.getAction().equals("com.torletec.latify.intent.send.polling.change.to.widget")) {
			String pollingProfileId = latifyPreferences.getPollingProfileData(context).getIdentifier();
			if (updateViews != null) {
				highLightImage(context, pollingProfileId, updateViews);
			}
		} else {
			super.onReceive(context, intent);
		}

	}

	/**
	 * Resets all profile images and highlights the one of the given profile.
	 */
	private static void highLightImage(Context context, String pollingProfileId, RemoteViews updateViews) {

		// All three images are reset first so that a profile highlighted earlier loses its glow;
		// an identifier matching none of the three constants leaves no button glowing.
		updateViews.setImageViewResource(R.id.car, R.drawable.new_car_90);
		updateViews.setImageViewResource(R.id.home, R.drawable.new_home_90);
		updateViews.setImageViewResource(R.id.travel, R.drawable.new_travel_90);

		if (PollingProfileData.PROFILING_DATA_DRIVING.equals(pollingProfileId)) {
			updateViews.setImageViewResource(R.id.car, R.drawable.new_car_90_glow);
		} else if (PollingProfileData.PROFILING_DATA_HOME.equals(pollingProfileId)) {
			updateViews.setImageViewResource(R.id.home, R.drawable.new_home_90_glow);
		} else if (PollingProfileData.PROFILING_DATA_TRAVEL.equals(pollingProfileId)) {
			updateViews.setImageViewResource(R.id.travel, R.drawable.new_travel_90_glow);
		}

		// Targets the provider's component rather than single widget ids, so every placed instance
		// receives the same views.
		ComponentName cn = new ComponentName(context, LatifyWidget3_1.class);
		AppWidgetManager.getInstance(context).updateAppWidget(cn, updateViews);
	}
	
	public static class UpdateService extends Service {
		
		@Override
		public void onStart(Intent intent, int startId) {
			
			Utils.logDebugMsg(this, "UpdateService - onStart");

			// This local holds the same object that buildUpdate stored in the static field, so the
			// later highlight in onReceive edits what was pushed here.
			RemoteViews updateViews = buildUpdate(this);

			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(this, LatifyWidget3_1.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
			// Each start builds and pushes once and then ends, because the service keeps no work
			// running between starts.
			stopSelf();
		}
		
		/**
		 * Update the Widget display
		 * 
		 * @param context
		 * @return widget view
		 */
		public RemoteViews buildUpdate(Context context) {
			
			Utils.logDebugMsg(this, "UpdateService - buildUpdate");

			// Stored statically before the click intents and highlight are applied, so the
			// unqualified updateViews below refers to this new object.
			LatifyWidget3_1.updateViews = new RemoteViews(context.getPackageName(), R.layout.latify_widget_3_1_240_100);

		    Intent drivingIntent = new Intent("com.torletec.latify.polling.switch.driving");
		    // All three PendingIntents share request code 0 and no flags; they stay distinct only
		    // because their intent actions differ.
		    PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, drivingIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.car, actionPendingIntent);

		    Intent homeIntent = new Intent("com.torletec.latify.polling.switch.home");
		    actionPendingIntent = PendingIntent.getBroadcast(context, 0, homeIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.home, actionPendingIntent);

		    Intent travelIntent = new Intent("com.torletec.latify.polling.switch.travel");
		    actionPendingIntent = PendingIntent.getBroadcast(context, 0, travelIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.travel, actionPendingIntent);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			LatifyPreferences latifyPreferences = new LatifyPreferences(prefs);
			
			String pollingProfileId = latifyPreferences.getPollingProfileData(getApplicationContext()).getIdentifier();
			highLightImage(context, pollingProfileId, updateViews);

			return updateViews;

		}

		/* (non-Javadoc)
		 * @see android.app.Service#onBind(android.content.Intent)
		 */
		@Override
		public IBinder onBind(Intent intent) {
			
			// The service is only ever started, never bound.
			return null;
		}
				
	}

}
