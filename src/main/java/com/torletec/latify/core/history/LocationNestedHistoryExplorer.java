/*
 * Shows the user's location history as an expandable list with one group per calendar day and one
 * child per distinct position. On creation, and on each refresh, the HistoryListRefresher task
 * merges the server history with the locally stored unsynced locations and sorts them newest
 * first. It then buckets them by local midnight, builds the row maps off the UI thread and swaps
 * them in with a fresh adapter. Expanding a day starts a background thread that reverse-geocodes
 * that day's children into a shared cache and redraws the list through mHandler. Tapping a row
 * icon opens a map for the day or for the single point.
 */
package com.torletec.latify.core.history;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.ActivityUtils;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LocationNestedHistoryExplorer extends ExpandableListActivity{

	/**
	 * Rebuilt by setupAdapter each time a refresh finishes, so it always wraps the current
	 * groupRows and childRows.
	 */
	private SimpleExpandableListAdapter mAdapter;
	/**
	 * One map per day, in the same order as childRows; groupRows.get(i) and childRows.get(i)
	 * describe the same group position.
	 */
	private List<Map<String, String>> groupRows = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childRows = new ArrayList<List<Map<String, String>>>();
	private static final String ROW_CHILD_DATE = "row_child_date";
	private static final String ROW_CHILD_TIMESTAMP = "row_child_timestamp";
	private static final String ROW_CHILD_LATITUDE = "row_child_latitude";
	private static final String ROW_CHILD_LONGITUDE = "row_child_longitude";
	private static final String ROW_GROUP_DATE = "row_date";
	private static final String ROW_GROUP_TIMESTAMP = "row_date_timestamp";
	private static final String ROW_GROUP_LOCATIONS_ONLINE = "row_locations_online";
	private static final String ROW_GROUP_LOCATIONS_OFFLINE = "row_locations_offline";
	private static final String IS_SYNCED = "is_synced";
	private static final String NO_INTERNET_TITLE = "No internet connection available";
	private static final String NO_INTERNET_MSG = "Latify was unable to detect an internet connection." +
	"\nAs a result, we were not able to load your history records. Please try again when network connectivity is available.";
	private static final String GEOCODED_ADDRESS= "geocodeaddress";
	private GoogleLatitudeLocationService googleLatitudeLocationService;
	private DBAdapter db;
	private LatifyPreferences latifyPreferences;
	private List<LocationResource> offlineLocationList;
	private List<LocationResource> onlineLocationsList;
	private List<LocationResource> allLocations;
	/**
	 * Newest day first, and within each day the newest timestamp first, because both levels use
	 * reverse-ordered TreeMaps.
	 */
	private Map<Date, Map<Long, LocationResource>> groupedLocations;
	private SharedPreferences prefs;
	private Geocoder gc;
	private boolean isActivityVisible = false;
	/**
	 * Synchronized because several geocoding threads, one per expanded group, can read and write
	 * it at once. Keys are "latitude-longitude" strings.
	 */
	private Map<String, String> geoCache = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Created with the activity on the main thread, so runnables posted to it from geocoding
	 * threads run notifyDataSetChanged on the UI thread.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			mAdapter.notifyDataSetChanged();
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		gc = new Geocoder(this, Locale.getDefault());
		latifyPreferences = new LatifyPreferences(prefs);
		googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);
		db = DBAdapter.getInstance(this);
		// The adapter is opened here and used later by the refresher task to read the locations
		// not yet synced.
		db.open();
		
		// With no network, neither the task nor the adapter is created, so the list stays empty
		// and only the popup is shown.
		if(Utils.isNetworkAvailable(this)){
			// Populate our list using refresh as we want the exact same logic steps
			new HistoryListRefresher(getApplicationContext()).execute(); // this will take awhile so showing the dialog
			// This adapter wraps the initial empty lists. doInBackground fills the task's own lists
			// instead of these, so onPostExecute hands them over and builds a new adapter.
			setupAdapter(this);
		}else{
			Utils.showPopup(this, NO_INTERNET_TITLE, NO_INTERNET_MSG);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		super.onGroupExpand(groupPosition);
		// Uses the same index as the adapter's group, which holds only while the two lists were
		// replaced together in onPostExecute.
		List<Map<String, String>> children = childRows.get(groupPosition);
		try {
			geoCodeLocationResource(gc, children);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read by the geocoding threads, which stop at their next child once this turns false in
		// onPause.
		isActivityVisible = true;
		
		if(!Utils.isNetworkAvailable(this)){
			Utils.showPopup(this, NO_INTERNET_TITLE, NO_INTERNET_MSG);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
	
	}

	
	private void setupAdapter(Context context){
		
		// The key arrays and id arrays pair up by position, so ROW_GROUP_DATE fills
		// row_group_date, GEOCODED_ADDRESS fills geocodeaddress, and so on; keys and ids must stay
		// in the same order.
		mAdapter = new SimpleExpandableListAdapter(context,
				groupRows,
				R.layout.expandable_history_date_row, 
				new String[] { ROW_GROUP_DATE, ROW_GROUP_LOCATIONS_ONLINE, ROW_GROUP_LOCATIONS_OFFLINE },
				new int[] { R.id.row_group_date, R.id.row_group_locations_online, R.id.row_group_locations_offline},
				childRows,
				R.layout.expandable_history_locations_row,
				new String[] { ROW_CHILD_DATE, ROW_CHILD_LATITUDE,ROW_CHILD_LONGITUDE,GEOCODED_ADDRESS},
				new int[] { R.id.row_child_date, R.id.row_child_latitude,R.id.row_child_longitude, R.id.geocodeaddress}
		) {
			
			@Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            		ViewGroup parent) {
               View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
               
               ImageView imageView = (ImageView) v.findViewById(R.id.row_mapLink);
               
               if(imageView != null){
	            	// The group timestamp is the day's local midnight, so fromCal starts the day;
	            	// for a group at 00:00:00.000, toCal becomes 23:59:59.000 of the same day.
	            	final Map<String, String> curGroupData = (Map<String, String>) getGroup(groupPosition);
	   				String ts = curGroupData.get(ROW_GROUP_TIMESTAMP);
	   				Long timestamp = Long.valueOf(ts);
	   				
	   				final Calendar fromCal = Calendar.getInstance();
	   				fromCal.setTimeInMillis(timestamp);

	   				final Calendar toCal = Calendar.getInstance();
	   				toCal.setTimeInMillis(timestamp);
	   				toCal.set(Calendar.HOUR_OF_DAY, 23);
	   				toCal.set(Calendar.MINUTE, 59);
	   				toCal.set(Calendar.SECOND, 59);
	   				toCal.set(Calendar.MILLISECOND, 0);   				
	   				
	   				
	   				imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							ActivityUtils.showMapHistory(LocationNestedHistoryExplorer.this,fromCal,toCal,null);
						}
					});
               }
               return v;
            }
			
			@Override
			public View getChildView(final int groupPosition, 
					final int childPosition, 
					boolean isLastChild,
					View convertView,
					ViewGroup parent){
				
				View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);


				ImageView imageView = (ImageView) v.findViewById(R.id.row_detail_mapLink);				
				
				LinearLayout geocodezone = (LinearLayout) v.findViewById(R.id.geocodezone);
				LinearLayout latitudelongitudezone = (LinearLayout) v.findViewById(R.id.latitudelongitudezone);
				
				// The preference is read on every bind, so a toggle shows the address or the raw
				// coordinates once the list is redrawn.
				if(latifyPreferences.isGeoDecodingEnabled()){
					geocodezone.setVisibility(View.VISIBLE);
					latitudelongitudezone.setVisibility(View.GONE);
				}else{
					geocodezone.setVisibility(View.GONE);
					latitudelongitudezone.setVisibility(View.VISIBLE);
				}
				
				ImageView check = (ImageView) v.findViewById(R.id.check);
				
				// Now grab the inner objects and apply the actions we want
				final Map<String, String> curChildData = (Map<String, String>) getChild(groupPosition, childPosition);
				// IS_SYNCED holds "true" for locations found in the server history; anything else
				// parses to false and gets the grey pin.
				String booleanAsString = curChildData.get(IS_SYNCED);
				boolean isSynced = Boolean.parseBoolean(booleanAsString);
				
				if(isSynced){
					check.setImageResource(R.drawable.pin_red);
				}else{
					check.setImageResource(R.drawable.pin_grey);
				}
				
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The timestamp string comes from getTimestampMs and must parse as epoch
						// milliseconds, or the click throws NumberFormatException.
						navigateToSimpleMap(curChildData.get(ROW_CHILD_LATITUDE),
								curChildData.get(ROW_CHILD_LONGITUDE), new Date(Long.parseLong(curChildData.get(ROW_CHILD_TIMESTAMP))));
					}
				});


				return v;
			}

		};

		setListAdapter(mAdapter);
	}

	private void geoCodeLocationResource(final Geocoder gc, final List<Map<String, String>> children) throws IOException{
		// Does nothing when geocoding is off. Otherwise each call starts a new thread that fills
		// GEOCODED_ADDRESS for every child in children.
		if(latifyPreferences.isGeoDecodingEnabled()){
			Utils.logDebugMsg(this, "Creating thread to geocode");
			// A new thread is started on every expand of a group, even one already geocoded; the
			// cache keeps repeat expands from calling the Geocoder again for the same coordinates.
			Thread t = new Thread(){
				@Override
				public void run() {
					
					for(Map<String, String> curChildData: children){
						if(!isActivityVisible){ // the activity is gone so don't do anything
							Utils.logDebugMsg(this, "Thread " + Thread.currentThread() + " skipping geocode as activity is no longer visible.");
							break; // exit
						}
						
						double latitude = Double.parseDouble(curChildData.get(ROW_CHILD_LATITUDE));
						double longitude = Double.parseDouble(curChildData.get(ROW_CHILD_LONGITUDE));
						Utils.logDebugMsg(this, "Thread " + Thread.currentThread() + " to geocode started ");
						// Latitude 47.6 with longitude -122.3 gives the key "47.6--122.3"; equal
						// doubles always give the same key.
						String key = latitude + "-" + longitude;
						if(geoCache.get(key) == null){ // we haven't checked this location yet so do it
							try {
								// At most two candidate addresses are requested, and Utils turns
								// them into one GeoAddress.
								List<Address> fromLocation = gc.getFromLocation(latitude, longitude, 2);
								GeoAddress geoAddressFromLocation = Utils.getGeoAddressFromLocation(fromLocation);
								String locality = geoAddressFromLocation.toString();
								geoCache.put(key, locality);
							} catch (Exception e) {
								// Failures are cached too, so that coordinate is not retried while
								// the activity lives.
								geoCache.put(key,"Error retrieving address");
							}
						}
						curChildData.put(GEOCODED_ADDRESS, geoCache.get(key)); // Geocode address
						
						
						
						// Posted once per child so each address appears as soon as it is known,
						// rather than after the whole group.
						mHandler.post(mUpdateResults);
						Utils.logDebugMsg(this, "Thread " + Thread.currentThread() + " to geocode finished");
					}
				}
			};
				
			t.start();
			
			Utils.logDebugMsg(this, "Thread to geocode created and started");
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    // The managed dialog with this id is shown in onPreExecute and dismissed in onPostExecute
	    // of the refresher task.
	    case PROGRESS_DIALOG:
	        dialog = new ProgressDialog(this);
	    	String msg = getString(R.string.history_map_loading_history);
	        ((ProgressDialog) dialog).setMessage(msg);
	        ((ProgressDialog) dialog).setIndeterminate(true);
	        ((ProgressDialog) dialog).setCancelable(true);
	        
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_menu, menu);//menu is the Menu instance to inflate
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 1 must be the toggle item, which is the second item inflated from history_menu.
		MenuItem item = menu.getItem(1); // toggle geocoding
		if(latifyPreferences.isGeoDecodingEnabled()){
			item.setTitle(R.string.menu_history_list_turn_geocoding_off);
		}else{
			item.setTitle(R.string.menu_history_list_turn_geocoding_on);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.refresh_history_list) {
			refreshHistoryList();
		} else if(item.getItemId() == R.id.toggle_geocoding){
			// The refresh builds a new adapter, so children are rebound with the new address or
			// coordinate visibility.
			toggleGeoCoding();
			refreshHistoryList();
		} else {
			return super.onOptionsItemSelected(item); // pass handling to parent
		} 
		return true; // must return true since we are not chaining to super
	}
	
	private void toggleGeoCoding(){
		SharedPreferences.Editor edit = prefs.edit();
		// Writes the negation of what isGeoDecodingEnabled currently returns, and commits it
		// synchronously before the refresh reads it.
		edit.putBoolean("gps_preference_enable_location_history_geocode", !latifyPreferences.isGeoDecodingEnabled());
		edit.commit();
	}
	
	private void refreshHistoryList(){
		// Each call starts a separate task; after the first run it only regroups the cached lists
		// and does not refetch them.
		new HistoryListRefresher(getApplicationContext()).execute(); // this will take awhile so showing the dialog
	}
	
	private class HistoryListRefresher extends AsyncTask<Uri, Void, Void> {
		
		private Context context;
		// Built off the UI thread and handed to the activity in onPostExecute, so that the lists
		// the adapter shows, which onGroupExpand indexes, are never the ones being filled.
		private List<Map<String, String>> groupRows;
		private List<List<Map<String, String>>> childRows;
		/**
		 * Set when doInBackground throws; the partly built lists are still handed over and a toast
		 * reports the error.
		 */
		private boolean failed;
		
		public HistoryListRefresher(Context context) {
			this.context = context;	
		}
		@Override
		protected Void doInBackground(Uri... params) {
			
			
			try {
				
				Utils.logDebugMsg(this, "Starting retrieving history");
				
				// Create our lists of content that we'll use to populate elements
				groupRows = new ArrayList<Map<String, String>>();
				childRows = new ArrayList<List<Map<String, String>>>();
				
				// Both lists are fetched once per activity instance, so later refreshes reuse them
				// and only regroup.
				if(onlineLocationsList == null || offlineLocationList == null){
					// data hasn't been loaded yet - there is no reason to do this more than once
					onlineLocationsList = googleLatitudeLocationService.getLocationHistory(Constants.MAX_HISTORY_RESULTS, 1); // Get the list of location data
					offlineLocationList = db.getLocationsToBeSynced();
				}
				
				allLocations = new ArrayList<LocationResource>();
				allLocations.addAll(onlineLocationsList);
				allLocations.addAll(offlineLocationList);
				
				// The sort is stable, so entries with equal timestamps keep their merge order,
				// with server locations before local ones.
				Collections.sort(allLocations, new Comparator<LocationResource>(){

					@Override
					public int compare(LocationResource object1,
							LocationResource object2) {
						Long ts1 = Long.parseLong(object1.getTimestampMs());
						Long ts2 = Long.parseLong(object2.getTimestampMs());
						return ts2.compareTo(ts1); // need the reverse order (most recent first)
					}
					
				});
				
				long start = System.currentTimeMillis();
				
				// Each location's time is truncated to local midnight, and that Date becomes the
				// day key; for example, 14:32 and 09:05 on the same day share one key.
				groupedLocations = new TreeMap<Date, Map<Long, LocationResource>>(Collections.reverseOrder());
				for(LocationResource locationResource: allLocations){ // this is already sorted chronologically in reverse order
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(locationResource.getTimestamp());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					
					if(groupedLocations.get(cal.getTime()) == null){
						groupedLocations.put(cal.getTime(), new TreeMap<Long, LocationResource>(Collections.reverseOrder()));
					}
					
					Map<Long, LocationResource> mapForDay = groupedLocations.get(cal.getTime());
					// Keyed by timestamp, so a later location with the same millisecond in that
					// day replaces the earlier one. After the stable sort, that means a local
					// entry replaces a server entry with the same time.
					mapForDay.put(locationResource.getTimestamp(), locationResource);
					
				}
				
				long end = System.currentTimeMillis();
				Utils.logDebugMsg(this, "Finished retrieving history1 in " + (end - start) + " ms.");
				start = System.currentTimeMillis();
				// Populate by date
				Set<Date> days = groupedLocations.keySet();
				int skipped = 0;
				for(Date date: days){
					Map<String, String> groupRowData = new TreeMap<String, String>(Collections.reverseOrder());
					String groupDate = Utils.getDateOnlyFormatted(date.getTime());
					groupRowData.put(ROW_GROUP_DATE, groupDate);	
					groupRowData.put(ROW_GROUP_TIMESTAMP, String.valueOf(date.getTime()));	
					groupRows.add(groupRowData);

					Map<Long, LocationResource> locationsForThisDay = groupedLocations.get(date);
					Set<Map.Entry<Long, LocationResource>> entrySet = locationsForThisDay.entrySet(); // Locations for a given day
					List<Map<String, String>> children = new ArrayList<Map<String, String>>();
					
					int offlineCount = 0;
					int onlineCount = 0;
					double previousLatitude = 0.0;
					double previousLongitude = 0.0;
					for(Map.Entry<Long, LocationResource> entry: entrySet){
						
						LocationResource locResource = entry.getValue();
						
						boolean isOnlineLocation;
						
						// Online versus offline is decided by the online list's contains, that is,
						// by LocationResource equality, not by which list the entry came from.
						if(onlineLocationsList.contains(locResource)){
							isOnlineLocation = true;
							onlineCount++;
						}else{
							isOnlineLocation = false;
							offlineCount++;
						}
						
						// Only consecutive entries are compared, and the previous values restart
						// at 0.0, 0.0 for each day, so a first entry at exactly 0.0, 0.0 is also
						// skipped.
						if(locResource.getLatitude() == previousLatitude && locResource.getLongitude() == previousLongitude){
							// the data is the same as previous so just skip for now
							// we don't want to show the user the same location multiple times in the same day.
							skipped++;
							continue;
						}
						
						// Added to children before it is filled; the list holds the same map
						// object, so the later puts still appear in it.
						Map<String, String> curChildData = new TreeMap<String, String>(Collections.reverseOrder());
						children.add(curChildData);
						curChildData.put(ROW_CHILD_LATITUDE, locResource.getLatitude() + " ");
						curChildData.put(ROW_CHILD_LONGITUDE, locResource.getLongitude() + " ");
						curChildData.put(ROW_CHILD_DATE, Utils.getTimeOnlyFormatted(locResource.getTimestamp()));
						curChildData.put(ROW_CHILD_TIMESTAMP, locResource.getTimestampMs());
						curChildData.put(IS_SYNCED, String.valueOf(isOnlineLocation));
						// Placeholder shown until a geocoding thread overwrites this key for the
						// row.
						curChildData.put(GEOCODED_ADDRESS,"Loading....");

						previousLatitude = locResource.getLatitude();
						previousLongitude = locResource.getLongitude();
					}
					// offlineCount and onlineCount also include the skipped duplicates
					groupRowData.put(ROW_GROUP_LOCATIONS_ONLINE, onlineCount + " ");
					groupRowData.put(ROW_GROUP_LOCATIONS_OFFLINE, offlineCount + " ");
					childRows.add(children);
				}
				
				end = System.currentTimeMillis();
				Utils.logDebugMsg(this, "Finished retrieving history2 in " + (end - start) + " ms.");				
				
				Utils.logDebugMsg(this, "Skipped " + skipped + " items");
				
			} catch (Exception ex) {
				Utils.addErrorMsg(this, "Error retrieving history", ex);
				failed = true;
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
		}
		@Override
		protected void onPostExecute(Void result) {
			// Swapped in on the UI thread in one step, so onGroupExpand and the adapter always see
			// the newly built lists together.
			LocationNestedHistoryExplorer.this.groupRows = groupRows;
			LocationNestedHistoryExplorer.this.childRows = childRows;
			setupAdapter(context);
			if(failed){
				Toast.makeText(context, R.string.history_map_error_loading_history, Toast.LENGTH_LONG).show();
			}
			
			try{
				// Any exception from dismissDialog is caught and logged, so a refresh still
				// finishes.
				dismissDialog(PROGRESS_DIALOG);
			}catch (Exception ex) {
		        
		        Utils.addErrorMsg(this, "Error dismissing dialog", ex);
			}
		}
	}
	
	
	private void navigateToSimpleMap(String latitude, String longitude, Date date) {
		Utils.logDebugMsg(this, "navigateToSimpleMap with " + latitude + " and " + longitude);
		
		Intent i = new Intent(this, SimpleMapActivity.class);
		
		// parseDouble trims whitespace, so the trailing space added when the row was built does
		// not break parsing.
		double lat = Double.parseDouble(latitude);
		double lng = Double.parseDouble(longitude);
		
		
		// Converts degrees to integer microdegrees, truncating toward zero; 47.6062 becomes
		// 47606200 and -122.3321 becomes -122332100.
		int latInt = (int) (lat * 1E6);
		int lngInt = (int) (lng * 1E6);
		Utils.logDebugMsg(this, "navigateToSimpleMap with " + latInt + " and " + lngInt);
		i.putExtra("com.torletec.latify.intent.simplemap.lat", latInt);
		i.putExtra("com.torletec.latify.intent.simplemap.lng", lngInt);
		// SimpleMapActivity reads these three extras under exactly these keys, and it needs the
		// date as a Serializable.
		i.putExtra("com.torletec.latify.intent.simplemap.date", date);
		startActivity(i);
		
	}
	
	/**
	 * The dialog id used by onCreateDialog, showDialog and dismissDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;


}
