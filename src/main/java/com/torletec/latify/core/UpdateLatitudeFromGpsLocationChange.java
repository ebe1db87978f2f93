/*
 * Background task that records one location update: it sends the location straight to the remote
 * location service when real-time sync is on and the network is up, and otherwise stores it as the
 * current location in the local database. It then inserts a LocationResource built from that
 * location and its timestamp into the fusion table. The location and all collaborators come in
 * through the constructor, so the task's Uri arguments are ignored. An exception along the way
 * falls back to writing the location to the database.
 */
package com.torletec.latify.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationServiceException;
import com.torletec.latify.core.latitude.service.LatifyLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.http.HttpResponseException;

public class UpdateLatitudeFromGpsLocationChange extends AsyncTask<Uri, String, Void> {
	private DBAdapter db;	
	private LatifyLocationService googleLatitudeLocationService;
	private FusionTableService fusionTableService;
	private boolean syncRealtime;
	private Context context;
	private LocationResource locationResource;
	
	
	public UpdateLatitudeFromGpsLocationChange(Context context, DBAdapter db, LatifyLocationService googleLatitudeLocationService, FusionTableService fusionTableService, LocationResource locationResource, boolean syncRealtime) {
		super();
		this.context = context;
		this.db = db;
		this.googleLatitudeLocationService = googleLatitudeLocationService;
		this.fusionTableService = fusionTableService;
		this.locationResource = locationResource;
		this.syncRealtime = syncRealtime;
	}
	
	
	@Override
	protected Void doInBackground(Uri... arg0) {
		try {
			
			boolean networkAvailable = Utils.isNetworkAvailable(context);
										
			Utils.logDebugMsg(this, "Location Update received : doInBackground - networkAvailable = " + networkAvailable + " - syncRealtime = " + syncRealtime);									
			
			// Both conditions must hold for the remote update; with sync on but no network, the
			// location is kept locally instead.
			if(syncRealtime && networkAvailable) {
				Utils.logDebugMsg(this, "Updating current location - realtime");			
				googleLatitudeLocationService.updateCurrentLocation(locationResource);
			} else {
				Utils.logDebugMsg(this, "Updating current location - in database");
				// The adapter is opened before the write; the fallback path below opens it again
				// the same way.
				db.open();									
				db.updateCurrentLocation(locationResource);				
			}	
			
			// An HTTP error from the fusion table is logged with its response body and does not
			// trigger the database fallback; any other exception here reaches the outer handler,
			// which writes to the database even if the remote update succeeded.
			try {
			
				fusionTableService.insertLocationIntoGeoTable(new LocationResource(locationResource, locationResource.getTimestampMs()));
				
			} catch(HttpResponseException e) {
				Utils.addErrorMsg(this, "Error updating location in fusion table : " + e.getResponse().parseAsString(), e);
			}
			
			return null;
		} catch(Exception e) {
			Utils.addErrorMsg(this, "Error updating location from gps location change", e);
			
			// On any failure, keep the location in the local database
			try {
				Utils.logDebugMsg(this, "Fallback : update current location in database");
				db.open();
				db.updateCurrentLocation(locationResource);
			} catch(GoogleLatitudeLocationServiceException e2) {
				Utils.addErrorMsg(this, "Error updating location during fallback scenario", e2);
			}
			return null;
		}
	}

	/**
	 * No progress is ever published, so this hook has nothing to do.
	 */
	@Override
	protected void onProgressUpdate(String... result) {
	}


	@Override
	protected void onPostExecute(final Void result) {
		super.onPostExecute(result);
	}

}
