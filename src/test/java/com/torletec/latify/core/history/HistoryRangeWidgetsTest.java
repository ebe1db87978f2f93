/*
 * Tests the range-picking screen. OK with its defaults starts the no-drag map for a range exactly
 * one day long. A range that is out of order or longer than 24 hours brings up an alert and opens
 * nothing, and with no network OK is disabled.
 */
package com.torletec.latify.core.history;

import static com.torletec.latify.core.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torletec.latify.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryRangeWidgetsTest extends HistoryTestBase {

	@Test
	public void okOpensTheHistoryMapForTheLastDay() {
		HistoryRangeWidgets range = start(HistoryRangeWidgets.class, null);
		range.findViewById(R.id.ok).performClick();

		Intent map = shadowOf(range).getNextStartedActivity();
		assertEquals(HistoryBasedMapNoDragDrop.class.getName(), map.getComponent().getClassName());
		Calendar from = (Calendar) map.getSerializableExtra("RANGE_FROM_CAL");
		Calendar dayBeforeTo = (Calendar) map.getSerializableExtra("RANGE_TO_CAL");
		// The "from" calendar is expected exactly one calendar day before "to".
		dayBeforeTo.add(Calendar.DATE, -1);
		assertEquals(dayBeforeTo.getTimeInMillis(), from.getTimeInMillis());
	}

	@Test
	public void aRangeMustBeInOrderAndAtMost24HoursAndNeedsANetwork() {
		HistoryRangeWidgets range = start(HistoryRangeWidgets.class, null);
		// The picks build on one another: "from" two days back is too long a range, "from" today
		// is out of order, and then "to" moved two days back is out of order.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -2);
		assertRefused(range, R.id.fromDatePicker, day, R.string.history_map_datarange_alert_invalid_range);
		day.add(Calendar.DATE, 2);
		assertRefused(range, R.id.fromDatePicker, day, R.string.history_map_datarange_alert_invalid_order);
		day.add(Calendar.DATE, -2);
		assertRefused(range, R.id.toDatePicker, day, R.string.history_map_datarange_alert_invalid_order);

		// A null active network is set before a fresh screen is started, so the new screen sees it
		// when it is created.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(start(HistoryRangeWidgets.class, null).findViewById(R.id.ok).isEnabled());
	}

	/**
	 * Picks the day through the button's date dialog, then clicks OK; expects the given alert
	 * message and no started activity.
	 */
	private void assertRefused(HistoryRangeWidgets range, int dateButton, Calendar day, int alert) {
		range.findViewById(dateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		range.findViewById(R.id.ok).performClick();
		assertEquals(range.getString(alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(range).getNextStartedActivity());
	}
}
