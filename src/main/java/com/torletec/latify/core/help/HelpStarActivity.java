/*
 * Shows the static helpstar layout; the screen holds no state or logic, so back simply closes it.
 */
package com.torletec.latify.core.help;

import android.app.Activity;
import android.os.Bundle;

import com.torletec.latify.core.R;

/**
 * Help screen behind the star button of the main map: explains the map's buttons.
 */
public class HelpStarActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpstar);
	}
}
