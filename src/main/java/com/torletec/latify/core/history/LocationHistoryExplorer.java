package com.torletec.latify.core.history;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SimpleAdapter;

import com.torletec.latify.core.Constants;
import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists location history from the online service together with locally stored records still
 * waiting to sync.
 */
public class LocationHistoryExplorer extends ListActivity {
	
	private List<Map<String, Object>> historyEntries;
	private LatifyPreferences latifyPreferences;
	private GoogleLatitudeLocationService googleLatitudeLocationService;
	private static final int PROGRESS_DIALOG = 0;
	private DBAdapter db;
	private Map<String, Object> data;
	private Geocoder gc;
	private HistoryListRefresher historyListRefresher;

	/** Called when the activity is first created. 
	 * Fetches geolocations records from google latitude history
	 * and SQLite DB - these need to be synced and hence offline
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyentries);
		this.historyEntries = new ArrayList<Map<String, Object>>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.gc = new Geocoder(this, Locale.getDefault());
		this.latifyPreferences = new LatifyPreferences(prefs);
		this.googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);
		this.db = DBAdapter.getInstance(this);
		this.db.open();
		
		// Make sure, we do not do network operations on the UI thread
		// So we use an AsyncTask - in case there is no retained list
		// Otherwise we use the cached data on rotate
		Object data = getLastNonConfigurationInstance();
		if (data == null) {
			(historyListRefresher = new HistoryListRefresher(getApplicationContext())).execute();
		} else {
			this.historyEntries = (List<Map<String, Object>>)data;
			SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), historyEntries, R.layout.row, 
					new String[] {"timestamp", "locality"}, new int[] {R.id.row_timestamp, R.id.row_locality});
			setListAdapter(adapter);
		}
		 
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keep the list in memory to avoid polling the server on rotate. A list still loading is
		// not kept: its load ends with this activity, so the new one loads again.
		if (historyListRefresher != null && historyListRefresher.getStatus() != AsyncTask.Status.FINISHED) {
			return null;
		}
		return historyEntries;
    }

	@Override
	protected void onDestroy() {
		// A load still running would fill the list and dismiss the dialog of a destroyed activity
		if (historyListRefresher != null) {
			historyListRefresher.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading history records ...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
  
        boolean handled = false;
        if (item.getItemId() == R.id.refresh_history_list)
        {
        	refreshHistoryList();
        	handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
       
    /**
     * Calls the history API to get previous data, gets the offline data
     * from the db and combines the two lists
     */
    private void refreshHistoryList()
    {
    	(historyListRefresher = new HistoryListRefresher(getApplicationContext())).execute();
    }
    
    
    /**
     * Fetches and merges history on a background thread. The progress dialog is opened before the
     * fetch and closed after it, both on the UI thread.
     */
    private class HistoryListRefresher extends AsyncTask<Uri, Void, Void> {

    	private Context context; 
    	/**
    	 * Lives per task instance, so every refresh starts with an empty cache.
    	 */
    	private Map<String, String> geoCache = new HashMap<String, String>();
    	
    	public HistoryListRefresher(Context context)
    	{
    		this.context = context;
    	}
    	
		@Override
		protected Void doInBackground(Uri... params) {

	    	try
	    	{
	    		// Replaces the list rather than clearing it, so the adapter keeps showing the old
	    		// rows until onPostExecute installs the new list.
	    		LocationHistoryExplorer.this.historyEntries = new ArrayList<Map<String, Object>>();	
	    		
	    		List<LocationResource> onlineLocationsList = LocationHistoryExplorer.this.googleLatitudeLocationService.getLocationHistory(Constants.MAX_HISTORY_RESULTS, 1);
	    		List<LocationResource> offlineLocationList = LocationHistoryExplorer.this.db.getLocationsToBeSynced();
				
	    		List<LocationResource> allLocations = new ArrayList<LocationResource>();
	    		allLocations.addAll(onlineLocationsList);
	    		allLocations.addAll(offlineLocationList);
	    		
	    		// Sorts newest first by parsing each millisecond timestamp as a long and comparing
	    		// in reverse, so 2000 comes before 1000. A timestamp that is not numeric throws
	    		// here, and the catch below then leaves the list empty.
	    		Collections.sort(allLocations, new Comparator<LocationResource>()
	    		{ 
	    		    public int compare(LocationResource object1, LocationResource object2) {
	    		    	Long ts1 = Long.parseLong(object1.getTimestampMs());
	    		    	Long ts2 = Long.parseLong(object2.getTimestampMs());   
	    		    	return ts2.compareTo(ts1); 
	    		    }
	    		});
	   	
				for(LocationResource lr : allLocations)
				{
					// A fresh map for each row, so rows already added to the list are not
					// overwritten.
					LocationHistoryExplorer.this.data = new HashMap<String, Object>();
					LocationHistoryExplorer.this.data.put("timestamp", lr.getDateFormatted());
					
					// Cache key built from the raw coordinates, e.g. latitude 48.1 and longitude
					// -0.5 give "48.1--0.5". It is also shown as the locality text when
					// geodecoding is off.
					String cacheKey = lr.getLatitude() + "-" + lr.getLongitude();
								
					if(LocationHistoryExplorer.this.latifyPreferences.isGeoDecodingEnabled())
					{
						// Geocode each coordinate only once, using a cache
						if(this.geoCache.get(cacheKey) == null)
						{
						 	List<Address> addresses = LocationHistoryExplorer.this.gc.getFromLocation(lr.getLatitude(), lr.getLongitude(), 1);
						 	String locality = getLocalityStringFromAddress(addresses);
						 	// The helper returns "Unknown" rather than null, so a failed lookup is
						 	// cached too and not retried for the same coordinates.
						 	this.geoCache.put(cacheKey, locality);
						}
						LocationHistoryExplorer.this.data.put("locality", this.geoCache.get(cacheKey));
					} else {
						// Offline entries are matched with List.contains, which relies on
						// LocationResource equality.
						if(offlineLocationList.contains(lr))
							LocationHistoryExplorer.this.data.put("locality", "offline - " + cacheKey);
						else
							LocationHistoryExplorer.this.data.put("locality", cacheKey);
					}
							 
					LocationHistoryExplorer.this.historyEntries.add(LocationHistoryExplorer.this.data);	
				}			   	    	
		    	return null;
	    	} catch (Exception ex){
	    		// Any failure is reported and the task still completes normally, so onPostExecute
	    		// shows whatever rows were built before the exception.
	    		Utils.addErrorMsg(HistoryListRefresher.this, "Error retrieving history", ex);
	    	} 
			return null;
		}


		/**
		 * Builds "address line, postal code locality" from the first address. The address line
		 * part is added only when present, a missing postal code or locality is left out, and the
		 * result is "Unknown" for a null or empty list.
		 */
		private String getLocalityStringFromAddress(List<Address> addresses) {
			String locality = "Unknown";
			if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null){
				Address address = addresses.get(0);
				StringBuffer sb = new StringBuffer();
				if (address.getAddressLine(0) != null){
						sb.append(address.getAddressLine(0));
						sb.append(", ");
				} 
				sb.append(address.getPostalCode() != null ? address.getPostalCode() : "");
				sb.append(" ");
				sb.append(address.getLocality() != null ? address.getLocality() : "");
				
				locality = sb.toString();
			}
			return locality;
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
		}

		@Override
		protected void onPostExecute(Void params) {
			     
			
			SimpleAdapter adapter = new SimpleAdapter(context, LocationHistoryExplorer.this.historyEntries, R.layout.row, 
						new String[] {"timestamp", "locality"}, new int[] {R.id.row_timestamp, R.id.row_locality});
			setListAdapter(adapter);
			
				dismissDialog(PROGRESS_DIALOG);
			}
    }
    
}
