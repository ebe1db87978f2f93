/*
 * Activity that shows details of one fusion table. Its id, title and modification date arrive as
 * intent extras, while the row count and the sharing entries are fetched in the background;
 * together they fill six text views. onCreate clears every view and starts TripInfoLoader.
 * doInBackground calls FusionTableService for the count and the access list, and onPostExecute
 * then writes the results on the UI thread or shows an error toast. The loader's fields carry
 * these results from the worker thread to the UI thread.
 */
package com.torletec.latify.core.storage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.R;
import com.torletec.latify.core.google.docs.model.AclListEntry;
import com.torletec.latify.core.google.docs.model.AclListFeed;
import com.torletec.latify.core.google.docs.model.AclRole;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.util.List;

public class FusionTableInfo extends Activity {

	private TextView fusionTableName;
	private TextView fusionModificationDate;
	private TextView fusionTableReaders;
	private TextView fusionTableContributors;
	private TextView fusionTableOwners;
	private TextView fusionTableNrOfLocations;
	private FusionTableService fusionTableService;
	private LatifyPreferences latifyPreferences;
	private SharedPreferences prefs;


	private String tripId;

	private String title;

	private String modificationDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fusion_table_info);

		Utils.logDebugMsg(this, "Opening FusionTableInfo");


		fusionTableName = (TextView) findViewById(R.id.fusion_table_name_value);
		fusionModificationDate = (TextView) findViewById(R.id.fusion_table_modification_value);
		fusionTableReaders = (TextView) findViewById(R.id.fusion_table_readers_value);
		fusionTableContributors = (TextView) findViewById(R.id.fusion_table_contributors_value);
		fusionTableOwners = (TextView) findViewById(R.id.fusion_table_owners_value);
		fusionTableNrOfLocations = (TextView) findViewById(R.id.fusion_table_nrofrecords_value);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		latifyPreferences = new LatifyPreferences(
				prefs);
		fusionTableService = new FusionTableService(this, latifyPreferences);


		// getExtras() returns null when the intent has no extras, so the launching intent must
		// supply these three String values under these keys.
		tripId = (String) getIntent().getExtras().get("com.torletec.latify.intent.fusiontable.id");
		title = (String) getIntent().getExtras().get("com.torletec.latify.intent.fusiontable.title");
		modificationDate = (String) getIntent().getExtras().get("com.torletec.latify.intent.fusiontable.modificationdate");
		
		// Views start empty so that nothing shows until the loader finishes.
		fusionTableName.setText("");
		fusionModificationDate.setText("");
		fusionTableReaders.setText("");
		fusionTableContributors.setText("");
		fusionTableOwners.setText("");
		fusionTableNrOfLocations.setText("");
		// ask for the data
		Utils.logDebugMsg(this," ++ FusionTableInfo : "+tripId);
		Utils.logDebugMsg(this," ++ FusionTableInfo : "+title);
		Utils.logDebugMsg(this," ++ FusionTableInfo : "+modificationDate);
		// The loader ignores its Uri parameters, so an empty array is passed.
		new TripInfoLoader().execute(new Uri[]{});	

	}

	private class TripInfoLoader extends AsyncTask<Uri, Void, Void> {

		/**
		 * These fields are set in doInBackground and read in onPostExecute; AsyncTask runs the two
		 * in that order, so the UI thread sees the worker's values.
		 */
		private boolean success;
		private int nrOfLocations;
		private AclListFeed aclListFeed;
		/**
		 * The system calls this to perform work in a worker thread and delivers
		 * it the parameters given to AsyncTask.execute()
		 */
		@Override
		protected Void doInBackground(Uri... uri) {

			// Any exception from either service call, checked or not, is logged and sets success
			// to false, which leaves every view empty.
			try {

				nrOfLocations = fusionTableService.getFusionTableCount(tripId);
				aclListFeed = fusionTableService.getAcl(tripId);
				
				
				success = true;
			} catch (Exception e) {
				success = false;
				Utils.addErrorMsg(this, "Error sharing fusion table", e);
			}
			return null;
		}

		/**
		 * The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground()
		 */
		@Override
		protected void onPostExecute(Void v) {


			// On failure only a toast appears; title and date stay blank even though they came
			// from the intent.
			if (!success) {
				Toast.makeText(getApplicationContext(),"Error displaying table info",Toast.LENGTH_LONG).show();
			}
			else {

				fusionTableName.setText(title);
				fusionModificationDate.setText(modificationDate);

				
				// Readers, contributors and owners come from the READER, WRITER and OWNER roles of
				// the same access list.
				fusionTableReaders.setText(dumpAcls(aclListFeed.getAclEntryForRole(AclRole.READER)));
				fusionTableContributors.setText(dumpAcls(aclListFeed.getAclEntryForRole(AclRole.WRITER)));
				fusionTableOwners.setText(dumpAcls(aclListFeed.getAclEntryForRole(AclRole.OWNER)));
				fusionTableNrOfLocations.setText(""+nrOfLocations);

			}


		}

		/**
		 * Each scope value is followed by four characters (space, comma, space, newline), and the
		 * last four characters are then cut off. Entry x alone becomes x; entries x and y become
		 * x, the separator, then y. An empty list, or a single entry whose scope value is empty,
		 * leaves four or fewer characters and yields N/A.
		 */
		private String dumpAcls(List<AclListEntry> aclEntryForRole) {
			StringBuilder sb = new StringBuilder();

			for(AclListEntry aclListEntry : aclEntryForRole)
			{
				sb.append(aclListEntry.aclScope.value);
				sb.append(" , ");
				sb.append("\n");
			}

			String output = sb.toString();
			if(output.length() > 4)
			{
				output = output.substring(0, output.length()-4);
			}
			else
			{
				output = "N/A";
			}

			return output;
		}
	}
	
}
