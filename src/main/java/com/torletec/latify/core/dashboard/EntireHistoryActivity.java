/*
 * Reads location history records for an optional date range from the database, groups them into
 * places visited often, and lists those places; tapping one opens DetailHistoryActivity for it.
 * The work runs in two chained threads. prepareLocations fills historyRecords, then posts
 * mUpdatePrepPhase, which calls analyzeLocations on the UI thread, and that starts the second
 * thread. analyzeLocations groups records by exact coordinate string and keeps groups with more
 * than nrOfVisits records. It then merges groups whose keys lie within radius metres, wraps each
 * group in a HistoryLocation, sorts them and posts either the list or the no-records view.
 * Progress text reaches the screen through pairs of a text field and a Runnable: each notify
 * method writes the field and posts the Runnable that shows it.
 */
package com.torletec.latify.core.dashboard;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EntireHistoryActivity extends ListActivity {
	private TextView latitudeProcessingField1;
	private TextView locationProcessingField1;
	private TextView locationProcessingField2;
	private TextView locationProcessingField3;
	private TextView locationProcessingField4;
	private TextView locationProcessingField5;
	private TextView locationProcessingField6;
	private TextView norecordssection;
	private TextView intro;
	private View topsection1;
	private View latitudesection1;
	private View topsection2;
	private View topsection3;
	private View topsection4;
	private View topsection5;
	private View topsection6;
	private LazyAdapter adapter;
	/**
	 * Filled by the analyze thread and handed to LazyAdapter on the UI thread; the click listener
	 * indexes into it.
	 */
	private List<HistoryLocation> historyLocations = new ArrayList<HistoryLocation>();
	private String latitudeText1;
	private String updateText1;
	private String updateText2;
	private String updateText3;
	private String updateText4;
	private String updateText5;
	private String updateText6;
	private DBAdapter db;
	private List<LocationResource> historyRecords= new ArrayList<LocationResource>();
	/**
	 * Merge distance in metres, since Location.distanceTo returns metres.
	 */
	private static final int radius = 500;
	/**
	 * A coordinate group must hold strictly more than this many records to be kept.
	 */
	private static final int nrOfVisits= 3;
	private Geocoder gc;
	/**
	 * Read from the "RANGE_FROM_CAL" and "RANGE_TO_CAL" extras; they stay null when the intent has
	 * no extras, and are passed to the database calls unchanged.
	 */
	private Calendar fromCal;
	private Calendar toCal;
	// This is our handler for all of our messages to the user.
	final Handler uiHandler = new Handler();

	/**
	 * Shows latitudeText1 in latitudesection1, which is the only place that text is displayed.
	 */
	final Runnable mUpdateLatitudeNotification1 = new Runnable() {

		public void run() {
			latitudesection1.setVisibility(View.VISIBLE);
			latitudeProcessingField1.setText(latitudeText1);
		}
	};

	/**
	 * The posted Runnable reads updateText1 when it runs, not when it is posted, so it shows
	 * whatever was written last.
	 */
	private void notifyLocation1UI(Object o, String msg) {
		updateText1 = msg;
		uiHandler.post(mUpdateLocationNotification1);
	}
	
	final Runnable mUpdateLocationNotification1 = new Runnable() {

		public void run() {
			topsection1.setVisibility(View.VISIBLE);
			locationProcessingField1.setText(updateText1);
		}
	};

	
	
	private void notifyLocation2UI(Object o, String msg) {
		Utils.logDebugMsg(o, msg);
		updateText2 = msg;
		uiHandler.post(mUpdateLocationNotification2);

	}
	
	final Runnable mUpdateLocationNotification2 = new Runnable() {

		public void run() {
			topsection2.setVisibility(View.VISIBLE);
			locationProcessingField2.setText(updateText2);
		}
	};
	
	private void notifyLocation3UI(Object o, String msg) {
		Utils.logDebugMsg(o, msg);
		updateText3 = msg;
		uiHandler.post(mUpdateLocationNotification3);

	}
	
	final Runnable mUpdateLocationNotification3 = new Runnable() {

		public void run() {
			topsection3.setVisibility(View.VISIBLE);
			locationProcessingField3.setText(updateText3);
		}
	};
	
	private void notifyLocation4UI(Object o, String msg) {
		Utils.logDebugMsg(o, msg);
		updateText4 = msg;
		uiHandler.post(mUpdateLocationNotification4);

	}
	
	final Runnable mUpdateLocationNotification4 = new Runnable() {

		public void run() {
			topsection4.setVisibility(View.VISIBLE);
			locationProcessingField4.setText(updateText4);
		}
	};
	
	private void notifyLocation5UI(Object o, String msg) {
		Utils.logDebugMsg(o, msg);
		updateText5 = msg;
		uiHandler.post(mUpdateLocationNotification5);
	}
	
	final Runnable mUpdateLocationNotification5 = new Runnable() {

		public void run() {
			topsection5.setVisibility(View.VISIBLE);
			locationProcessingField5.setText(updateText5);
		}
	};

	

	/**
	 * Posting here is what starts analyzeLocations, so analysis begins only after historyRecords
	 * has been assigned on the worker thread.
	 */
	private void notifyPrepPhaseDone(Object o, String msg) {
		Utils.logDebugMsg(o, msg);
		updateText6 = msg;
		uiHandler.post(mUpdatePrepPhase);

	}
	
	final Runnable mUpdatePrepPhase = new Runnable() {

		public void run() {
			analyzeLocations();
		}
	};
	
	private void notifyListUI() {
		uiHandler.post(mUpdateList);
	}
	
	final Runnable mUpdateList = new Runnable() {
		public void run() {
			updateList();
		}
	};

	private void notifyNoRecordsFound() {
		uiHandler.post(mNoRecordsFound);
	}
	
	final Runnable mNoRecordsFound = new Runnable() {
		public void run() {
			updateNoLocationsFound();
		}
	};
	
	/**
	 * Shown when analysis produced no places; it hides the intro and every progress section,
	 * leaving only the no-records text.
	 */
	private void updateNoLocationsFound(){
		intro.setVisibility(View.GONE);
		latitudesection1.setVisibility(View.GONE);
		topsection1.setVisibility(View.GONE);
		topsection2.setVisibility(View.GONE);
		topsection3.setVisibility(View.GONE);
		topsection4.setVisibility(View.GONE);
		topsection5.setVisibility(View.GONE);
		topsection6.setVisibility(View.GONE);
		norecordssection.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the progress view with the list once the analysis has produced at least one place.
	 */
	private void updateList() {
		intro.setVisibility(View.GONE);
        latitudesection1.setVisibility(View.GONE);
        topsection1.setVisibility(View.GONE);
        topsection2.setVisibility(View.GONE);
        topsection3.setVisibility(View.GONE);
        topsection4.setVisibility(View.GONE);
        topsection5.setVisibility(View.GONE);
        topsection6.setVisibility(View.GONE);
		Utils.logDebugMsg(this,"Calling setListAdapter "+historyLocations.size());
		adapter = new LazyAdapter(this, historyLocations);
        setListAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entire_history);
		// The range extras are optional; without them both calendars remain null.
		if(getIntent() !=null && getIntent().getExtras() != null){
			fromCal = (Calendar) getIntent().getExtras().get("RANGE_FROM_CAL");
			toCal = (Calendar) getIntent().getExtras().get("RANGE_TO_CAL");
		}

		// The database is opened here, before prepareLocations uses it from its worker thread.
		db = DBAdapter.getInstance(this);
		db.open();
		gc = new Geocoder(this);

		latitudeProcessingField1 = (TextView) findViewById(R.id.latitudeprocessing1);
		locationProcessingField1 = (TextView) findViewById(R.id.locationprocessing1);
		locationProcessingField2 = (TextView) findViewById(R.id.locationprocessing2);
		locationProcessingField3 = (TextView) findViewById(R.id.locationprocessing3);
		locationProcessingField4 = (TextView) findViewById(R.id.locationprocessing4);
		locationProcessingField5 = (TextView) findViewById(R.id.locationprocessing5);
		locationProcessingField6 = (TextView) findViewById(R.id.locationprocessing6);
		norecordssection = (TextView) findViewById(R.id.norecordssection);
		intro = (TextView) findViewById(R.id.intro);
		latitudesection1 = findViewById(R.id.latitudesection1);
		topsection1 = findViewById(R.id.topsection1);
		topsection2 = findViewById(R.id.topsection2);
		topsection3 = findViewById(R.id.topsection3);
		topsection4 = findViewById(R.id.topsection4);
		topsection5 = findViewById(R.id.topsection5);
		topsection6 = findViewById(R.id.topsection6);

		// Progress sections stay hidden until their first message makes them visible.
		latitudesection1.setVisibility(View.GONE);
        topsection1.setVisibility(View.GONE);
        topsection2.setVisibility(View.GONE);
        topsection3.setVisibility(View.GONE);
        topsection4.setVisibility(View.GONE);
        topsection5.setVisibility(View.GONE);
        topsection6.setVisibility(View.GONE);
        norecordssection.setVisibility(View.GONE);

		
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The row id, cast to int, is used as the index into historyLocations.
				final HistoryLocation venue = historyLocations.get((int)id);
				Utils.logDebugMsg(this, "Venue = "+venue);
				handleItemClick(venue);
			}
		});
		
		prepareLocations();
		
		
		if (Utils.isLiteVersion(getApplicationContext())) {
			Utils.showAdd(this);
		}

	}

	/**
	 * Puts the place under the "historyLocation" key, which DetailHistoryActivity reads with
	 * getSerializable.
	 */
	private void handleItemClick(HistoryLocation venue) {
		Intent i = new Intent(this, DetailHistoryActivity.class);
	    Utils.logDebugMsg(this, "Storing historylocation in extra");
		i.putExtra("historyLocation", venue);
		Utils.logDebugMsg(this, "Starting activity.....");
		startActivity(i);
	}

	// /////////////////////////////// START processing logic.

	private void prepareLocations() {
		// The record count is only logged. If any call here throws, the exception is printed and
		// notifyPrepPhaseDone is never reached, so analysis never starts and the progress text
		// stays as it was.
		Thread t = new Thread() {
			public void run() {
				try {
					Utils.logDebugMsg(this,"Getting history from "+fromCal+" to "+toCal);
					int nrOfHistoryRecords = db.getNumberOfHistoryRecordsInDB(fromCal, toCal);
					Utils.logDebugMsg(this, "Locations in DB = " + nrOfHistoryRecords);

					notifyLocation1UI(this,
							"Fetching latitude locations from database");
					historyRecords = db.getHistoryRecords(fromCal, toCal);
					notifyLocation1UI(this,
							historyRecords.size()
									+ " latitude locations fetched");
					
					notifyPrepPhaseDone(this,"Prep Phase done...");
					

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		t.start();
	}
	
	/**
	 * Runs the grouping pipeline on a new thread; any exception is printed and reported in section
	 * 5.
	 */
	private void analyzeLocations() {
		Thread t = new Thread() {
			public void run() {
				try {
					Utils.logDebugMsg(this, "Start analyzeLocations");
					Map<String, List<LocationResource>> locationResourcesMap = new HashMap<String, List<LocationResource>>();
					// Step 1: records with identical latitude and longitude strings share one
					// list.
					for (LocationResource locationResource : historyRecords) {
						addToCoordinateGroup(locationResourcesMap, locationResource);
						
					}
					
					notifyLocation2UI(this, "Processed "
							+ locationResourcesMap.size()
							+ " unique locations");

					Map<String, List<LocationResource>> filteredLocationResourceMap = new HashMap<String, List<LocationResource>>();
					Set<String> uniqueLocationKeys = locationResourcesMap.keySet();
					for (String locationHash : uniqueLocationKeys) {
						List<LocationResource> locationGroup = locationResourcesMap.get(locationHash);
						// Strictly greater, so a group of 3 records is skipped and a group of 4 is
						// kept.
						if (locationGroup.size() > nrOfVisits) {
							Utils.logDebugMsg(this, "Adding location "+locationHash+" to unique locations");
							filteredLocationResourceMap.put(locationHash,
									locationGroup);
							
						} else {
							Utils.logDebugMsg(this, "Skipping location "+locationHash+", only " + locationGroup.size() +" vistis.");
						}
					}
					notifyLocation3UI(this, "Visited : " + filteredLocationResourceMap.size()
							+ " unique locations more than " + nrOfVisits
							+ "time(s)");
					
					
					Map<String, List<LocationResource>> mergedLocationResourceMap = new HashMap<String, List<LocationResource>>();
					Set<String> finalLocationKeys = filteredLocationResourceMap.keySet();
					// Step 3: fold each kept group into nearby groups, see
					// mergeIntoNearbyGroup. HashMap iteration order decides which key
					// survives for a merged place.
					for (String locationHash : finalLocationKeys) {
						List<LocationResource> locationResources = filteredLocationResourceMap.get(locationHash);
						mergeIntoNearbyGroup(locationHash, locationResources, mergedLocationResourceMap);
					}
					
					notifyLocation4UI(this, "Visited : " + mergedLocationResourceMap.size()
							+ " unique locations (in a "+radius+" radius) more than " + nrOfVisits
							+ "time(s)");
					
					// Keys are visited in string order, but the final order comes from
					// Collections.sort using HistoryLocation's own comparison.
					TreeSet<String> sortedKeys = new TreeSet<String>(mergedLocationResourceMap.keySet());
					for (String locationHash : sortedKeys) {
						HistoryLocation historyLocation;
						try{
							historyLocation = new HistoryLocation(locationHash, mergedLocationResourceMap.get(locationHash).size(),null, mergedLocationResourceMap.get(locationHash), gc);
						}catch(Exception ex){
							ex.printStackTrace();
							notifyLocation5UI(this, "Reverse geocoding failed for "+locationHash);
							historyLocation = new HistoryLocation(locationHash, mergedLocationResourceMap.get(locationHash).size(),null, mergedLocationResourceMap.get(locationHash), gc);
						}
						historyLocations.add(historyLocation);
					}
					
					Utils.logDebugMsg(this, "before sort");
					Collections.sort(historyLocations);
					Utils.logDebugMsg(this, "after sort");
					// An empty result shows the no-records text instead of installing an adapter.
					if(historyLocations.isEmpty()){
						notifyNoRecordsFound();
					}else{
						notifyListUI();
					}
				} catch (Exception e) {
					e.printStackTrace();
					notifyLocation5UI(this, "Analyzing the locations failed: " + e);
				}

			}
		};
		t.start();
	}

	/**
	 * Compares this group's key location with each key already merged and joins the first one
	 * within radius. If none is near, the group is stored under its own key. Distances are
	 * measured to a group's first key, not to a centre. For example, with A first, B 300 m from A
	 * and C 300 m from B but 600 m from A, B joins A while C starts its own group. Joining appends
	 * to the list already stored, which is the same list object held in the filtered map.
	 */
	private void mergeIntoNearbyGroup(
			String locationHash,
			List<LocationResource> locationResources, 
			Map<String, List<LocationResource>> mergedLocationResourceMap) {
		Utils.logDebugMsg(this, "Analyzing location : "+locationHash);
		
		Location loc1 = convertKeyToLocation(locationHash);
		Set<String> currentLocations = mergedLocationResourceMap.keySet();
		boolean foundMatch = false;
		String foundMatchKey = null;
		for (String currentLocHash : currentLocations) {
			Location loc2 = convertKeyToLocation(currentLocHash);
			float distanceTo = loc1.distanceTo(loc2);
			Utils.logDebugMsg(this, "Found loc "+currentLocHash+" with distance "+distanceTo);
			if (loc1.distanceTo(loc2) <= radius) {
				foundMatch = true;
				foundMatchKey = currentLocHash;
				break;
			} 
		}
		if(!foundMatch){
			mergedLocationResourceMap.put(locationHash, locationResources);
		}else{
			mergedLocationResourceMap.get(foundMatchKey).addAll(locationResources);
		}
		
	}

	/**
	 * Creates the list on the first record for a key and appends later records, so each key maps
	 * to exactly one list.
	 */
	private void addToCoordinateGroup(Map<String, List<LocationResource>> locationResourcesMap, LocationResource locationResource) {
		String key = constructKey(locationResource);
		if (!locationResourcesMap.containsKey(key)) {
			List<LocationResource> list = new ArrayList<LocationResource>();
			list.add(locationResource);
			locationResourcesMap.put(key, list);
		} else {
			List<LocationResource> list = locationResourcesMap.get(key);
			list.add(locationResource);
		}
	}

	/**
	 * Both numbers are joined with '-', so a negative longitude gives a double dash, e.g. 52.37
	 * and -4.89 give "52.37--4.89".
	 */
	private String constructKey(LocationResource locationResource) {
		return  (locationResource.getLatitude()+"-"+locationResource.getLongitude());
	}

	private Location convertKeyToLocation(String locationKey){
		// The key is "<lat>-<lng>"; either part may carry its own minus sign,
		// so split on the first '-' that is not a leading sign.
		int separator = locationKey.indexOf('-', 1);
		// For "-33.9-18.4" the search starts after the leading sign and finds index 5, giving
		// "-33.9" and "18.4"; for "52.37--4.89" it gives "52.37" and "-4.89".
		String lat = locationKey.substring(0, separator);
		String lng = locationKey.substring(separator + 1);
		Location location = new Location("");
		location.setLatitude(Double.parseDouble(lat));
		location.setLongitude(Double.parseDouble(lng));
		return location;
	}

	static class ViewHolder {
		TextView txtPlaceName;
		TextView txtPlaceVisits;
		RelativeLayout layout;
		RadioButton radio;
		ImageView imgPlace;
	}

    /**
     * Stops the adapter's image loader thread and detaches the adapter before super.onDestroy.
     * Errors are logged instead of thrown, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
    	try{
    		 if(adapter != null && getListView() != null){
    			 adapter.imageLoader.stopThread();
    		     getListView().setAdapter(null);
    		 }
    	}catch(Exception ex){
    		Utils.addErrorMsg(this, "Error during ondestroy", ex);
    	}
       
        super.onDestroy();
    }
}
