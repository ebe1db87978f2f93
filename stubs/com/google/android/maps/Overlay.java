// Stand-in for the Google Maps add-on's Overlay: something drawn over a MapView that may take touches,
// taps and keys. The defaults draw nothing and handle nothing.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}
}
