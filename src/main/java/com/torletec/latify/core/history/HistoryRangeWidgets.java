/*
 * Opens the history map for a chosen range whose whole-hour length is at most 24, defaulting to
 * the day before now. OK is enabled only if a network was found when the screen was created.
 * Pressing it checks order before length, then either starts HistoryBasedMapNoDragDrop with both
 * calendars as extras or shows an alert naming the failed check.
 */
package com.torletec.latify.core.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.Utils;

import java.util.Calendar;

public class HistoryRangeWidgets extends AbstractDateRangeActivity {
	
	private static final String NO_INTERNET_MSG = "Latify was unable to detect an internet connection.\n" +
												  "As a result, we were not able to load your history records. Please try again when network connectivity is available.";
    private static final String NO_INTERNET_TITLE = "No internet connection available";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Looked up after super.onCreate, which has already set the layout.
        Button ok = (Button) findViewById(R.id.ok);
        if (!Utils.isNetworkAvailable(this))
        {
        	ok.setEnabled(false);
        } else {
        	ok.setEnabled(true);
        }
        
        ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showMapHistory();
			}
		});
    }
    
	/**
	 * Starts from now and steps back one day, so at 10:00 today the default start is 10:00
	 * yesterday, a range of exactly 24 hours.
	 */
	protected Calendar getDefaultFromCalendar() {
    	Calendar cal = getDefaultToCalendar();
    	cal.add(Calendar.DATE, -1);
    	return cal;
	}
    
    protected Calendar getDefaultToCalendar() {
    	return Calendar.getInstance();
    }
    
	protected void onResume() {
		super.onResume();
		
		if (!Utils.isNetworkAvailable(this))
        {
        	Utils.showPopup(this, NO_INTERNET_TITLE, NO_INTERNET_MSG);
        }
    }

    private void showMapHistory() {
   	 	Intent i = new Intent(this, HistoryBasedMapNoDragDrop.class);
   	 	i.putExtra("somekey", "someVaue");
   	 
   	 	Calendar rangeFromCal = getFromCalendar();
   	 	Calendar rangeToCal = getToCalendar();
   	 	
   	 	// Integer division truncates, so a range of 24 hours 59 minutes gives 24 and still passes
   	 	// the limit, while 25 hours gives 25 and fails.
   	 	long diff = rangeToCal.getTimeInMillis() - rangeFromCal.getTimeInMillis();
	    long hours = (diff / (60 * 60 * 1000));
	    
	    boolean dateInOrder;
	    boolean validRange;
	    
	    // Equal from and to times count as out of order, since before is strict.
	    dateInOrder = rangeFromCal.before(rangeToCal);
	    validRange = (hours <= 24);
	    
   	 	if (dateInOrder && validRange) {
   	 		// Calendar is Serializable, so it can travel as an intent extra.
   	 		i.putExtra("RANGE_FROM_CAL", rangeFromCal);
   	 		i.putExtra("RANGE_TO_CAL", rangeToCal);
   	 		startActivity(i);
   	 	} else if (!dateInOrder) {
   	 		showAlert(R.string.history_map_datarange_alert_invalid_title, R.string.history_map_datarange_alert_invalid_order);
   	 	} else if (!validRange) {
   	 		// Reached only when the order is fine and the range is more than 24 whole hours.
   	 		showAlert(R.string.history_map_datarange_alert_invalid_title, R.string.history_map_datarange_alert_invalid_range); 
   	 	}
    }
    
    private void showAlert(int titleId, int contentId) {
    	String title = getString(titleId);
    	String content = getString(contentId);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setMessage(content)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                // Cancelling just closes the alert, leaving the user on this screen to
    	                // adjust the range.
    	                dialog.cancel();
    	           }
    	       });
    	      
    	AlertDialog alert = builder.create();
    	alert.show();
    }

	@Override
	public int getContentView() {
		return R.layout.historyrangedialog;
	}
    
}
