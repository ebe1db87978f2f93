/*
 * Adds a DatePicker and a 24-hour TimePicker, both built in code, to the base dialog's container
 * and combines their values into one Calendar.
 */
package com.torletec.latify.core.dateslider;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torletec.latify.core.R;
import com.torletec.latify.core.dateslider.labeler.TimeLabeler;

import java.util.Calendar;

/**
 * DateSlider that picks a day and a time of day, starting at the given time.
 */
public class DateTimeSlider extends DateSlider {
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimeSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime) {
		super(context, onDateSetListener);
		datePicker = new DatePicker(context);
		// Months are zero-based in both Calendar and DatePicker, so the value passes straight
		// through; no change listener is set because the values are read on OK.
		datePicker.init(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH), initialTime.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(initialTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(initialTime.get(Calendar.MINUTE));
		ViewGroup container = (ViewGroup) findViewById(R.id.dateSliderContainer);
		container.addView(datePicker);
		container.addView(timePicker);
	}

	/**
	 * Seconds are zero and the minutes are rounded down to TimeLabeler.MINUTEINTERVAL.
	 */
	@Override
	protected Calendar getTime() {
		// getInstance supplies the default time zone; every field down to the millisecond is then
		// overwritten.
		Calendar time = Calendar.getInstance();
		// Integer division rounds down: with a step of 5, minute 37 gives 37 / 5 * 5 = 35; with
		// the step of 1 the minute is kept.
		int minute = timePicker.getCurrentMinute() / TimeLabeler.MINUTEINTERVAL * TimeLabeler.MINUTEINTERVAL;
		time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), minute, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}
}
