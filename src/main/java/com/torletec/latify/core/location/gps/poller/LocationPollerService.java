/*
 * Runs each poll as a Poll object that is both the location listener and the timeout runnable.
 * Updates and the timeout are both delivered on the main looper, so onLocationChanged and run
 * never overlap, and whichever comes first calls finish, which cancels the other. pendingPolls
 * counts polls started and not yet finished; the last finish stops the service.
 */
package com.torletec.latify.core.location.gps.poller;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.torletec.latify.core.util.Utils;

/**
 * Asks the provider named in the start intent for one fix and broadcasts the result intent with
 * the location, or with an error message once TIMEOUT has passed without a fix. Each start is
 * polled on its own; the service stops when no poll is left.
 */
public class LocationPollerService extends Service {

	/**
	 * Milliseconds to wait for a fix. Static, so one value serves every poll.
	 */
	public static long TIMEOUT = 60000;

	private LocationManager locationManager;
	private Handler handler;
	/**
	 * Changed only on the main thread, in onStartCommand and in the callbacks, so no lock is
	 * needed.
	 */
	private int pendingPolls = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The main looper, so the timeout runs on the same thread as the location callbacks.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pendingPolls++;
		new Poll(intent).start();
		// Not sticky, so the system never restarts the service with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class Poll implements LocationListener, Runnable {
		private final Intent result;
		private final String provider;
		private boolean done = false;

		Poll(Intent intent) {
			// A copy, so the extras added here never reach another poll's intent.
			result = new Intent((Intent) intent.getParcelableExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT"));
			provider = intent.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER");
		}

		void start() {
			Utils.logDebugMsg(this, "Polling " + provider + " with timeout " + TIMEOUT);
			// Zero minimum time and distance deliver the first fix as soon as the provider has
			// one.
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			// With TIMEOUT at 60000, the error result goes out one minute after the request if no
			// fix came.
			handler.postDelayed(this, TIMEOUT);
		}

		/**
		 * The timeout: no fix arrived in time.
		 */
		public void run() {
			// The result then carries the error extra and no location extra, so the receiver can
			// tell the two outcomes apart.
			result.putExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR", "Timeout: no " + provider + " location within " + TIMEOUT + " ms");
			finish();
		}

		public void onLocationChanged(Location location) {
			// A fix already queued when the updates were removed must not report a second time.
			if (done) {
				return;
			}
			result.putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", location);
			finish();
		}

		private void finish() {
			done = true;
			// Cancels whichever of the timeout or the updates did not fire, so each poll sends its
			// result once.
			handler.removeCallbacks(this);
			locationManager.removeUpdates(this);
			sendBroadcast(result);
			// Two overlapping polls stop the service only when the second of them finishes.
			if (--pendingPolls == 0) {
				stopSelf();
			}
		}

		/**
		 * Provider changes are ignored; a disabled provider ends the poll through the timeout.
		 */
		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
