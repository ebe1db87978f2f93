/*
 * Robolectric tests that place each home-screen widget and read the views its UpdateService
 * builds. They cover the 1x1 status circle and interval, the 2x2 location text and the 3x1 profile
 * buttons. The shadow AppWidgetManager places the widget. update then picks the last started
 * intent for the named UpdateService, runs that service and applies its RemoteViews, so the views
 * can be read and clicked. context and preferences come from TrackingTestBase and last for the
 * whole test, so a click or broadcast between two updates shows up in the next build.
 */
package com.torletec.latify.core.widget;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.location.TrackingTestBase;
import com.torletec.latify.core.location.polling.profiles.PollingIntervalListPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends TrackingTestBase {

	/** Runs the update service that was started last and applies the views it builds. */
	private View update(Class<? extends Service> updateService) {
		idle();
		Intent start = null;
		// Empties the whole started-service queue and keeps the last intent aimed at
		// updateService; all others are dropped, so the next update only sees services started
		// after this one. If none matches, start stays null.
		for (Intent next; (next = shadowOf(context).getNextStartedService()) != null;) {
			start = updateService.getName().equals(next.getComponent().getClassName()) ? next : start;
		}
		// startCommand(0, 1) hands onStartCommand the flags 0 and the start id 1.
		Service service = Robolectric.buildService(updateService, start).create().startCommand(0, 1).get();
		// buildUpdate is reached by reflection with the service as its Context. Its RemoteViews
		// are applied under a throwaway FrameLayout, so findViewById and performClick act on real
		// views.
		RemoteViews views = ReflectionHelpers.callInstanceMethod(service, "buildUpdate", ClassParameter.from(Context.class, service));
		return views.apply(context, new FrameLayout(context));
	}

	/**
	 * createWidget makes the shadow manager call the provider's onUpdate for the given layout,
	 * which starts the UpdateService that update then runs.
	 */
	private View place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Service> updateService) {
		shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout);
		return update(updateService);
	}

	private static int resource(View view, int id) {
		// Drawables are compared by the resource id the shadow records for them, because an
		// ImageView does not give that id back.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void widget1x1ShowsTheStatusCircleAndIntervalAndOpensTheIntervalPopup() {
		View view = place(LatifyWidget1_1.class, R.layout.latify_widget_1_1_100_100, LatifyWidget1_1.UpdateService.class);
		assertEquals(R.drawable.circle_green_100, resource(view, R.id.circle));
		assertEquals("30 seconds", text(view, R.id.circle_status_msg));

		// A click on the widget's root must open PollingIntervalListPopup.
		view.performClick();
		assertEquals(PollingIntervalListPopup.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widget2x2ShowsTheRelayedLocationElseTheStoredOne() {
		// The pushed location below has the larger timestamp, so the two dates can be told apart.
		LocationResource stored = new LocationResource("1300000000000", 50.85, 4.35);
		preferences.storeLastKnownLocation(stored);
		View view = place(LatifyWidget2_2.class, R.layout.latify_widget_2_2_160_200, LatifyWidget2_2.UpdateService.class);
		// Before any location is relayed, the 2x2 widget shows the date of the stored location.
		assertEquals(stored.getDateFormatted(), text(view, R.id.definition));

		LocationResource pushed = new LocationResource("1400000000000", 50.86, 4.36);
		// Relays a location and its address text by broadcast; the next build must prefer it over
		// the stored one.
		context.sendBroadcast(new Intent("com.torletec.latify.intent.send.location.to.widget")
				.putExtra("com.torletec.latify.intent.extra.location", pushed)
				.putExtra("com.torletec.latify.intent.extra.location.as.string", "Grand Place, Brussels"));
		view = update(LatifyWidget2_2.UpdateService.class);
		assertEquals("Grand Place, Brussels", text(view, R.id.word_title));
		assertEquals(pushed.getDateFormatted(), text(view, R.id.definition));
	}

	@Test
	public void widget3x1SwitchesProfilesAndHighlightsTheActiveOne() {
		View view = place(LatifyWidget3_1.class, R.layout.latify_widget_3_1_240_100, LatifyWidget3_1.UpdateService.class);
		// The glowing icon marks the active profile: at the start the car glows and home does not.
		assertEquals(R.drawable.new_car_90_glow, resource(view, R.id.car));
		assertEquals(R.drawable.new_home_90, resource(view, R.id.home));

		// Clicking home switches the stored profile. A fresh update is needed because the view
		// already applied does not change by itself.
		view.findViewById(R.id.home).performClick();
		view = update(LatifyWidget3_1.UpdateService.class);
		assertEquals("home", preferences.getPollingProfileData(context).getIdentifier());
		assertEquals(R.drawable.new_car_90, resource(view, R.id.car));
		assertEquals(R.drawable.new_home_90_glow, resource(view, R.id.home));
	}

	@Test
	public void widget3x1TakesAProfileChangeBeforeItsViewsAreBuilt() {
		// Clearing the static updateViews means the broadcast below arrives before this widget has
		// built any views.
		ReflectionHelpers.setStaticField(LatifyWidget3_1.class, "updateViews", null); // a fresh process
		preferences.switchPollingProfile("travel", context);
		// setClass sends the broadcast straight to LatifyWidget3_1. The placement that follows
		// must still show travel glowing.
		context.sendBroadcast(new Intent("com.torletec.latify.intent.send.polling.change.to.widget").setClass(context, LatifyWidget3_1.class));
		View view = place(LatifyWidget3_1.class, R.layout.latify_widget_3_1_240_100, LatifyWidget3_1.UpdateService.class);
		assertEquals(R.drawable.new_travel_90_glow, resource(view, R.id.travel));
	}
}
