/*
 * Exercises the profile picker screen and the interval popup on top of the driving-profile setup.
 * The screen colours the active profile's label red and switches profiles when a picture is
 * tapped. When paused, it writes edits to the stored profile, reschedules the polling alarm and
 * starts the refresher service. pick opens a chooser dialog and clicks an item; tap sends raw
 * touch events, so the check on a locked option covers touch handling rather than only
 * performClick.
 */
package com.torletec.latify.core.location.polling.profiles;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.location.TrackingTestBase;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PollingProfilesTest extends TrackingTestBase {

	/**
	 * Clicking the control opens an alert dialog; item is the index in that dialog's list.
	 */
	private static void pick(View control, int item) {
		control.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void tap(View view) {
		// A down and an up at the same time and point (1,1) form a click delivered through touch
		// dispatch.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	@Test
	public void pictureSelectsAndStoresAProfileWhoseEditedSettingsAreSavedAndAppliedWhileLockedOnesStay() {
		ActivityController<PollingProfiles> controller = Robolectric.buildActivity(PollingProfiles.class).setup();
		PollingProfiles screen = controller.get();
		TextView car = screen.findViewById(R.id.polling_profile_txt_car);
		TextView home = screen.findViewById(R.id.polling_profile_txt_home);
		// The car label starts red, marking the profile active from setup.
		assertEquals(Color.RED, car.getCurrentTextColor());

		screen.findViewById(R.id.polling_profile_image_home).performClick();
		assertEquals("home", preferences.getPollingProfileData(context).getIdentifier());
		assertEquals(Color.RED, home.getCurrentTextColor());
		assertEquals(Color.BLACK, car.getCurrentTextColor());
		assertEquals("10 minutes", ((Button) screen.findViewById(R.id.profiles_polling_interval)).getText().toString());
		assertEquals(600000, alarms().peekNextScheduledAlarm().interval);

		pick(screen.findViewById(R.id.profiles_polling_interval), 4); // 5 minutes
		pick(screen.findViewById(R.id.profiles_refresh_interval), 1); // 15 minutes
		// The strategy is read before the locked option is tapped, so the value stored after pause
		// can be compared with it.
		String strategy = preferences.retrievePollingProfilingData(context, "home").getSyncStrategy();
		RadioGroup sync = screen.findViewById(R.id.profiles_sync_strategy);
		// The option is found by its text rather than by its position in the group.
		for (int i = 0; i < sync.getChildCount(); i++) {
			if ("Never (keep offline)".equals(((RadioButton) sync.getChildAt(i)).getText().toString())) {
				tap(sync.getChildAt(i)); // locked in the lite edition
				assertFalse(((RadioButton) sync.getChildAt(i)).isChecked());
			}
		}
		// Cleared so the check after pause sees only services started by saving.
		shadowOf(context).clearStartedServices();
		// Pausing the screen is what saves and applies the edits; nothing is checked before this.
		controller.pause();

		PollingProfileData stored = preferences.retrievePollingProfilingData(context, "home");
		assertEquals(300000, stored.getPollingInterval());
		assertEquals(900000, stored.getRefreshInterval());
		assertEquals(strategy, stored.getSyncStrategy());
		assertEquals(300000, alarms().peekNextScheduledAlarm().interval);
		assertTrue(shadowOf(context).getAllStartedServices().toString().contains(CurrentLocationRefresherService.class.getName()));
	}

	@Test
	public void intervalPopupStoresThePickInTheActiveProfileRestartsPollingAndCloses() {
		PollingIntervalListPopup popup = Robolectric.buildActivity(PollingIntervalListPopup.class).setup().get();
		// The popup stores the pick in the active profile, here "driving".
		shadowOf(popup.getListView()).performItemClick(2); // 1 minute

		assertEquals(60000, preferences.retrievePollingProfilingData(context, "driving").getPollingInterval());
		assertEquals(60000, alarms().peekNextScheduledAlarm().interval);
		assertTrue(popup.isFinishing());
	}
}
