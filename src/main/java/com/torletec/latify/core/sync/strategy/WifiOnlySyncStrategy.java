/*
 * Sync strategy that allows realtime sync only while Utils reports a Wi-Fi connection, checked
 * again on each call.
 */
package com.torletec.latify.core.sync.strategy;

import android.content.Context;

import com.torletec.latify.core.util.Utils;

public class WifiOnlySyncStrategy extends RealtimeSyncStrategy {

	public WifiOnlySyncStrategy(Context context) {
		super(context);
	}

	@Override
	public boolean isRealtimeSync() {
		return Utils.isWifiConnected(getContext());
	}

}
