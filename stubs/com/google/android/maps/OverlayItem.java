// Stand-in for the Google Maps add-on's OverlayItem: a point with a title, a snippet and an optional marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** Returns the item's own marker (null when none was set) with the given state bits applied. */
	public Drawable getMarker(int stateBitset) {
		setState(mMarker, stateBitset);
		return mMarker;
	}

	/** Bits: 1 pressed, 2 selected, 4 focused. */
	public static void setState(Drawable drawable, int stateBitset) {
		if (drawable == null) {
			return;
		}
		int[] attrs = { android.R.attr.state_pressed, android.R.attr.state_selected, android.R.attr.state_focused };
		int[] states = new int[Integer.bitCount(stateBitset & 7)];
		int n = 0;
		for (int i = 0; i < attrs.length; i++) {
			if ((stateBitset & (1 << i)) != 0) {
				states[n++] = attrs[i];
			}
		}
		drawable.setState(states);
	}
}
