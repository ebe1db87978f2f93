/*
 * Builds the settings screen from the R.xml.preferences resource when the activity is created; the
 * framework then saves each change to the default shared preferences.
 */
package com.torletec.latify.core;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. GpsView's preference listener applies the debug flag. The polling-profile
 * fields are not here: the polling profiles screen edits them per profile.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
