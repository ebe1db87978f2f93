package com.torletec.latify.core.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.history.AbstractDateRangeActivity;
import com.torletec.latify.core.latitude.dashboard.HistoryFetcherListener;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationService;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.DatabaseListener;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Dashboard that shows the state of the Latitude history stored on the phone and lets the user
 * download, update, stop or delete it, or show a date range of it.
 */
public class DashboardRangeActivity extends AbstractDateRangeActivity
{
  private TextView latitudesection2text1, latitudesection2text2;
  private TextView latitudesection1text1, databasesection1text;
  private View latitudesection2, dateSection;
  private Button showRangeButton;
  private ImageView deleteHistoryButton, retrieveDatabaseButton, stopDatabaseButton;
  private ImageView updateDatabaseButton, databaseStatusWarningImage, databaseStatusOkImage, dashboardDownloadImage;
  private ImageView downloadStatusImage;
  private SharedPreferences prefs;
  private DBAdapter db;

  private GoogleLatitudeLocationService googleLatitudeLocationService;
  
  // this is the mechanism we will use to update the UI
  final Handler uiHandler = new Handler();

  private String latitudeText1;
  private String latitudeText2;
  private String databaseRecordsUpdated;
  private String databaseOldestValue;
  private String databaseNewestValue;

  /**
   * Passed to filterHistoryRecords after every fetch.
   */
  private int nrOfVisits = 2;
  private LatifyPreferences latifyPreferences;
  private LocationResource currentLocation;
  /**
   * Written from worker threads and read when choosing the dashboard state.
   */
  boolean isLatitudeMoreRecent, latifyFetchCompleted;

  int nrOfHistoryRecords;

  // these are the runnables that will actually update the UI
  final Runnable mUpdateDatabaseFromToFields = new Runnable()
  {
    public void run()
    {
      databasesection1text.setText(databaseRecordsUpdated);
    }
  };

  final Runnable mDatabaseEmpty = new Runnable()
  {
    // Each state runnable sets every button and status view, so any state can follow any other
    // without leftovers from the previous one.
    public void run()
    {
      latitudesection2.setVisibility(View.GONE);
      latitudesection2text1.setText("");
      latitudesection2text2.setText("");
      latitudesection1text1.setVisibility(View.VISIBLE);
      latitudesection1text1.setText("Press the sync button to sync your Latitude locations to your phone.");
      
      deleteHistoryButton.setVisibility(View.GONE);
      updateDatabaseButton.setVisibility(View.GONE);
      retrieveDatabaseButton.setVisibility(View.VISIBLE);
      stopDatabaseButton.setVisibility(View.GONE);

      showRangeButton.setVisibility(View.GONE);
      dateSection.setVisibility(View.GONE);

      databaseStatusWarningImage.setVisibility(View.VISIBLE);
      databaseStatusOkImage.setVisibility(View.GONE);
      databasesection1text.setText("Database is empty.");
      downloadStatusImage.setVisibility(View.INVISIBLE);
    }
  };

  final Runnable mDatabaseNotSynced = new Runnable()
  {
    public void run()
    {
      latitudesection2.setVisibility(View.GONE);
      latitudesection2text1.setText("");
      latitudesection2text2.setText("");
      latitudesection1text1.setVisibility(View.VISIBLE);
      latitudesection1text1.setText("Press the sync button to sync your Latitude locations with the DB");
      
      deleteHistoryButton.setVisibility(View.VISIBLE);
      updateDatabaseButton.setVisibility(View.VISIBLE);
      retrieveDatabaseButton.setVisibility(View.GONE);
      stopDatabaseButton.setVisibility(View.GONE);

      showRangeButton.setVisibility(View.VISIBLE);
      dateSection.setVisibility(View.VISIBLE);
      
      databaseStatusWarningImage.setVisibility(View.VISIBLE);
      databaseStatusOkImage.setVisibility(View.GONE);
      databasesection1text.setText("Incomplete range (" + databaseOldestValue + " - " + databaseNewestValue + ")");
      downloadStatusImage.setVisibility(View.INVISIBLE);
    }
  };

  final Runnable mLatifyFetchComplete = new Runnable()
  {
    public void run()
    {
      latitudesection2.setVisibility(View.GONE);
      latitudesection2text1.setText("");
      latitudesection2text2.setText("");
      latitudesection1text1.setVisibility(View.VISIBLE);
      latitudesection1text1.setText("Everything is in sync...");
      
      deleteHistoryButton.setVisibility(View.VISIBLE);
      updateDatabaseButton.setVisibility(View.GONE);
      retrieveDatabaseButton.setVisibility(View.GONE);
      stopDatabaseButton.setVisibility(View.GONE);

      showRangeButton.setVisibility(View.VISIBLE);
      dateSection.setVisibility(View.VISIBLE);      
      
      databaseStatusWarningImage.setVisibility(View.GONE);
      databaseStatusOkImage.setVisibility(View.VISIBLE);
      
      databasesection1text.setText("Complete range synced to DB.");
      downloadStatusImage.setVisibility(View.INVISIBLE);
    }
  };

  final Runnable mUpdateLatitudeNotification1 = new Runnable()
  {
    public void run()
    {
      latitudesection2text1.setText(latitudeText1);
    }
  };

  final Runnable mUpdateLatitudeNotification2 = new Runnable()
  {
    public void run()
    {
      latitudesection2text2.setText(latitudeText2);
    }
  };

  private void notifyDatabaseEmpty()
  {
    uiHandler.post(mDatabaseEmpty);
  }

  private void notifyDatabaseNotSynced()
  {
    uiHandler.post(mDatabaseNotSynced);
  }


  /**
   * Set the output text, will be synchronized with the UI.
   * 
   * @param source
   *          The source of the message
   * @param msg
   *          The msg to put in the textField
   */
  private void notifyLatitudeSyncup1(Object source, String msg)
  {
    Utils.logDebugMsg(source, msg);
    latitudeText1 = msg;
    uiHandler.post(mUpdateLatitudeNotification1);
  }

  /**
   * Set the output text, will be synchronized with the UI.
   * 
   * @param source
   *          The source of the message
   * @param msg
   *          The msg to put in the textField
   */
  private void notifyLatitudeSyncup2(Object source, String msg)
  {
    latitudeText2 = msg;
    uiHandler.post(mUpdateLatitudeNotification2);
  }

  private void notifyDatabaseRecordsInserted(String databaseRecordsUpdatedTxt)
  {
    this.databaseRecordsUpdated = databaseRecordsUpdatedTxt;
    uiHandler.post(mUpdateDatabaseFromToFields);
  }

  private void notifyDatabaseSynced()
  {
    uiHandler.post(mLatifyFetchComplete);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // get the preferences
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    latifyPreferences = new LatifyPreferences(prefs);

    googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);
    // check the db
    db = DBAdapter.getInstance(this);
    // Opened here and used by every worker thread this activity starts.
    db.open();

    // get all fields
    latitudesection2text1 = (TextView) findViewById(R.id.latitudeprogress1);
    latitudesection2text2 = (TextView) findViewById(R.id.latitudeprogress2);
    latitudesection1text1 = (TextView) findViewById(R.id.latitudesection1);
    latitudesection2 = findViewById(R.id.latitudesection2);
    databasesection1text = (TextView) findViewById(R.id.databasesection1text);
    dateSection = findViewById(R.id.dateSection);

    showRangeButton = (Button) findViewById(R.id.show_range_button);
    retrieveDatabaseButton = (ImageView) findViewById(R.id.retrieveDatabase);
    stopDatabaseButton = (ImageView) findViewById(R.id.stopDatabase);
    updateDatabaseButton = (ImageView) findViewById(R.id.updateDatabase);
    databaseStatusWarningImage = (ImageView) findViewById(R.id.databasestatuswarning);
    databaseStatusOkImage = (ImageView) findViewById(R.id.databasestatusok);
    downloadStatusImage = (ImageView) findViewById(R.id.downloadstatus);
    deleteHistoryButton = (ImageView) findViewById(R.id.delete_history);

    
    // Placeholder state shown until analyzeDatabaseState posts the real one.
    showRangeButton.setVisibility(View.GONE);
    deleteHistoryButton.setVisibility(View.GONE);
    updateDatabaseButton.setVisibility(View.INVISIBLE);
    retrieveDatabaseButton.setVisibility(View.GONE);
    stopDatabaseButton.setVisibility(View.GONE);
    latitudesection1text1.setVisibility(View.VISIBLE);
    latitudesection2.setVisibility(View.GONE);
    dateSection.setVisibility(View.GONE);
    databaseStatusWarningImage.setVisibility(View.INVISIBLE);
    databaseStatusOkImage.setVisibility(View.GONE);
    downloadStatusImage.setVisibility(View.GONE);
    latitudesection1text1.setText("Checking online Latitude status...");
    databasesection1text.setText("Checking offline database status...");

    // set the actions                       
    showRangeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showRangedHistory();
      }
    });

    stopDatabaseButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The fetch is asked to stop through the service's public flag. The listener's stopCalled
        // then marks the history incomplete.
        googleLatitudeLocationService.stop = true;
        stopDatabaseButton.setVisibility(View.GONE);
        downloadStatusImage.setVisibility(View.GONE);
        notifyLatitudeSyncup1(this, "Stopping Latitude fetch....");
        notifyLatitudeSyncup2(this, "");
      }
    });

    deleteHistoryButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        databaseStatusWarningImage.setVisibility(View.GONE);
        databaseStatusOkImage.setVisibility(View.GONE);
        databasesection1text.setText("Deleting locations on phone...");

        // Deletion runs on a worker thread. The status text above is set first, on the UI thread,
        // before the thread starts.
        Thread thread = new Thread()
        {
          @Override
          public void run()
          {
            deleteHistory();

          }
        };
        thread.start();

      }
    });

    updateDatabaseButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        syncButtonClicked();

        Thread thread = new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              // Latitude has newer locations: fetch from the current location down to the newest one in the DB
              if (checkIfLatitudeIsMoreRecent())
              {
                Utils.logDebugMsg(this, "Updating database with new Latitude location(s)");
                putEntireLatitudeHistoryInDB(null, currentLocation.getTimestampMs(), db.getMostRecentLocation().getTimestampMs());
              }
              else
              {
                Utils.logDebugMsg(this, "Not necessary to update latest latitude location");
              }
              // Used only for the log message below.
              String timestampMs = db.getOldestLocation().getTimestampMs();
              boolean fetchCompleted = latifyPreferences.isLatitudeFetchCompleted();

              if (!fetchCompleted)
              {
                Utils.logDebugMsg(this, "Start updating database with timestamp " + Utils.getDateFormatted(Long.valueOf(timestampMs)));
                // the fetch has not completed: continue from the oldest location in the DB
                putEntireLatitudeHistoryInDB(null, "" + (db.getOldestLocation().getTimestamp() - 1), null);
              }
              else
              {
                Utils.logDebugMsg(this, "Fetch was completed... not doing anything anymore...");
              }
            }
            catch (Exception ex)
            {
              Utils.addErrorMsg(this, "Error during putEntireLatitudeHistoryInDB", ex);
            }
          }
        };
        thread.start();
      }
    });

    retrieveDatabaseButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // show the -> are you sure dialog....
        showNoRecordsPopup(DashboardRangeActivity.this);
      }
    });

    Utils.showDashboardPopup(this);

    // go analyze the database, in order to determine its state
    analyzeDatabaseState();
  }

  @Override
  protected Calendar getDefaultFromCalendar()
  {
    // getDefaultToCalendar returns a new instance, so moving it back does not change the "to"
    // default. For example, 10 Mar of one year gives 10 Mar of the year before.
    Calendar calendar = getDefaultToCalendar();
    calendar.add(Calendar.YEAR, -1);
    return calendar;
  }

  @Override
  protected Calendar getDefaultToCalendar()
  {
    return Calendar.getInstance();
  }

  /**
   * This touches views directly, so it must run on the UI thread. The click handlers call it
   * before starting their worker threads.
   */
  private void syncButtonClicked()
  {
    latitudesection2text1.setText("Retrieving locations from latitude");
    dateSection.setVisibility(View.GONE);
    latitudesection1text1.setVisibility(View.GONE);    
    latitudesection2.setVisibility(View.VISIBLE);
    databasesection1text.setText("Waiting for locations...");
    retrieveDatabaseButton.setVisibility(View.GONE);
    downloadStatusImage.setVisibility(View.VISIBLE);
    databaseStatusWarningImage.setVisibility(View.GONE);
    databaseStatusOkImage.setVisibility(View.GONE);
    retrieveDatabaseButton.setVisibility(View.GONE);
    updateDatabaseButton.setVisibility(View.GONE);
    stopDatabaseButton.setVisibility(View.VISIBLE);
    deleteHistoryButton.setVisibility(View.GONE);
    // Reset when a sync starts, not before each of its fetches, so that a stop pressed during an
    // earlier sync does not end this one at once, and a stop pressed during this one also ends
    // the fetch of the older history that follows the newer one.
    googleLatitudeLocationService.stop = false;
  }

  private boolean checkIfLatitudeIsMoreRecent()
  {
    // check the latest value
    try
    {
      // The current location is fetched only while it is null, so after the first success the
      // cached value is reused for the rest of the activity's life. A failed fetch is ignored and
      // leaves it null.
      if (currentLocation == null)
      {
        currentLocation = googleLatitudeLocationService.getCurrentLocation();
      }
    }
    catch (Exception ex)
    {
      // means that we could not get the latest location...    
    }

    // get the DB one
    LocationResource mostRecentLocationInDb = db.getMostRecentLocation();
    
    if (mostRecentLocationInDb != null)
    {
      databaseNewestValue = Utils.getDateFormatted(mostRecentLocationInDb.getTimestamp(), "dd/MM/yy");
    }

    // isLatitudeMoreRecent is only reassigned when both locations are known. Otherwise it keeps
    // its previous value, which starts as false.
    if (mostRecentLocationInDb != null && currentLocation != null)
    {
      if (currentLocation.getTimestamp() > mostRecentLocationInDb.getTimestamp())
      {
        Utils.logDebugMsg(this, "Latitude location is more recent....need to refresh DB");
        isLatitudeMoreRecent = true;
      }
      else
      {
        Utils.logDebugMsg(this, "Everything is in sync - checking if");
        isLatitudeMoreRecent = false;
      }
    }
    
    latifyFetchCompleted = latifyPreferences.isLatitudeFetchCompleted();
    
    Utils.logDebugMsg(this, "Check if fetch is complete : " + latifyFetchCompleted);
    return isLatitudeMoreRecent;
  }

  /**
   * Check the database to determine the current state...
   */
  private void analyzeDatabaseState()
  {
    // Runs off the UI thread because it queries the DB and may call the Latitude service. The
    // result reaches the views only through the posted state runnables.
    Thread thread = new Thread()
    {
      @Override
      public void run()
      {
        Utils.logDebugMsg(this, "Start analyzeDatabaseState");
        // 1 - get the number of records

        nrOfHistoryRecords = db.getNumberOfHistoryRecordsInDB(null, null);

        Utils.logDebugMsg(this, "Locations in DB = " + nrOfHistoryRecords);

        // first check if the database is empty...
        if (nrOfHistoryRecords == 0)
        {
          notifyDatabaseEmpty();
        }
        // the database is not empty....
        else
        {
          // 2 get the oldest value
          LocationResource mostOldLocationInDb = db.getOldestLocation();

          databaseOldestValue = Utils.getDateFormatted(mostOldLocationInDb.getTimestamp(), "dd/MM/yy");

          // 3 - check if there is new data on Latitude
          isLatitudeMoreRecent = checkIfLatitudeIsMoreRecent();
          
          Utils.logDebugMsg(this, "Fetch completed ? : " + latifyFetchCompleted);
          
          // if the preference has been set, we have done everything 
          if ( isLatitudeMoreRecent || !latifyFetchCompleted)
          {
            notifyDatabaseNotSynced();
          }
          else
          {
            notifyDatabaseSynced();            
          }
        }

        Utils.logDebugMsg(this, "End analyzeDatabaseState");
      }
    };

    thread.start();
  }

  @Override
  public int getContentView()
  {
    return R.layout.dashboardrangedialog;
  }

  private void showRangedHistory()
  {
    Intent myIntent = new Intent(this, EntireHistoryActivity.class);
    // The extra keys must match the ones EntireHistoryActivity reads. Calendar is Serializable, so
    // it travels in the Intent as is.
    myIntent.putExtra("RANGE_FROM_CAL", getFromCalendar());
    myIntent.putExtra("RANGE_TO_CAL", getToCalendar());
    startActivity(myIntent);
  }

  private void deleteHistory()
  {
    Utils.logDebugMsg(this, "Starting to delete records....");
    int deleted = db.deleteAllHistoryRecords();
    Utils.logDebugMsg(this, "Delete " + deleted + " records...");
    // The flag is cleared together with the records, so the next analysis or update does not treat
    // an empty DB as fully fetched.
    latifyPreferences.setLatitudeFetchCompleted(false);
    notifyDatabaseEmpty();
  }

  /**
   * Shows a popup asking the user to confirm the download of the entire Latitude history.
   * 
   * @param context
   */
  private void showNoRecordsPopup(Context context)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Download Latitude history").setMessage(
        "You haven't downloaded any Latitude locations to your phone yet. Click OK to " + "start downloading all your Latitude locations to your phone. Depending on "
            + "the amount of locations you have, this can take up to several minutes to " + "download, and will take several MBs of storage on your phone. You can stop/resume "
            + "the process at any point in time.").setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        syncButtonClicked();

        Thread thread = new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              // All nulls request the full history, so fetchDone marks the fetch completed when it
              // finishes.
              putEntireLatitudeHistoryInDB(null, null, null);
            }
            catch (Exception ex)
            {
              Utils.addErrorMsg(this, "Error during putEntireLatitudeHistoryInDB", ex);
            }

          }
        };

        thread.start();
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // Keeps the download button available after the user declines.
        retrieveDatabaseButton.setVisibility(View.VISIBLE);
        dialog.dismiss();
      }
    });

    AlertDialog alert = builder.create();

    alert.show();
  }

  /**
   * Retrieves the location history from Latitude, stores it in the database and purges the stored records afterwards.
   * 
   * @param fromTimeInMs
   * @param toTimeInMs
   *          The timestamp to start fetching from
   * @param stopAtTimeStamp
   *          The timestamp to stop fetching at, or null for a full fetch
   * @throws Exception
   */
  private void putEntireLatitudeHistoryInDB(String fromTimeInMs, String toTimeInMs, final String stopAtTimeStamp) throws Exception
  {
    HistoryFetcherListener historyFetcherListener = new HistoryFetcherListener()
    {

      public void warningOccured(int retries, int maxRetries, Exception ex)
      {
        // do some notifying that the fetch failed, and at which level
        notifyLatitudeSyncup2(this, "Location retrieval through Latify failed ... retrying " + retries + "...");
      }

      // A final failure also clears the completed flag, so the not-synced state offers the update
      // button to retry.
      public void errorOccured(int retries, int maxRetries, Exception ex)
      {
        // show this to the screen
        notifyLatitudeSyncup2(this, "Location retrieval through Latify failed after 3 attempts." + "Click the update button.");
        latifyPreferences.setLatitudeFetchCompleted(false);
        notifyDatabaseNotSynced();        
      }

      // Progress text is suppressed once stop is requested, but the batch already received is
      // still stored.
      public void locationsFound(int totalProcessed, int foundThisBatch, long oldestTimestamp, long newestTimestamp, List<LocationResource> locations)
      {
        if (!googleLatitudeLocationService.stop)
        {
          notifyLatitudeSyncup1(this, "Scanning " + Utils.getDateFormatted(oldestTimestamp, "dd/MM/yy") + " - " + Utils.getDateFormatted(newestTimestamp, "dd/MM/yy"));
        }
        
        try
        {
          Utils.logDebugMsg(this, "Starting storing the locationResources");

          db.insertHistoryRecords(locations, new DatabaseListener()
          {
            public void recordFromBatchInserted(LocationResource historyRecord, int current, int total)
            {
              if (!googleLatitudeLocationService.stop)
              {
                notifyLatitudeSyncup2(this, "Storing : " + current + " / " + total);
              }
            }
          });

          // The oldest date follows each batch's first retrieved day, while the newest date is
          // only filled in if nothing set it earlier. For example, 500 already processed plus 100
          // in this batch shows "Stored 600 records".
          databaseOldestValue = Utils.getDateFormatted(oldestTimestamp, "dd/MM/yy");    
          if (databaseNewestValue == null)
          {
            databaseNewestValue = Utils.getDateFormatted(newestTimestamp, "dd/MM/yy");            
          }
          notifyDatabaseRecordsInserted("Stored " + (totalProcessed + foundThisBatch) + " records" + " (" + databaseOldestValue + "-" + databaseNewestValue + ")");
          
          Utils.logDebugMsg(this, "Finished storing the locationResources");

          // free the stored batch
          locations.clear();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

      }

      public void fetchStart()
      {
        // do some notifying that the fetch started...
        notifyLatitudeSyncup1(this, "Starting location fetch from Latitude");
      }

      public void fetchDone(int totalCount)
      {
        notifyLatitudeSyncup1(this, "Fetched " + totalCount + " from Latitude");
        
        // check whether Latitude has newer locations than the DB
        isLatitudeMoreRecent = checkIfLatitudeIsMoreRecent();
        
        // A null stopAtTimeStamp means the fetch ran back to the oldest history, so only that case marks
        // the fetch as completed. A bounded fetch of newer locations must not set it, or an
        // unfinished older range would be reported as synced.
        if (stopAtTimeStamp == null)
        {
          // everything from oldest->latest is synced....
          latifyPreferences.setLatitudeFetchCompleted(true);
          
          // Right after the flag is set to true the second test is always false, so only
          // isLatitudeMoreRecent decides between the not-synced and synced states here.
          if (isLatitudeMoreRecent || !latifyPreferences.isLatitudeFetchCompleted())
          {
            notifyDatabaseNotSynced();
          }
          else
          {
            notifyDatabaseSynced();            
          }
                   
        }
        else
        {
          // this is a "new" location fetch!
          Utils.logDebugMsg(this, "This was a syncup of the new locations, don't say that fetch is completed");   
          
          // After a bounded fetch the synced state is posted only if the full fetch had already
          // finished. Otherwise the UI is left alone, because the update handler goes on to fetch
          // the older part.
          if (latifyPreferences.isLatitudeFetchCompleted())
          {
            notifyDatabaseSynced();            
          }
        }      
        
        Utils.logDebugMsg(this, "Is Latify fetch completed : " + latifyPreferences.isLatitudeFetchCompleted());
      }

      // A stopped fetch leaves older history undownloaded, so the completed flag is cleared so
      // that the update button will resume it.
      public void stopCalled()
      {
        // we need to specify that we still have a lot to fetch
        Utils.logDebugMsg(this, "Processing should stop now....");        
        latifyPreferences.setLatitudeFetchCompleted(false);
        notifyDatabaseNotSynced();
      }
    };

    googleLatitudeLocationService.getEntireLocationHistory(fromTimeInMs, toTimeInMs, stopAtTimeStamp, historyFetcherListener);

    // just get the numberofRecords in DB atm from within this
    int totalCount = db.getNumberOfHistoryRecordsInDB(null, null);
    Utils.logDebugMsg(this, "Count = " + totalCount);

    // Runs after getEntireLocationHistory returns, on the stored records, with nrOfVisits. Counts
    // are logged before and after to show the effect of the purge.
    Utils.logDebugMsg(this, "Start Purge");
    db.filterHistoryRecords(nrOfVisits);
    Utils.logDebugMsg(this, "Finish Purge");

    totalCount = db.getNumberOfHistoryRecordsInDB(null, null);
    Utils.logDebugMsg(this, "Count = " + totalCount);
  }
}
