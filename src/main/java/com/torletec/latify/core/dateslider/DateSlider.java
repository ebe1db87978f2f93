/*
 * Base of the time-picking dialogs. The constructor builds the window before a subclass
 * constructor runs, so subclasses find dateSliderContainer already in place; getTime is read only
 * when OK is clicked.
 */
package com.torletec.latify.core.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.torletec.latify.core.R;

import java.util.Calendar;

/**
 * Dialog for picking a time. Subclasses put their pickers into the dateSliderContainer and
 * return the picked time from getTime; OK reports it to the listener, Cancel only closes.
 */
public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private OnDateSetListener onDateSetListener;

	public DateSlider(Context context, OnDateSetListener onDateSetListener) {
		super(context);
		this.onDateSetListener = onDateSetListener;
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datetimeslider);
		findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getTime runs on a click, long after the subclass constructor has set the fields
				// it reads.
				DateSlider.this.onDateSetListener.onDateSet(DateSlider.this, getTime());
				dismiss();
			}
		});
		findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * @return the time currently picked
	 */
	protected abstract Calendar getTime();
}
