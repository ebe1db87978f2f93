/*
 * Stores location fixes in a local SQLite database through a process-wide singleton, using two
 * tables: a sync table of recent fixes, each tagged with a status, and a history table filled in
 * batches. Rows enter the sync table as NEW, and the entry*Processed methods move them to UPDATED,
 * ERROR or SKIPPED by matching their timestamp. The NEW and ERROR rows are the ones returned for
 * syncing. open() must run before any query, because it sets the database handle that every method
 * uses. The nested helper creates both tables and, on a version change, rebuilds only the history
 * table, so sync rows survive upgrades. Coordinates and accuracy are stored as text and parsed
 * back when rows become LocationResource objects.
 */
package com.torletec.latify.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.latitude.dashboard.HistoryFetcherListener;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationServiceException;
import com.torletec.latify.core.latitude.service.LatifyLocationService;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBAdapter implements LatifyLocationService {

	/**
	 * Kept so that open() can build a replacement adapter from the same context after a failed
	 * open.
	 */
	private Context ctx = null;

	/**
	 * Receives the last known location on every insert made by the three-argument
	 * updateCurrentLocation.
	 */
	private LatifyPreferences preferences;

	// / current instance of the DBAdapter
	private static DBAdapter INSTANCE = null;

	/**
	 * This method is used for returning the singleton instance of the DBAdapter
	 * class.
	 * 
	 * @return the singleton instance of this class
	 */
	public synchronized static DBAdapter getInstance(Context pCtx) {
		// Only the context from the first call is kept; later calls return the same adapter
		// whatever context they pass. Synchronization stops two concurrent first calls from
		// building two adapters.
		if (INSTANCE == null) {
			INSTANCE = new DBAdapter(pCtx);
		}
		return INSTANCE;
	}

	// / unique rowID for each database record
	public static final String KEY_ROWID = "_id";

	// / latitude for each database record
	public static final String KEY_LATITUDE = "latitude";

	// / longitude for each database record
	public static final String KEY_LONGITUDE = "longitude";

	// / parameter where status will be stored
	private static final String KEY_STATUS = "status";

	// / indicating which is the status of an entry if it is new
	public static final String STATUS_NEW = "NEW";

	// / indicating which is the status of an entry if it is updated
	public static final String STATUS_UPDATED = "UPDATED";

	// / indicating which is the status of an entry if it was skipped due to
	// reduce duplicates
	public static final String STATUS_SKIPPED = "SKIPPED";

	// / indicating which is the status of an entry if it caused an error
	public static final String STATUS_ERROR = "ERROR";

	// / accuracy where the accuracy of the given location is stored
	private static final String KEY_ACCURACY = "accuracy";

	// / the timestsamp is stored in milliseconds ....
	public static final String KEY_TIMESTAMP = "timestampms";

	/**
	 * This column and the next exist only in the history table and are nullable; no method in this
	 * class writes them.
	 */
	private static final String KEY_HISTORY_DAYINYEAR = "dayinyear";

	private static final String KEY_HISTORY_DISTANCEFROMPREVIOUS = "distancefromprevious";

	// / name of the SQL database
	private static final String DATABASE_NAME = "latify";

	// / the table name which contains all the synced locations
	private static final String DATABASE_TABLE_SYNC = "location_history";

	// / the table name which contains the entire location history
	private static final String DATABASE_TABLE_HISTORY = "location_entire_history";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and recreates the history table.
	 */
	private static final int DATABASE_VERSION = 9;

	private static final String DATABASE_CREATE_HISTORY = "create table "
			+ DATABASE_TABLE_HISTORY + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_LATITUDE
			+ " text not null, " + KEY_LONGITUDE + " text not null,"
			+ KEY_STATUS + " text not null," + KEY_ACCURACY + " text not null,"
			+ KEY_HISTORY_DAYINYEAR + " text , "
			+ KEY_HISTORY_DISTANCEFROMPREVIOUS + " text , " + KEY_TIMESTAMP
			+ " text not null);";

	private static final String DATABASE_CREATE_SYNC_TABLE = "create table "
			+ DATABASE_TABLE_SYNC + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_LATITUDE
			+ " text not null, " + KEY_LONGITUDE + " text not null,"
			+ KEY_ACCURACY + " text not null, " + KEY_STATUS + " text not null, " + KEY_TIMESTAMP
			+ " text not null);";

	/**
	 * The helper's onCreate uses this if-not-exists form, so calling onCreate from onUpgrade
	 * leaves an existing sync table and its rows in place.
	 */
	private static final String DATABASE_CREATE_SYNC_TABLE_IF_NOT_EXISTS = "create table if not exists "
			+ DATABASE_TABLE_SYNC
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, "
			+ KEY_LATITUDE
			+ " text not null, "
			+ KEY_LONGITUDE
			+ " text not null,"
			+ KEY_ACCURACY
			+ " text not null, "
			+ KEY_STATUS
			+ " text not null, " + KEY_TIMESTAMP + " text not null);";

	private DatabaseHelper DBHelper;

	/**
	 * Null until open() succeeds; every query and update method here dereferences it, so open()
	 * must run first.
	 */
	private SQLiteDatabase db;

	// ---opens the database---
	public DBAdapter open() throws SQLException {

		Utils.logDebugMsg(this, "Opening DB");
		// On SQLException the code calls Utils.deleteDatabaseFile, installs a new singleton built
		// from the saved context, and reopens a writable handle through this adapter's helper. It
		// then rethrows the original exception, so the caller still sees the failure.
		try {
			db = DBHelper.getWritableDatabase();
		} catch (SQLException ex) {
			INSTANCE = null;
			Utils.logDebugMsg(this, "Error occured opening DB ... recreating database");
			Utils.deleteDatabaseFile(ctx);
			INSTANCE = new DBAdapter(ctx);
			Utils.logDebugMsg(this, "getting writable database");
			db = DBHelper.getWritableDatabase();
			throw ex;
		}

		Utils.logDebugMsg(this, "Opened DB with path = " + db.getPath());
		return this;
	}

	@Override
	public void updatePastLocation(LocationResource locationResource)
			throws GoogleLatitudeLocationServiceException {

		Utils.logDebugMsg(this, "updatePastLocation : " + locationResource);

		// Status is left out of the update values, so a row that already has this timestamp keeps
		// its status while its coordinates and accuracy are overwritten; for example, a fix at
		// 1000 ms already marked UPDATED stays UPDATED.
		ContentValues values = new ContentValues();
		values.put(KEY_LATITUDE, locationResource.getLatitude());
		values.put(KEY_LONGITUDE, locationResource.getLongitude());
		values.put(KEY_ACCURACY, locationResource.getAccuracy());
		values.put(KEY_TIMESTAMP, locationResource.getTimestampMs());
		// we'll update the timestamp entry if it already exists
		int rowsAffected = db.update(DATABASE_TABLE_SYNC, values,
				KEY_TIMESTAMP + "=?",
				new String[] { String.valueOf(locationResource.getTimestampMs()) });
		// No row matched the timestamp, so the fix is inserted as NEW and will be returned by
		// getLocationsToBeSynced.
		if (rowsAffected == 0) {
			values.put(KEY_STATUS, STATUS_NEW);
			db.insert(DATABASE_TABLE_SYNC, null, values);
		}
	}

	@Override
	public synchronized void updateCurrentLocation(
			LocationResource locationResource, long timestamp)
			throws GoogleLatitudeLocationServiceException {
		// Fixes recorded through the interface default to NEW, which makes them pending for sync.
		updateCurrentLocation(locationResource, timestamp, STATUS_NEW);
	}

	public synchronized void updateCurrentLocation(LocationResource locationResource, long timestamp,String status)
			throws GoogleLatitudeLocationServiceException {

		Utils.logDebugMsg(this, "updateCurrentLocation with timestamp : "
				+ locationResource + "("
				+ Utils.getDateFormatted(timestamp) + ")");

		String timestampMs = String.valueOf(timestamp);

		ContentValues values = new ContentValues();
		values.put(KEY_LATITUDE, locationResource.getLatitude());
		values.put(KEY_LONGITUDE, locationResource.getLongitude());
		values.put(KEY_ACCURACY, locationResource.getAccuracy());		

		values.put(KEY_TIMESTAMP, timestampMs);
		values.put(KEY_STATUS, status);
		// Always inserts, with no check for an existing row at this timestamp, so repeated calls
		// with one timestamp create several rows that the entry*Processed methods later change
		// together.
		db.insert(DATABASE_TABLE_SYNC, null, values);
		
		// The stored last known location carries the timestamp argument, which may differ from the
		// timestamp inside locationResource.
		preferences.storeLastKnownLocation(new LocationResource(
				locationResource, timestampMs));
	}

	@Override
	public synchronized void updateCurrentLocation(
			LocationResource locationResource)
			throws GoogleLatitudeLocationServiceException {
		// Uses the resource's own timestamp, so both the stored row and the preference carry the
		// fix time.
		updateCurrentLocation(locationResource,
				locationResource.getTimestamp());
	}


	/**
	 * Returns an open cursor over every sync row, without the accuracy column; the caller must
	 * close it.
	 */
	public Cursor getAllLocations() {
		return db.query(DATABASE_TABLE_SYNC, new String[] { KEY_ROWID,
				KEY_LATITUDE, KEY_LONGITUDE,KEY_STATUS, KEY_TIMESTAMP }, null, null, null,
				null, null);
	}

	public Cursor getLocationById(long rowId) throws SQLException {
		Cursor mCursor =

		db.query(true, DATABASE_TABLE_SYNC, new String[] { KEY_ROWID,
				KEY_LATITUDE, KEY_LONGITUDE,KEY_STATUS, KEY_TIMESTAMP }, KEY_ROWID + "="
				+ rowId, null, null, null, null, null);
		// rowId is a long, so concatenating it yields a plain numeric filter. The cursor is
		// positioned on the first row when one exists and is empty otherwise; the caller closes
		// it.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public List<LocationResource> getLocationsToBeSynced() throws SQLException {

		List<LocationResource> locationsToBeSynced = new ArrayList<LocationResource>();

		// Pending rows are those still NEW or left in ERROR after a failed sync attempt; UPDATED
		// and SKIPPED rows are excluded.
		Cursor c = db.query(
				true,
				DATABASE_TABLE_SYNC,
				new String[] { KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE,
						KEY_ACCURACY, KEY_STATUS,KEY_TIMESTAMP }, KEY_STATUS
						+ "='" + STATUS_NEW + "' OR " + KEY_STATUS + "='"
						+ STATUS_ERROR + "'", null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		// Column indexes follow the projection: 1 is latitude, 2 is longitude, 3 is accuracy and 5
		// is timestamp. Accuracy must be stored as an integer string, because Integer.parseInt
		// throws NumberFormatException on a value such as 12.5.
		if (c.getCount() > 0) {
			do {
				String latitude = c.getString(1);
				String longitude = c.getString(2);
				String accuracy = c.getString(3);
				String timestamp = c.getString(5);

				locationsToBeSynced.add(new LocationResource(timestamp, Double
						.parseDouble(latitude),
						Double.parseDouble(longitude), Integer
								.parseInt(accuracy)));
			} while (c.moveToNext());
		}
		c.close();

		return locationsToBeSynced;
	}

	public void dismissLocationsToBeSynced()
			throws GoogleLatitudeLocationServiceException {
		// Deletes only NEW rows; ERROR rows stay and remain pending for getLocationsToBeSynced.
		db.delete(DATABASE_TABLE_SYNC, KEY_STATUS + "=\'" + STATUS_NEW + "\'",
				null);
	}

	public LocationResource getMostRecentLocationToBeSynced()
			throws SQLException {
		LocationResource currentLocationOffline = null;

		// Uses the same pending filter as getLocationsToBeSynced, ordered by timestamp descending
		// with a limit of one, so only the newest pending fix is read; the method returns null
		// when nothing is pending.
		Cursor c = db.query(
				true,
				DATABASE_TABLE_SYNC,
				new String[] { KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE,
						KEY_ACCURACY, KEY_STATUS, KEY_TIMESTAMP }, KEY_STATUS
						+ "='" + STATUS_NEW + "' OR " + KEY_STATUS + "='"
						+ STATUS_ERROR + "'", null, null, null, KEY_TIMESTAMP
						+ " DESC", "1");
		if (c != null) {
			c.moveToFirst();
		}

		if (c.getCount() > 0) {
			String latitude = c.getString(1);
			String longitude = c.getString(2);
			String accuracy = c.getString(3);
			String timestamp = c.getString(5);

			currentLocationOffline = new LocationResource(timestamp, Double
					.parseDouble(latitude), Double.parseDouble(longitude),
					Integer.parseInt(accuracy));
		}
		c.close();

		return currentLocationOffline;
	}

	public LocationResource getMostRecentLocationInDb() throws SQLException {
		LocationResource currentLocationOffline = null;

		// Reads the newest row of the sync table regardless of its status; returns null when the
		// table is empty.
		Cursor c = db.query(true, DATABASE_TABLE_SYNC, new String[] { KEY_ROWID,
				KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY, KEY_STATUS,
				KEY_TIMESTAMP }, null, null, null, null,
				KEY_TIMESTAMP + " DESC", "1");
		if (c != null) {
			c.moveToFirst();
		}

		if (c.getCount() > 0) {
			String latitude = c.getString(1);
			String longitude = c.getString(2);
			String accuracy = c.getString(3);
			String timestamp = c.getString(5);

			currentLocationOffline = new LocationResource(timestamp, Double
					.parseDouble(latitude), Double.parseDouble(longitude),
					Integer.parseInt(accuracy));
		}
		c.close();

		return currentLocationOffline;
	}
	/** 
	 * Marks an entry as being processed
	 * @param timeStamp
	 */
	public boolean entryProcessed(long timeStamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, STATUS_UPDATED);
		// The timestamp is matched as a number in the SQL text, and every row sharing it is set to
		// UPDATED; false means no row had that timestamp.
		int rowsAffected = db.update(DATABASE_TABLE_SYNC, values,
				KEY_TIMESTAMP + "=" + timeStamp, null);
		if (rowsAffected > 0) {
			return true;

		}
		return false;
	}
	/** 
	 * Marks an entry as being caused an error
	 * @param timeStamp
	 */
	public boolean entryErrorProcessed(long timeStamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, STATUS_ERROR);
		// Matches rows the same way as entryProcessed; an ERROR row stays pending and is picked up
		// again by the next getLocationsToBeSynced.
		int rowsAffected = db.update(DATABASE_TABLE_SYNC, values,
				KEY_TIMESTAMP + "=" + timeStamp, null);
		if (rowsAffected > 0) {
			return true;

		}
		return false;
	}
	
	/**
	 * Marks an entry as being skipped 
	 * @param timeStamp
	 * @return true if an entry was updated
	 */
	public boolean entrySkippedProcessed(long timeStamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, STATUS_SKIPPED);
		// SKIPPED rows drop out of the pending set just as UPDATED rows do.
		int rowsAffected = db.update(DATABASE_TABLE_SYNC, values,
				KEY_TIMESTAMP + "=" + timeStamp, null);
		if (rowsAffected > 0) {
			return true;

		}
		return false;
	}


	/**
	 * Both history-range overloads return null for any arguments, so callers of this
	 * implementation get no list.
	 */
	@Override
	public List<LocationResource> getLocationHistory(Calendar fromCal,
			Calendar toCal) throws GoogleLatitudeLocationServiceException {
		// we don't need this result ....
		return null;
	}

	@Override
	public List<LocationResource> getLocationHistory(Calendar fromCal,
			Calendar toCal, Integer results, int sortOrder)
			throws GoogleLatitudeLocationServiceException {
		// we don't need this result ....
		return null;
	}

	@Override
	public LocationResource getCurrentLocation()
			throws GoogleLatitudeLocationServiceException {
		// Reads the newest sync row by timestamp, whatever its status, through
		// getLocationResourceWith.
		return getLocationResourceWith(DATABASE_TABLE_SYNC, new String[] { KEY_ROWID,
				KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY, KEY_STATUS, KEY_TIMESTAMP }, null,
				KEY_TIMESTAMP + " DESC", "1");
	}

	@Override
	public void removeLocationHistoryEntry(String timestamp)
			throws GoogleLatitudeLocationServiceException {
		// Deletes from the sync table, not the history table, every row whose timestamp text
		// equals the argument; the value is bound as a parameter.
		db.delete(DATABASE_TABLE_SYNC, KEY_TIMESTAMP + "=?", new String[] { timestamp });
	}

	/**
	 * Does nothing for any arguments, and the listener is never called.
	 */
	@Override
	public void getEntireLocationHistory(String fromTimeInMs, String toTimeInMs, String stopAtTimestamp,
			HistoryFetcherListener historyFetcherListener)
			throws GoogleLatitudeLocationServiceException {
		// we don't need this ...
	}

	public synchronized void insertHistoryRecords(
			List<LocationResource> locationResources,
			DatabaseListener databaseListener)
			throws GoogleLatitudeLocationServiceException {

		Location previousLocation = new Location("");
		try {
			Utils.logDebugMsg(this, "Starting transaction");
			// All inserts share one transaction. setTransactionSuccessful is reached only after
			// the whole loop, so an exception thrown partway leaves endTransaction in the finally
			// block to roll back every row of the batch.
			db.beginTransaction();
			int i = 0;
			int total = locationResources.size();
			for (LocationResource locationResource : locationResources) {

				// i is 1-based, so for three records the listener receives positions 1, 2 and 3,
				// each with total 3. The callback runs inside the open transaction, before the
				// batch is committed.
				i++;

				ContentValues values = new ContentValues();
				values.put(KEY_LATITUDE, locationResource.getLatitude());
				values.put(KEY_LONGITUDE, locationResource.getLongitude());
				values.put(KEY_ACCURACY, locationResource.getAccuracy());
				values.put(KEY_TIMESTAMP, locationResource.getTimestampMs());
				// Every history row starts as NEW, which is the status that getHistoryRecords and
				// getNumberOfHistoryRecordsInDB select.
				values.put(KEY_STATUS, STATUS_NEW);
				db.insert(DATABASE_TABLE_HISTORY, null, values);

				databaseListener.recordFromBatchInserted(locationResource, i,
						total);
			}
			db.setTransactionSuccessful();
			Utils.logDebugMsg(this, "Committed transaction");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the same calendar day at midnight in the default time zone; for example,
	 * 14:35:12.250 becomes 00:00:00.000 of that day.
	 */
	private Date stripTime(Date d) {

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(d);
		cal2.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
		cal2.set(Calendar.MINUTE, 0); // set minute in hour
		cal2.set(Calendar.SECOND, 0); // set second in minute
		cal2.set(Calendar.MILLISECOND, 0); // set millisecond in second
		return new Date(cal2.getTimeInMillis());
	}

	public List<LocationResource> getHistoryRecords(Calendar begin, Calendar end)
			throws SQLException {

		Utils.logDebugMsg(this, "START getHistoryRecords");
		String selection = KEY_STATUS + "='" + STATUS_NEW + "' OR "
				+ KEY_STATUS + "='" + STATUS_ERROR + "'";
		// The range applies only when both bounds are given, and both ends are inclusive. The
		// parentheses are needed because AND binds tighter than OR; without them, every NEW row
		// would match whatever its timestamp.
		if (begin != null && end != null) {
			selection = "(" + selection + ") AND " + KEY_TIMESTAMP + ">="
					+ begin.getTimeInMillis() + " AND " + KEY_TIMESTAMP + "<="
					+ end.getTimeInMillis();
		}

		List<LocationResource> locations = new ArrayList<LocationResource>();

		Cursor c = db.query(
				true,
				DATABASE_TABLE_HISTORY,
				new String[] { KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE,
						KEY_ACCURACY, KEY_STATUS, KEY_TIMESTAMP }, selection,
				null, null, null, KEY_TIMESTAMP + " DESC", null);

		Utils.logDebugMsg(this, "query done");

		if (c != null) {
			c.moveToFirst();
		}

		Utils.logDebugMsg(this, "converting objects...");
		if (c.getCount() > 0) {
			do {
				// Coordinates are read with getDouble and accuracy with getInt, letting SQLite
				// convert the stored text, unlike the parseDouble calls used for the sync table.
				double latitude = c.getDouble(1);
				double longitude = c.getDouble(2);
				int accuracy = c.getInt(3);
				String timestamp = c.getString(5);

				locations.add(new LocationResource(timestamp, latitude,
						longitude, accuracy));
			} while (c.moveToNext());
		}

		Utils.logDebugMsg(this, "converting objects done...");

		c.close();

		return locations;

	}
	
	/**
	 * Deletes the history records of locations that were visited fewer than
	 * the given number of times.
	 */
	public void filterHistoryRecords(int visits) throws SQLException {
		
		Utils.logDebugMsg(this, "Filtering records....");
		
		// Each row's latitude and longitude are joined with a comma into one key, and rows whose
		// key occurs fewer than visits times are deleted, whatever their status. With visits set
		// to 3, a point seen twice loses both rows and a point seen three times is kept; visits of
		// 1 or less deletes nothing. The comma keeps latitude 12 with longitude 3 apart from
		// latitude 1 with longitude 23.
		int cnt = db.delete(DATABASE_TABLE_HISTORY, KEY_LATITUDE+"||','||"+KEY_LONGITUDE+" IN (SELECT "+KEY_LATITUDE+"||','||"+KEY_LONGITUDE+" FROM "+DATABASE_TABLE_HISTORY+" GROUP BY "+KEY_LATITUDE+","+KEY_LONGITUDE+" HAVING COUNT("+KEY_LATITUDE+")<"+visits+")",null);
		Utils.logDebugMsg(this, "Filtered "+cnt+" records....");
	}

	
	
	public int getNumberOfHistoryRecordsInDB(Calendar begin, Calendar end)
			throws SQLException {

		// Uses the same pending filter and inclusive range as getHistoryRecords, so the count
		// matches the number of rows that method returns.
		String selection = KEY_STATUS + "='" + STATUS_NEW + "' OR "
				+ KEY_STATUS + "='" + STATUS_ERROR + "'";
		if (begin != null && end != null) {
			selection = "(" + selection + ") AND " + KEY_TIMESTAMP + ">="
					+ begin.getTimeInMillis() + " AND " + KEY_TIMESTAMP + "<="
					+ end.getTimeInMillis();
		}

		Utils.logDebugMsg(this, "Using selection " + selection);
		Cursor c = db.query(true, DATABASE_TABLE_HISTORY, new String[] {
				KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY,
				KEY_STATUS, KEY_TIMESTAMP }, selection, null, null, null, null, null);

		if (c != null) {
			int count = c.getCount();
			c.close();
			return count;
		}
		return 0;

	}

	public int deleteAllHistoryRecords() {

		// Returns the number of rows removed; the sync table is untouched.
		return db.delete(DATABASE_TABLE_HISTORY, null, null);

	}

	@Override
	public LocationResource getMostRecentLocation() {
		// With max() as the only aggregate, SQLite fills the bare columns from the row that holds
		// the maximum timestamp, so indexes 1 to 3 describe that newest row. On an empty table the
		// query yields one row of nulls, which getLocationResourceWith turns into null.
		return getLocationResourceWith(DATABASE_TABLE_HISTORY, new String[] { KEY_ROWID,
				KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY, KEY_STATUS,
				"max(" + KEY_TIMESTAMP + ")" }, null, null, null);
	}

	@Override
	public LocationResource getOldestLocation() {
		// Uses the same technique with min() and returns the oldest history row, or null when the
		// table is empty.
		return getLocationResourceWith(DATABASE_TABLE_HISTORY, new String[] { KEY_ROWID,
				KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY, KEY_STATUS,
				"min(" + KEY_TIMESTAMP + ")" }, null, null, null);
	}

	/**
	 * Callers must order the projection as row id, latitude, longitude, accuracy, status,
	 * timestamp, because values are read by indexes 1, 2, 3 and 5.
	 */
	private LocationResource getLocationResourceWith(String table,String[] columns,
			String selection, String orderBy, String limit) {
		LocationResource locationResource = null;

		Cursor c = db.query(true, table, columns, selection, null, null,
				null, orderBy, limit);
		if (c != null) {
			c.moveToFirst();
		}

		if (c.getCount() > 0) {
			String latitude = c.getString(1);
			String longitude = c.getString(2);
			String accuracy = c.getString(3);
			String timestamp = c.getString(5);

			// Skips an aggregate result whose row is all null, such as max() over an empty table,
			// so that case returns null instead of failing in parseDouble.
			if (latitude != null && longitude != null) {
				locationResource = new LocationResource(timestamp,
						Double.parseDouble(latitude), Double
								.parseDouble(longitude), Integer
								.parseInt(accuracy));
			}
		}
		c.close();

		return locationResource;
	}


	/**
	 * Private, so instances come only through getInstance. It builds the open helper without
	 * opening the database and leaves that to open().
	 */
	private DBAdapter(Context ctx) {
		this.ctx = ctx;
		DBHelper = new DatabaseHelper(ctx);
		
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(ctx);
		preferences = new LatifyPreferences(prefs);		
		
	}

	/**
	 * Creates both tables on first open and handles changes of DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Utils.logDebugMsg(this, "Constructed our SQLiteOpenHelper");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Utils
					.logDebugMsg(this,
							"+++++ DB +++++++ onCreate() called, creating database");
			Utils.logDebugMsg(this, "Executing "
					+ DATABASE_CREATE_SYNC_TABLE_IF_NOT_EXISTS);
			db.execSQL(DATABASE_CREATE_SYNC_TABLE_IF_NOT_EXISTS);
			Utils.logDebugMsg(this, "Executing " + DATABASE_CREATE_HISTORY);
			db.execSQL(DATABASE_CREATE_HISTORY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Utils
					.logDebugMsg(this,
							"+++++ DB +++++++ onUpgrade() called, dropping and creating database");
			Utils.logDebugMsg(this, "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			Utils.logDebugMsg(this, "Executing DROP TABLE IF EXISTS "
					+ DATABASE_TABLE_HISTORY);
			// Only the history table is dropped; onCreate then recreates it and leaves the
			// existing sync table in place because of its if-not-exists form.
			db
					.execSQL("DROP TABLE IF EXISTS "
							+ DATABASE_TABLE_HISTORY);
			onCreate(db);
		}

		@Override
		public synchronized void close() {
			Utils.logDebugMsg(this, "About to call close");
			super.close();
			Utils.logDebugMsg(this, "Close called");
		}
	}

}
