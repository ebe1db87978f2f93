/*
 * Sync strategy that answers no to realtime sync on every call; the factory also falls back to it.
 */
package com.torletec.latify.core.sync.strategy;

import android.content.Context;

public class NeverSyncStrategy extends RealtimeSyncStrategy {

	public NeverSyncStrategy(Context context) {
		super(context);
	}

	@Override
	public boolean isRealtimeSync() {
		return false;
	}

}
