// Stand-in for the Google Maps add-on's MapActivity: the Activity base of every screen holding a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
