/*
 * Gives the tests their common setup and timing helpers. startServices resets the local services
 * and the Latitude data, signIn writes an OAuth2 token the way a sign-in would, and freshDatabase
 * resets the DBAdapter singleton. idle, waitFor and returnsAtOnce move the main looper and
 * background threads forward with bounded waits.
 */
package com.torletec.latify.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.services.latitude.Latitude;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.stubs.ServicesServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared test setup: the stand-in services on loopback, an empty Latitude account, and a signed-in
 * user as the sign-in screen leaves it.
 */
public class TestSupport {

	/**
	 * Starts ServicesServer and empties Latitude before returning the application context; sign-in
	 * tests call it again after pointing services.base.url at a closed port.
	 */
	public static Context startServices() throws Exception {
		ServicesServer.start();
		Latitude.clear();
		return RuntimeEnvironment.getApplication();
	}

	public static LatifyPreferences signIn(Context context) {
		LatifyPreferences preferences = new LatifyPreferences(PreferenceManager.getDefaultSharedPreferences(context));
		AccessTokenResponse token = new AccessTokenResponse();
		token.accessToken = "test-access-token";
		token.refreshToken = "test-refresh-token";
		// expiresIn is in seconds as in OAuth2, so the token is valid for an hour; the scope is
		// left empty.
		token.expiresIn = 3600L;
		token.scope = "";
		preferences.getCredentialStore().write(token);
		return preferences;
	}

	/** A new database: the DBAdapter singleton would otherwise keep an earlier test's. */
	public static DBAdapter freshDatabase(Context context) {
		// Nulls the private static INSTANCE by reflection so getInstance builds a new adapter for
		// this context; open() returns that adapter ready to use.
		ReflectionHelpers.setStaticField(DBAdapter.class, "INSTANCE", null);
		return DBAdapter.getInstance(context).open();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads and the main looper run until done holds (at most 10 s). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// The condition is checked before each sleep, so a condition that already holds costs no
		// wait. After 200 rounds of 50 ms it returns silently, leaving the caller's assertions to
		// fail; an exception from done propagates.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/**
	 * Runs the step on the main thread and tells whether it returned by itself. A step still waiting
	 * on the screen's flag after 2 s has the flag cleared, so a hang fails instead of stopping the run.
	 */
	public static boolean returnsAtOnce(Object screen, String flag, Runnable step) {
		// The watchdog thread waits on this latch; countDown after step releases it at once when
		// step returns in time.
		CountDownLatch returned = new CountDownLatch(1);
		AtomicBoolean hung = new AtomicBoolean();
		new Thread(() -> {
			try {
				if (!returned.await(2, TimeUnit.SECONDS)) {
					hung.set(true);
					// Writes false into the screen's field named by flag, meant to release a step
					// blocked on it; hung records that this was needed.
					ReflectionHelpers.setField(screen, flag, false);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}).start();
		// The step runs on the caller's thread, which is the main thread in Robolectric tests.
		step.run();
		returned.countDown();
		return !hung.get();
	}
}
