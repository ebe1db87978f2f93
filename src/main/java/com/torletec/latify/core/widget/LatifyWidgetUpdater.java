package com.torletec.latify.core.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.torletec.latify.core.util.Utils;

/**
 * Class that receives location updates, polling profile changes and
 * location provider changes via Intent and updates the Widgets.
 */
public class LatifyWidgetUpdater extends BroadcastReceiver { 
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		
		// Any exception, such as missing extras or a null action, is swallowed so a bad broadcast
		// does not crash the receiver.
		try {		
	        String action = intent.getAction();
	        if (action.equals("com.torletec.latify.intent.send.location.to.widget")) {
	        	Utils.logDebugMsg(this, "LatifyWidgetUpdater Action received : " + "com.torletec.latify.intent.send.location.to.widget");
	        	
	        	// Pass the location data on to the Widget2x2 update service
				Intent forceUpIntent = new Intent(context, LatifyWidget2_2.UpdateService.class);
				// Both extras are copied under the same keys that LatifyWidget2_2.UpdateService
				// reads.
				forceUpIntent.putExtra("com.torletec.latify.intent.extra.location", intent.getExtras().getSerializable("com.torletec.latify.intent.extra.location"));
				forceUpIntent.putExtra("com.torletec.latify.intent.extra.location.as.string", intent.getExtras().getString("com.torletec.latify.intent.extra.location.as.string"));
				
				context.startService(forceUpIntent);							

	        	
	        } else if (action.equals("com.torletec.latify.intent.send.polling.change.to.widget")) {
	        	// A polling change refreshes both the 1x1 status circle and the 3x1 profile
	        	// highlight.
	        	Utils.logDebugMsg(this, "LatifyWidgetUpdater Action received : " + "com.torletec.latify.intent.send.polling.change.to.widget");

	        	// Update the State of Widget1x1
				Intent forceUpIntent = new Intent(context, LatifyWidget1_1.UpdateService.class);
				
				context.startService(forceUpIntent);
				
				// Update the Widget3x1
				Intent forceUpIntent2 = new Intent(context, LatifyWidget3_1.UpdateService.class);
				
				context.startService(forceUpIntent2);
	        	
	        } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
	        	// A provider change only affects the 1x1 tracking state.
	        	Utils.logDebugMsg(this, "LatifyWidgetUpdater Action received : " + LocationManager.PROVIDERS_CHANGED_ACTION);

	        	// Update the tracking State of Widget1x1
				Intent forceUpIntent = new Intent(context, LatifyWidget1_1.UpdateService.class);

				context.startService(forceUpIntent);
				
	        }
	        
		} catch(Exception e) {
			// Failures are ignored
		}

    }

}
