/*
 * Runs the app headless for a look at its first screen. It optionally stores a token, starts
 * SplashScreen, polls for the activity the splash starts, builds that activity from the same
 * intent and prints every visible text in its view tree.
 */
package com.torletec.latify.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): starts the stand-in services, launches
 * the launcher activity, follows it to the screen it opens and prints that screen's texts. With
 * -Dlatify.signedIn=true a token is stored first, as a past sign-in leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context context = TestSupport.startServices();
		// Boolean.getBoolean reads the system property; when it is absent the result is false and
		// no token is written.
		if (Boolean.getBoolean("latify.signedIn")) {
			TestSupport.signIn(context);
		}
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = null;
		// Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round
		// because the splash may forward only after background work. If nothing starts in that
		// time, next stays null and the build below throws a NullPointerException.
		for (int i = 0; i < 200 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
			Thread.sleep(50);
		}
		// The target class is loaded by name from the intent's component and built with that
		// intent, so it receives the extras.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen opened: " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first, printing each non-empty TextView (buttons included) whose own
	 * visibility is VISIBLE; a hidden parent does not stop its children from being printed.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
