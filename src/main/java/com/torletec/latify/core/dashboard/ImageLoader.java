/*
 * Sets every row image to the small map icon synchronously; stopThread does nothing, so calling it
 * at any time, any number of times, has no effect.
 */
package com.torletec.latify.core.dashboard;

import android.widget.ImageView;

import com.torletec.latify.core.R;

/**
 * Gives each place row its image. No map images are fetched, so every row shows the placeholder
 * and there is no loader thread to stop.
 */
public class ImageLoader {

	private final int stubId = R.drawable.mapiconsmall;

	public void displayImage(ImageView imageView) {
		imageView.setImageResource(stubId);
	}

	public void stopThread() {
		// no loader thread is running
	}
}
