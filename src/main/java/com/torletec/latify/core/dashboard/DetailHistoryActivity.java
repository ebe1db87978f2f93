/*
 * Shows one place's visit days, newest first, with the hours it was visited on each day; the place
 * arrives as the serializable "historyLocation" extra. onCreate starts a worker thread that reads
 * that extra and copies the day keys of its visit map into visitDays. The thread then sorts them
 * in descending order and posts updateList to the UI thread. Each row's getView looks up its day's
 * visit times in completeVisitList, and getTimeline turns them into an hour line, caching it per
 * day in timelineCache.
 */
package com.torletec.latify.core.dashboard;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DetailHistoryActivity extends ListActivity {
	//This is our handler for all of our messages to the user.
	final Handler uiHandler = new Handler();
	/**
	 * Filled and sorted only by the worker thread; the adapter reads it after updateList has been
	 * posted.
	 */
	private List<Date> visitDays = new ArrayList<Date>();
	private Geocoder gc;
	private SharedPreferences prefs;
	/**
	 * Maps each visit day to the times visited that day; stays null until the worker thread loads
	 * it, and getView reads it only once the adapter exists.
	 */
	private Map<Date, List<Date>> completeVisitList = null;
	private TextView locationNameField;
	private HistoryLocation historyLocation;
	/**
	 * Hour lines keyed by visit day; entries are added on first display and never removed, so a
	 * recycled row reuses the string built earlier.
	 */
	private Map<Date, String> timelineCache = new HashMap<Date, String>();

	private void notifyListUI() {
		uiHandler.post(mUpdateList);
	}
	
	final Runnable mUpdateList = new Runnable() {
		public void run() {
			updateList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.logDebugMsg(this, "Entering detail screen....");
		setContentView(R.layout.detail_history);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		gc = new Geocoder(this);
		locationNameField = (TextView) findViewById(R.id.locationname);

		// Loads the visit days off the UI thread. updateList is posted through uiHandler,
		// which is created on the UI thread, so views are only touched there. Any failure,
		// including missing extras, is only printed, and the list is never filled.
		Thread t = new Thread() {
			public void run() {
				try {
					Bundle locationBundle = getIntent().getExtras();
					historyLocation =  (HistoryLocation) locationBundle.getSerializable("historyLocation");
					Utils.logDebugMsg(this, "Retrieved historylocation");
					historyLocation.setGeocoder(gc);
					completeVisitList = historyLocation.getDatesVisited();
					Set<Date> placeVisitDates = completeVisitList.keySet();
					for (Date d : placeVisitDates) {
						visitDays.add(d);
					}

					Utils.logDebugMsg(this, "Before sort");
					Collections.sort(visitDays, Collections.reverseOrder());
					Utils.logDebugMsg(this, "After sort");
					notifyListUI();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		t.start();
		
		
		ListView lv = getListView();
		// Rows accept clicks but nothing happens on them.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			}

		});
		
		if (Utils.isLiteVersion(getApplicationContext())) {
			Utils.showAdd(this);
		}

	}
	
	/**
	 * Casts the current list adapter, so this only works once updateList has installed a
	 * HistoryLocationTableAdapter.
	 */
	private Date getVisitDayFromAdapter(int position){
		HistoryLocationTableAdapter adapter = (HistoryLocationTableAdapter) this
		.getListAdapter();
		return adapter.getItem(position);
	}

	private void updateList() {
		locationNameField.setText(historyLocation.getPlaceName());
		Utils.logDebugMsg(this,"Calling setListAdapter with locations : "+visitDays.size());
		// ArrayAdapter keeps a reference to visitDays rather than a copy, so the list must
		// not change after this call.
		setListAdapter(new HistoryLocationTableAdapter(visitDays));
	}
	
	class HistoryLocationTableAdapter extends ArrayAdapter<Date> {
		HistoryLocationTableAdapter(List<Date> visitDays) {
			super(DetailHistoryActivity.this, R.layout.detail_history_list_row,
					visitDays);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Utils.logDebugMsg(this, "getView called " + position);
			ViewHolder holder;

			// Inflates a row only when the ListView has none to recycle, and keeps its TextViews
			// in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.detail_history_list_row, parent, false);
				holder = new ViewHolder();
				holder.txtTimestamp = (TextView) convertView
						.findViewById(R.id.row_timestamp);
				holder.txtTimes = (TextView) convertView
						.findViewById(R.id.row_times);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Date visitDay = getVisitDayFromAdapter(position);
			// Any exception while formatting is printed and the row is still returned, without the
			// new text.
			try {
				holder.txtTimestamp.setText(getDateFormatted(visitDay));
				holder.txtTimes.setText(getTimeline(visitDay, completeVisitList.get(visitDay)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return convertView;
		}

	}

	static class ViewHolder {
		TextView txtTimestamp;
		RelativeLayout layout;
		TextView txtTimes;
	}
	
	/**
	 * Reduces each visit time to the start of its hour, so the HashMap keys de-duplicate visits
	 * within one hour. It sorts those hours latest first and joins them as "hh a" followed by " -
	 * ". For example, 09:15, 09:40 and 14:05 give the hours 09:00 and 14:00 and the line "02 PM -
	 * 09 AM ", because the substring cuts only the final "- ". An empty list leaves the buffer
	 * empty, so substring throws and getView prints the exception.
	 */
	private String getTimeline(Date date, List<Date> timesVisited) {
		String timeline = timelineCache.get(date);
		if(timeline == null){
			Map<Date, Date> visitHours = new HashMap<Date, Date>();
			Date d;
			Iterator<Date> iter = timesVisited.iterator();
			while(iter.hasNext()){
				d = iter.next();
				// Truncation uses Calendar.getInstance, so hours are cut in the device's default
				// time zone.
				Date hourOnly = stripMinuteSeconds(d);
				visitHours.put(hourOnly, hourOnly);
			}
			
			TreeSet<Date> sortedHours = new TreeSet<Date>(
			        Collections.reverseOrder());

	    sortedHours.addAll(visitHours.keySet());
			StringBuffer sb = new StringBuffer();

			Iterator<Date> iter2 = sortedHours.iterator();
			while(iter2.hasNext()){
				d = iter2.next();
				String hour = Utils.getDateFormatted(d.getTime(),"hh a");
				sb.append(hour);
				sb.append(" - ");
			}
			String hourLine = sb.toString();
			hourLine = hourLine.substring(0,hourLine.length()-2);
			timelineCache.put(date, hourLine);
		}
		return(timelineCache.get(date));
	}
	
	/**
	 * Zeroes minutes, seconds and milliseconds and keeps the hour, so 14:37:12.500 becomes
	 * 14:00:00.000 on the same day.
	 */
	private Date stripMinuteSeconds(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return (new Date(cal.getTimeInMillis()));
	}
	
	/**
	 * The row heading is a weekday abbreviation, a two-digit day, a month abbreviation and a
	 * four-digit year.
	 */
	private String getDateFormatted(Date date) {
		return Utils.getDateFormatted(date.getTime(), "EEE dd MMM yyyy");
	}
}
