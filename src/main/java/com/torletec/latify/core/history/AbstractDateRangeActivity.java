/*
 * Lets the user pick a from and a to date and time through four buttons, each opening a date or
 * time picker dialog. The ten int fields are the shared state: onCreate seeds them from
 * getDefaultFromCalendar and getDefaultToCalendar, which subclasses may override. Each dialog
 * listener overwrites its half and relabels its button, and getFromCalendar and getToCalendar turn
 * the fields into calendars. Each dialog is built once per id in onCreateDialog and reset from the
 * fields in onPrepareDialog before every showing. Subclasses supply the layout through
 * getContentView, and onResume warns when no network is found.
 */
package com.torletec.latify.core.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractDateRangeActivity extends Activity {
	
	private static final String NO_INTERNET_MSG = "Latify was unable to detect an internet connection.\n" +
												  "As a result, we were not able to load your history records. Please try again when network connectivity is available.";
    private static final String NO_INTERNET_TITLE = "No internet connection available";

	/**
	 * Dialog ids given to showDialog by the four buttons and matched in onCreateDialog and
	 * onPrepareDialog, so each must be distinct.
	 */
	static final int FROM_DATE_DIALOG_ID = 0;
    static final int FROM_TIME_DIALOG_ID = 1;
    static final int TO_DATE_DIALOG_ID = 2;
    static final int TO_TIME_DIALOG_ID = 3;
    
    /**
     * The button labels only show the chosen values; getFromCalendar and getToCalendar read the
     * int fields below, not this text.
     */
    private Button fromDatePicker;
    private Button fromTimePicker;
    private Button toDatePicker;
    private Button toTimePicker;

    /**
     * From and to fields follow Calendar conventions: month is 0-based, so January is 0, and hour
     * runs 0 to 23 as HOUR_OF_DAY does.
     */
    private int fromYear;
    private int fromMonth;
    private int fromDay;
    private int fromHour;
    private int fromMinute;
    
    private int toYear;
    private int toMonth;
    private int toDay;
    private int toHour;
    private int toMinute;
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener fromDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                	fromYear = year;
                	fromMonth = monthOfYear;
                	fromDay = dayOfMonth;
                	
                    // This Date constructor takes years since 1900 and a 0-based month, so year
                    // 2012, month 0, day 15 becomes 15 January 2012.
                    fromDatePicker.setText(formatDate(new Date((year - 1900), monthOfYear, dayOfMonth)));
                }
            };

    private TimePickerDialog.OnTimeSetListener fromTimeSetListener = 
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    fromHour = hourOfDay;
                    fromMinute = minute;
                    
                    // Takes today's date and overwrites only hour and minute, which is enough
                    // because formatTime shows just the time.
                    Date date = new Date();
                    date.setHours(hourOfDay);
                    date.setMinutes(minute);
                    
                    fromTimePicker.setText(formatTime(date));
                }
            };
            
    private DatePickerDialog.OnDateSetListener toDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                	// Mirrors the from listener, writing the to fields and the to date button.
                	toYear = year;
                	toMonth = monthOfYear;
                	toDay = dayOfMonth;
                	
                    toDatePicker.setText(formatDate(new Date((year - 1900), monthOfYear, dayOfMonth)));
                }
            };

    private TimePickerDialog.OnTimeSetListener toTimeSetListener = 
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    toHour = hourOfDay;
                    toMinute = minute;
                    
                    Date date = new Date();
                    date.setHours(hourOfDay);
                    date.setMinutes(minute);
                    
                    toTimePicker.setText(formatTime(date));
                }
            };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below; the layout from getContentView has to
        // contain the four picker button ids.
        setContentView(getContentView());
        
        // get the default dates
        Date fromDateTime = new Date(getDefaultFromCalendar().getTimeInMillis());
        Date toDateTime = new Date(getDefaultToCalendar().getTimeInMillis());
        
        // format the default dates for display
        String dateFrom = formatDate(fromDateTime);
        // The button labels are built from the default calendars in the device's locale and time
        // zone.
        String timeFrom = formatTime(fromDateTime);
        
        String dateTo = formatDate(toDateTime);
        String timeTo = formatTime(toDateTime);
        
        // get the date picker
        fromDatePicker = (Button) findViewById(R.id.fromDatePicker);
        fromDatePicker.setText(dateFrom);
        fromDatePicker.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// The first showDialog for an id calls onCreateDialog; every showing then calls
				// onPrepareDialog.
				showDialog(FROM_DATE_DIALOG_ID);
				
			}
		});
        
        // get the time picker
        fromTimePicker =  (Button) findViewById(R.id.fromTimePicker);
        fromTimePicker.setText(timeFrom);
        fromTimePicker.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				showDialog(FROM_TIME_DIALOG_ID);
				
			}
		});
        
        // get the date picker
        toDatePicker = (Button) findViewById(R.id.toDatePicker);
        toDatePicker.setText(dateTo);
        toDatePicker.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG_ID);
				
			}
		});
        
        // get the time picker
        toTimePicker =  (Button) findViewById(R.id.toTimePicker);
        toTimePicker.setText(timeTo);
        toTimePicker.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				showDialog(TO_TIME_DIALOG_ID);
				
			}
		});
        
        // Seeds the shared fields from the defaults, so the dialogs first open at the values the
        // buttons already show. The defaults are called a second time here, so overrides should
        // return matching values on each call.
        Calendar defaultFromCal = getDefaultFromCalendar();
        Calendar defaultToCal = getDefaultToCalendar();
    
        fromYear = defaultFromCal.get(Calendar.YEAR);
        fromMonth = defaultFromCal.get(Calendar.MONTH);
        fromDay = defaultFromCal.get(Calendar.DAY_OF_MONTH);
        fromHour = defaultFromCal.get(Calendar.HOUR_OF_DAY);
        fromMinute = defaultFromCal.get(Calendar.MINUTE);

        toYear = defaultToCal.get(Calendar.YEAR);
        toMonth = defaultToCal.get(Calendar.MONTH);
        toDay = defaultToCal.get(Calendar.DAY_OF_MONTH);
        toHour = defaultToCal.get(Calendar.HOUR_OF_DAY);
        toMinute = defaultToCal.get(Calendar.MINUTE);
	
        // Utils.showAdd is called only when Utils.isLiteVersion returns true for the application
        // context.
        if(Utils.isLiteVersion(this.getApplicationContext())) {
        	Utils.showAdd(this);
        }	
    }
    
    /**
     * Both defaults are the current moment; a subclass overrides one or both to set the initial
     * range.
     */
    protected Calendar getDefaultToCalendar() {
		return Calendar.getInstance();
	}

	protected Calendar getDefaultFromCalendar() {
    	return Calendar.getInstance();
	}
    
	/**
	 * Runs on every resume, so coming back to the screen without a network shows the popup again.
	 */
	protected void onResume() {
		super.onResume();
		
		if (!Utils.isNetworkAvailable(this))
        {
        	Utils.showPopup(this, NO_INTERNET_TITLE, NO_INTERNET_MSG);
        }
    }

	/**
	 * Built from the fields, not the button text, so it holds the last dialog choice or the
	 * default set in onCreate.
	 */
	public Calendar getFromCalendar() {
		return Utils.createCalendar(fromYear, fromMonth, fromDay, fromHour, fromMinute);
	}
    
    public Calendar getToCalendar() {
    	return Utils.createCalendar(toYear, toMonth, toDay, toHour, toMinute);
    }
	
    /**
     * Formats a date for on screen display.
     */
    private String formatDate(Date date) {
    	// LONG style in the device locale, for example January 15, 2012 in a US English locale.
    	DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
        return formatter.format(date);
    }

    /**
     * Formats a time for on screen display.
     */
    private String formatTime(Date date) {
    	// SHORT style, hours and minutes only.
    	DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        return formatter.format(date);
    }
    
    /**
     * This method creates the date dialogs the first time they are needed
     */
    protected Dialog onCreateDialog(int id) {
        // An id outside the four constants leaves this null.
        Dialog dialog = null;
        
        switch (id) {
        case FROM_DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                        fromDateSetListener,
                        fromYear, fromMonth, fromDay);
            break;
        case FROM_TIME_DIALOG_ID:
            dialog = new TimePickerDialog(this,
                        fromTimeSetListener,
                        fromHour, fromMinute, false);
            break;
        case TO_DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                        toDateSetListener,
                        toYear, toMonth, toDay);
            break;
        case TO_TIME_DIALOG_ID:
            dialog = new TimePickerDialog(this,
                        toTimeSetListener,
                        toHour, toMinute, false);
            break;
        }

        return dialog;
    }
    
    /**
     * This method resets the values of the dialog each time it is shown
     */
    protected void onPrepareDialog(int id, Dialog dialog){
        // Needed because onCreateDialog runs once per id and the dialog is reused. Without this,
        // reopening a dialog would show what it last displayed, even after a cancel, rather than
        // the stored fields.
        switch (id) {
        case FROM_DATE_DIALOG_ID:
            ((DatePickerDialog)dialog).updateDate(fromYear, fromMonth, fromDay);
            break;
        case FROM_TIME_DIALOG_ID:
            ((TimePickerDialog)dialog).updateTime(fromHour, fromMinute);
            break;
        case TO_DATE_DIALOG_ID:
            ((DatePickerDialog)dialog).updateDate(toYear, toMonth, toDay);
            break;
        case TO_TIME_DIALOG_ID:
            ((TimePickerDialog)dialog).updateTime(toHour, toMinute);
            break;
        }
    }
    
    /**
     * Layout resource set in onCreate; it must contain fromDatePicker, fromTimePicker,
     * toDatePicker and toTimePicker.
     */
    public abstract int getContentView();
}
