/*
 * Forwards the alarm broadcast to the service: onReceive copies every extra into an explicit
 * service intent and returns at once, since a receiver must not wait for a fix.
 */
package com.torletec.latify.core.location.gps.poller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the polling alarm. Passes the alarm's extras (the provider to ask and the intent that
 * receives the result) on to LocationPollerService, which does the lookup.
 */
public class LocationPoller extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, LocationPollerService.class);
		i.putExtras(intent);
		context.startService(i);
	}
}
