/*
 * Sync strategy that answers yes to realtime sync on every call, whatever the network state.
 */
package com.torletec.latify.core.sync.strategy;

import android.content.Context;

public class AlwaysSyncStrategy extends RealtimeSyncStrategy {

	public AlwaysSyncStrategy(Context context) {
		super(context);
	}

	@Override
	public boolean isRealtimeSync() {
		return true;
	}

}
