package com.torletec.latify.core;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. The screens that registered a preference listener (GpsView,
 * PollingProfiles) apply the changes: polling is restarted and the debug flag set.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
