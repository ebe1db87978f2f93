/*
 * Base for realtime sync strategies: a factory maps a stored preference code to one subclass, and
 * callers then ask isRealtimeSync whether to sync now. The Context is kept so subclasses can query
 * device state.
 */
package com.torletec.latify.core.sync.strategy;

import android.content.Context;

public abstract class RealtimeSyncStrategy {
	
	public static String NEVER_STRATEGY = "0";
	
	public static String WIFI_ONLY_STRATEGY = "1";
	
	public static String ALWAYS_STRATEGY = "2";
	
	private Context context;
	
	public RealtimeSyncStrategy(Context context) {
		this.context = context;
	}

	/**
	 * Codes are matched by calling equals on the constant, so a null or unknown code, for example
	 * "3", falls through to NeverSyncStrategy instead of throwing.
	 */
	public static RealtimeSyncStrategy getRealtimeSyncStrategy(Context context, String realtimeSyncTypeString) {

		if (NEVER_STRATEGY.equals(realtimeSyncTypeString)) {
			return new NeverSyncStrategy(context);
		} else if (WIFI_ONLY_STRATEGY.equals(realtimeSyncTypeString)) {
			return new WifiOnlySyncStrategy(context);
		} else if (ALWAYS_STRATEGY.equals(realtimeSyncTypeString)) {
			return new AlwaysSyncStrategy(context);
		} else {
			// defaults to NeverSyncStrategy.
			return new NeverSyncStrategy(context);
		}

	}

	public abstract boolean isRealtimeSync();

	public Context getContext() {
		return context;
	}
}
