/*
 * App-wide values: a debug switch read by every logging call, a history results limit and an
 * intent extra key.
 */
package com.torletec.latify.core;

public class Constants {

	/**
	 * Assigned at run time from the debug logging preference.
	 */
	public static boolean ENABLE_LOGCAT_DEBUG = false;

	public static final int MAX_HISTORY_RESULTS = 1000;

	public static final String INTENT_EXTRA_TASKER_POLLING_SWITCH_CONFIG = "com.torletec.latify.polling.switch.config";
}
