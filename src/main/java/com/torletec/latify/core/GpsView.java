/*
 * Shows the user's current location on a map and lets the user share it to Facebook, Twitter,
 * email or SMS, sync or drop stored records, and place a location by tapping the map. Lifecycle
 * callbacks drive the flow: onCreate wires views, connectors, preferences and the map overlay, and
 * onResume registers a broadcast receiver and starts a worker thread that settles on the newest
 * known location. Every new location then goes through navigateToPoint for the marker and
 * setGeoAddressSatus for reverse geocoding. Worker threads write the shared fields
 * locationResource and geoAddressFromLocation and hand view work back through Handlers that post
 * the Runnable fields. The share actions read those same fields.
 */
package com.torletec.latify.core;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.dashboard.DashboardRangeActivity;
import com.torletec.latify.core.data.GeoAddress;
import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.help.HelpStarActivity;
import com.torletec.latify.core.history.HistoryRangeWidgets;
import com.torletec.latify.core.latitude.service.GoogleLatitudeLocationServiceException;
import com.torletec.latify.core.latitude.service.LatifyLocationService;
import com.torletec.latify.core.location.gps.poller.LocationPoller;
import com.torletec.latify.core.location.gps.poller.LocationReceiver;
import com.torletec.latify.core.location.polling.profiles.PollingProfiles;
import com.torletec.latify.core.location.service.CurrentLocationRefresherService;
import com.torletec.latify.core.location.service.LocationRecordSyncService;
import com.torletec.latify.core.oauth.connector.TwitterConnector;
import com.torletec.latify.core.oauth.facebook.FacebookConnector;
import com.torletec.latify.core.oauth.facebook.SessionEvents;
import com.torletec.latify.core.oauth.twitter.OAuthAccessTokenActivity;
import com.torletec.latify.core.rate.RateAppComponent;
import com.torletec.latify.core.refreshnow.RefreshCurrentLocationNow;
import com.torletec.latify.core.storage.DBAdapter;
import com.torletec.latify.core.storage.FusionTableService;
import com.torletec.latify.core.util.ActivityUtils;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.LocationPollingUtils;
import com.torletec.latify.core.util.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Map activity that also listens for preference changes, so GPS polling, the history refresh
 * service and debug logging follow the settings while it exists; it registers itself in onCreate
 * and unregisters in onDestroy.
 */
public class GpsView extends MapActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	// Mapview components.
	private MapView mapView;

	/**
	 * Controller of mapView, taken in onCreate; navigateToPoint drives it, so it must be set
	 * before any location is shown, which onCreate does before onResume can start a lookup.
	 */
	private MapController mc;
	/**
	 * Backing list of HelloItemizedOverlay: the overlay's size() and createItem() read this list
	 * directly. Nothing in this class removes entries, so every location shown, received or tapped
	 * adds one more marker.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Drawable pinMarker;

	// The components of the user interface.
	private ImageView btnRefreshMyLocation;
	private ImageView btnSyncEmail;
	private ImageView btnSyncSms;
	private ImageView btnSyncFacebook;
	private ImageView btnSyncLatitude;
	private ImageView btnSyncTwitter;
	private ImageView btnExpandSync;
	private ImageView btnExpandNavButtons;
	private ImageView btnCollapseSync;
	private ImageView btnCollapseSync2;
	private ImageView btnTopSectionMapExpandSync;
	private ImageView btnTopSectionMapCollapseSync;
	private ImageView btnManualMarker;
	private ImageView btnHelpStar; 
	/**
	 * Its image reflects the polling settings through initializeStatusCircleColor; a click toasts
	 * the interval and a long press opens the polling profiles.
	 */
	private ImageView statusCircle;

	
	/**
	 * Created once in onCreate, registered in onResume and unregistered in onPause, so locations
	 * broadcast to the UI are handled only while the activity is in the foreground.
	 */
	private MyLocationBroadcastReceiver myLocationBroadcastReceiver;
	// The location of the user.
	private LocationResource locationResource = null;
	/**
	 * Starts as UNKNOWN_LOCATION, so the share buttons can call isValid() before any lookup;
	 * setGeoAddressSatus replaces it with the geocoded address, with ERROR_LOCATION when that
	 * fails, or with UNKNOWN_LOCATION when no location is known.
	 */
	private GeoAddress geoAddressFromLocation = GeoAddress.UNKNOWN_LOCATION;

	// Handlers to communicate with threads.
	final Handler mHandler = new Handler();
	/**
	 * Like mHandler, these Handlers are created along with the activity on the UI thread, so the
	 * Runnables that worker threads post to them run on that thread and may touch views.
	 */
	final Handler mTwitterHandler = new Handler();
	final Handler mFacebookHandler = new Handler();
	final Handler mGeoAddressStatusHandler = new Handler();

	// The runnables used to update the UI.
	final Runnable mUpdateLocationOnMap = new Runnable() {
		// Posted by initializeCurrentLocationAndUpdateMap once it has settled on a location.
		// Coordinates become micro-degrees, e.g. latitude 51.5 gives 51500000, and the map zooms
		// to level 16. A null location here means both the service query and the stored location
		// gave nothing, which is reported with a toast.
		public void run() {
			if (locationResource != null) {
				if(locationResource != null) {
					GeoPoint p = new GeoPoint((int)(locationResource.getLatitude() * 1E6),
							(int)(locationResource.getLongitude() * 1E6));
					navigateToPoint(p,true, "Location at " + locationResource.getDateFormatted(), getLocationUpdateText(locationResource));
				}
			} else {
				Toast.makeText(getBaseContext(), R.string.location_retrieval_error,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The Twitter click handler switches the button to its glowing icon before posting; this
	 * Runnable and the failure one below restore the plain icon together with their toast.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			btnSyncTwitter.setImageResource(R.drawable.twitter_icon);
			Toast.makeText(getBaseContext(),
					R.string.location_share_twitter_success, Toast.LENGTH_LONG)
					.show();
		}
	};

	final Runnable mErrorUpdateTwitterNotification = new Runnable() {
		public void run() {
			btnSyncTwitter.setImageResource(R.drawable.twitter_icon);
			Toast.makeText(getBaseContext(),
					R.string.location_share_twitter_failure, Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Same pattern for Facebook: the click handler sets the glowing icon, and the success and
	 * failure Runnables restore it.
	 */
	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			btnSyncFacebook.setImageResource(R.drawable.facebook_icon);
			Toast.makeText(getBaseContext(),
					R.string.location_share_facebook_success,
					Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mErrorUpdateFacebookNotification = new Runnable() {
		public void run() {
			btnSyncFacebook.setImageResource(R.drawable.facebook_icon);
			Toast.makeText(getBaseContext(),
					R.string.location_share_facebook_failure,
					Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mUpdateLocationGeoStatusText = new Runnable() {
		// The second line shows when the location was taken, from its own timestamp, not when the
		// address lookup finished; nothing is written while either field is null.
		public void run() {
			TextView txtGeoAddressStatus = (TextView) findViewById(R.id.latitude_geoaddress);
			if (geoAddressFromLocation != null && locationResource != null) {				
				txtGeoAddressStatus.setText(geoAddressFromLocation.toString()+"\n("+Utils.getDateFormatted(locationResource.getTimestamp())+")");
			}
		}
	};
	
	final Runnable mUpdateNoLocationGeoStatusText = new Runnable() {
		// Posted by setGeoAddressSatus when there is no location at all, replacing any older
		// address text.
		public void run() {
			TextView txtGeoAddressStatus = (TextView) findViewById(R.id.latitude_geoaddress);
			txtGeoAddressStatus.setText(R.string.location_status_unknown);
		}
	};

	// System services.
	private LocationManager locationManager;
	private NotificationManager notificationManager;

	float distance;
	/**
	 * GPS interval, read in initializeGpsListener2 and passed on to the polling notification each
	 * time setGeoAddressSatus refreshes it.
	 */
	long minTime;

	private FacebookConnector facebookConnector;
	private TwitterConnector twitterConnector;
	private LatifyLocationService googleLatitudeLocationService;
	private FusionTableService fusionTableService;

	/**
	 * Points at CurrentLocationRefresherService; startTimer, stopTimer and restartTimer all start
	 * or stop that service through this one intent.
	 */
	private Intent updateLocationServiceIntent;
	
	/**
	 * Shared DBAdapter instance; the sync button counts its pending records, the sync dialog
	 * dismisses them, and logout deletes the history.
	 */
	private DBAdapter db;
	/**
	 * Reverse geocoder, used only on the worker thread of setGeoAddressSatus.
	 */
	private Geocoder gc;

	//Preferences
	private SharedPreferences prefs;
	private LatifyPreferences latifyPreferences;
	/**
	 * Toggled by the manual-marker button; while true, a tap on the map becomes the new current
	 * location.
	 */
	private boolean isTapOnMapAllowed = false;
	/**
	 * Reread in every onResume, so a change made on the preferences screen takes effect on return;
	 * when true the overlay draws the accuracy circle instead of its markers.
	 */
	private boolean showAccuracyRadius = false;
	/**
	 * Set by the overlay's touch handler during a two-finger move and cleared on the next touch
	 * down, so taps that end a pinch are ignored.
	 */
	private boolean isPinch = false;
	
	//Rate app component
	private RateAppComponent rateAppComponent;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Utils.logDebugMsg(this,"onCreate");

		// Must come before every findViewById call below, which would otherwise return null.
		setContentView(R.layout.gpsview);

		Utils.showWhatsNewPopup(this);
		
		//Setup preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		latifyPreferences = new LatifyPreferences(prefs);
		// Registered here and unregistered in onDestroy, so preference edits made on other screens
		// still reach this activity while it exists.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// Initialize the service to interact with Google Latitude.
		googleLatitudeLocationService = Utils.createGoogleLatitudeLocationService(this);		
		fusionTableService = new FusionTableService(this, latifyPreferences);				

		// Use the LocationManager class to obtain GPS locations.
		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(
						android.content.Context.NOTIFICATION_SERVICE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		pinMarker = this.getResources().getDrawable(R.drawable.pin_red);
		// openDatabase below opens this adapter before any click listener that queries it can run;
		// an open failure only shows a dialog, and onCreate carries on.
		db = DBAdapter.getInstance(this);
		gc = new Geocoder(this);

		updateLocationServiceIntent = new Intent(getApplicationContext(),
				CurrentLocationRefresherService.class);
		
		//Open the database
		openDatabase();
				
		// Retrieve the components of the user interface
		btnRefreshMyLocation = (ImageView) findViewById(R.id.btn_refresh_location);
		// The instance is not kept; it is only given the refresh button to work with.
		new RefreshCurrentLocationNow(getBaseContext(), btnRefreshMyLocation);
		
		btnSyncFacebook = (ImageView) findViewById(R.id.btn_sync_facebook);
		btnSyncTwitter = (ImageView) findViewById(R.id.btn_sync_twitter);
		btnSyncEmail = (ImageView) findViewById(R.id.btn_sync_email);
		btnSyncSms = (ImageView) findViewById(R.id.btn_sync_sms);
		btnSyncLatitude = (ImageView) findViewById(R.id.btn_sync_latitude);
		btnManualMarker = (ImageView) findViewById(R.id.btn_manual_marker);
		btnHelpStar = (ImageView) findViewById(R.id.btn_help_star);
		statusCircle = (ImageView) findViewById(R.id.status_circle_green);
		btnCollapseSync = (ImageView) findViewById(R.id.btn_collapse_sync);
		btnCollapseSync2 = (ImageView) findViewById(R.id.btn_collapse_sync2);
		btnExpandSync = (ImageView) findViewById(R.id.btn_expand_sync);
		btnTopSectionMapCollapseSync = (ImageView) findViewById(R.id.btn_collapse_top_section_map);
		btnTopSectionMapExpandSync = (ImageView) findViewById(R.id.btn_expand_top_section_map);
		btnExpandNavButtons = (ImageView) findViewById(R.id.btn_expand_nav_buttons);
		
		// Retrieve the component to connect to Facebook.
		facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID", this,
				getApplicationContext(), new String[] { "publish_stream" });

		twitterConnector = new TwitterConnector(prefs);

		// Setup the mapview
		mapView = (MapView) findViewById(R.id.mapview1);

		//Setup the broadcast receiver to receive locations from service and activate the GPS location listener
		myLocationBroadcastReceiver = new MyLocationBroadcastReceiver();
		// This overlay must stay the first overlay of mapView, because navigateToPoint and onTap
		// fetch it with getOverlays().get(0).
		HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(
				pinMarker, this);
		mapView.getOverlays().add(itemizedoverlay);
		// Starts location polling right away, before any location is shown, and posts the polling
		// notification if GPS tracking and that notification are both enabled.
		initializeGpsListener2();

		ViewGroup zoom = (ViewGroup) findViewById(R.id.zoom);
		zoom.addView(mapView.getZoomControls());
		mc = mapView.getController();
		
		//Setup the rate app component
		rateAppComponent = new RateAppComponent(prefs, this);

		// Check the availability of the network
		boolean internetConnectivity = Utils.isNetworkAvailable(this);
		Utils.logDebugMsg(this, "Network available : " + internetConnectivity);
		// Without a network the intent extras are not read at all, so a location handed over by
		// the splash screen is skipped and only the no-internet dialog appears; onResume still
		// looks up a location either way.
		if (internetConnectivity) {
			// Check if an error occurred during authentication
			if (getIntent().getExtras() != null && getIntent().getExtras()
					.getBoolean("com.torletec.latify.intent.error.authenticating.user")) {
				// Taken when the launching intent reports an authentication failure; a missing or
				// empty message becomes Unknown error, and the dialog appears only if the startup
				// feedback preference asks for it.
				String msg = getIntent().getExtras().getString(
						"com.torletec.latify.intent.error.authenticating.msg");
				String msgDetail = getIntent().getExtras().getString(
				"com.torletec.latify.intent.error.authenticating.msg.detail");
				
				if(msg == null || msg.length() == 0){
					msg = "Unknown error";
				}
				
				// Uses the overload with a report button; its last argument is the HTML detail
				// that goes into the mail, with the message and the detail text joined.
				if(latifyPreferences.isStartupAuthenticationFeedbackRequired()){				
					showNoInternetMessage("An error occured", "An error occured during user authorization : " + msg + "." +
					"\n\n Click the report button to open up your email client and send a mail to the developer. The mail will contain more details and your issue will be looked into ASAP and feedback will be provided." +
					"", "<p>"+ msg + "</p>"+ msgDetail +"</p>");
				}
			}
			//if no error occured initialize the maps
			else {
				Utils.logDebugMsg(this,"Checking if locations was passed on from splash");
				//Set the location if passed on
				if(getIntent().getExtras() != null && getIntent().getExtras().get("current_location") != null){
					// A location handed over by the splash screen becomes the starting location;
					// it seeds the stored last-known location only when none is stored, so a
					// stored one is kept, and initializeCurrentLocationAndUpdateMap later picks
					// the newer of the two.
					locationResource = (LocationResource)getIntent().getExtras().get("current_location");
					//check if a location was stored in preferences ... if not store it
					if(latifyPreferences.retrieveLastKnownLocation() == null){
						latifyPreferences.storeLastKnownLocation(locationResource);						
					}
					Utils.logDebugMsg(this,"Retrieved the user location via intent passed by Splashscreen : " + locationResource);
				}else{
					Utils.logDebugMsg(this,"No location passed on from splash");					
				}			
				mapView.invalidate();
			}
		} else {
			// Notify the user that no internet connection has been found
			showNoInternetMessage();
		}
		/*Set listeners for buttons*/
		//status circle
		statusCircle.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * Called when a view has been clicked. This will display a toast msg with the polling interval
			 * 
			 */
			public void onClick(View v) {
				// A GPS interval of 0 falls back to the location updater timer interval. Both are
				// milliseconds and are divided down to seconds before formatting, e.g. 300000
				// becomes 300.
				String pollInterval = null;
				if(latifyPreferences.getGpsInterval() == 0){
					pollInterval = Utils.getIntervalTimeFormatted(latifyPreferences.getLocationUpdaterTimerInterval()/1000);
				}else{
					pollInterval = Utils.getIntervalTimeFormatted(latifyPreferences.getGpsInterval()/1000);
				}
				// The message resource is picked from the polling settings and must hold one
				// format slot, which receives the interval text.
				String strFormat = GpsView.this.getString(LocationPollingUtils.getCircleStatusMsg(GpsView.this, latifyPreferences));
				String text = String.format(strFormat, pollInterval);
				Toast.makeText(GpsView.this, text, Toast.LENGTH_SHORT).show();
			}
		});
		
		//Status circle - show polling profiles
        statusCircle.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				startActivity(new Intent(GpsView.this, PollingProfiles.class));
				return true;
			}
		});
        //Share to facebook button
		btnSyncFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sharing requires geoAddressFromLocation to be valid; otherwise only a generic
				// error toast is shown and nothing is posted. The same check guards the Twitter,
				// email and SMS buttons.
				if(geoAddressFromLocation.isValid()){				
					btnSyncFacebook.setImageResource(R.drawable.facebook_icon_glow5);
					syncLocationToFacebook();
				}else{
					Toast.makeText(GpsView.this, R.string.location_share_generic_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Share to twitter button
		btnSyncTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(geoAddressFromLocation.isValid()){
					// The glowing icon marks a post in progress until mUpdateTwitterNotification
					// or mErrorUpdateTwitterNotification restores it.
					btnSyncTwitter.setImageResource(R.drawable.twitter_icon_glow5);
					syncLocationToTwitter();
				}else{
					Toast.makeText(GpsView.this, R.string.location_share_generic_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Share to email button
		btnSyncEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(geoAddressFromLocation.isValid()){
					syncLocationToEmail();
				}else{
					Toast.makeText(GpsView.this, R.string.location_share_generic_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		//Share to sms button
		btnSyncSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(geoAddressFromLocation.isValid()){
					syncLocationToSms();
				}else{
					Toast.makeText(GpsView.this, R.string.location_share_generic_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnSyncLatitude.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Counts the pending records: 0 only toasts, 1 uses the singular title and more
				// use the plural one, e.g. 3 fills the plural format with 3; both non-zero cases
				// open the sync-or-delete dialog.
				int nrOfRecords = db.getLocationsToBeSynced().size();
				String msg = getApplicationContext().getString(R.string.sync_history_msg_sync_records_choice);
				if (nrOfRecords == 0) {
					Toast.makeText(getBaseContext(),
							R.string.sync_history_msg_no_records,
							Toast.LENGTH_LONG).show();
				} else if (nrOfRecords == 1) {
					String strFormat = GpsView.this.getString(R.string.sync_history_msg_sync_single_records);
					showSyncDialog(GpsView.this, String.format(strFormat, nrOfRecords), msg);
				} else {
					String strFormat = GpsView.this.getString(R.string.sync_history_msg_sync_multiple_records);
					showSyncDialog(GpsView.this, String.format(strFormat, nrOfRecords), msg);
				}
			}
		});
		
		
		btnManualMarker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleIsTapOnMapAllowed();
			}
			// The button icon shows the current state: the undo icon while tap placement is on,
			// the blue pin while it is off.
			private void toggleIsTapOnMapAllowed() {
				isTapOnMapAllowed = !isTapOnMapAllowed;
				if(isTapOnMapAllowed){
					Toast.makeText(getApplicationContext(), R.string.btnManualMarkerEnabledToast, Toast.LENGTH_SHORT).show();
					btnManualMarker.setImageResource(R.drawable.undo);			
				}else{
					Toast.makeText(getApplicationContext(), R.string.btnManualMarkerDisabledToast, Toast.LENGTH_SHORT).show();
					btnManualMarker.setImageResource(R.drawable.blue_pin_marker);			
				}				
			}
		});
		
		btnHelpStar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(GpsView.this, HelpStarActivity.class));
			}
		});
		
		// The three sync layouts form a cycle in which exactly one is visible: expand shows the
		// first section, this collapse shows the second one, and the second collapse leaves only
		// the hidden-state layout.
		btnCollapseSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout syncSectionVisible = (LinearLayout) findViewById(R.id.global_sync_section_visible);
				LinearLayout syncSection2Visible = (LinearLayout) findViewById(R.id.global_sync_section2_visible);
				LinearLayout syncSectionHidden = (LinearLayout) findViewById(R.id.global_sync_section_hidden);
				syncSectionVisible.setVisibility(View.GONE);		
				syncSection2Visible.setVisibility(View.VISIBLE);		
				syncSectionHidden.setVisibility(View.GONE);		
			}
		});
		
		btnCollapseSync2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout syncSectionVisible = (LinearLayout) findViewById(R.id.global_sync_section_visible);
				LinearLayout syncSection2Visible = (LinearLayout) findViewById(R.id.global_sync_section2_visible);
				LinearLayout syncSectionHidden = (LinearLayout) findViewById(R.id.global_sync_section_hidden);
				syncSectionVisible.setVisibility(View.GONE);		
				syncSection2Visible.setVisibility(View.GONE);		
				syncSectionHidden.setVisibility(View.VISIBLE);		
			}
		});
		
		btnExpandSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout syncSectionVisible = (LinearLayout) findViewById(R.id.global_sync_section_visible);
				LinearLayout syncSection2Visible = (LinearLayout) findViewById(R.id.global_sync_section2_visible);
				LinearLayout syncSectionHidden = (LinearLayout) findViewById(R.id.global_sync_section_hidden);
				syncSectionVisible.setVisibility(View.VISIBLE);		
				syncSection2Visible.setVisibility(View.GONE);		
				syncSectionHidden.setVisibility(View.GONE);		
			}
		});

		// INVISIBLE keeps the full layout's space in the parent, while the expand handler uses
		// GONE for the empty layout.
		btnTopSectionMapCollapseSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout topSectionMapEmpty = (LinearLayout) findViewById(R.id.top_section_map_empty);
				LinearLayout topSectionMapFull = (LinearLayout) findViewById(R.id.top_section_map_full);
				topSectionMapFull.setVisibility(View.INVISIBLE);		
				topSectionMapEmpty.setVisibility(View.VISIBLE);		
			}
		});
		
		btnTopSectionMapExpandSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout topSectionMapEmpty = (LinearLayout) findViewById(R.id.top_section_map_empty);
				LinearLayout topSectionMapFull = (LinearLayout) findViewById(R.id.top_section_map_full);
				topSectionMapFull.setVisibility(View.VISIBLE);		
				topSectionMapEmpty.setVisibility(View.GONE);		
			}
		});
		
		btnExpandNavButtons.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A VIEW intent carrying a custom MIME type, so the chooser lists the activities
				// that declare that type; the lite build asks for a different type than the full
				// one.
				Intent i = new Intent(Intent.ACTION_VIEW);
				if(Utils.isLiteVersion(getApplicationContext())){
					i.setType("latify/layoutlite");
				}else{
					i.setType("latify/layout");
				}
				startActivity(Intent.createChooser(i, "Select view."));
			}
		});
		// Ads are shown only in the lite build.
		if(Utils.isLiteVersion(getApplicationContext())){
			Utils.showAdd(this);
		}
		
		//Display the rate app popup or register 
		rateAppComponent.showRateAppPopup(this);
	}

	/**
	 * Start a background thread that determines the current location.
	 * If no location is known yet, Latify is queried for the current location.
	 * The newest of that location and the one stored in the preferences is used,
	 * after which the geo address is resolved and the map is updated.
	 */
	private void initializeCurrentLocationAndUpdateMap() {
    	// Runs on its own thread and returns to the UI only through the posts at its end;
    	// locationResource is written here and read by the Runnables afterwards.
    	Thread t = new Thread() {
			public void run() {
				try{					
					Utils.logDebugMsg(GpsView.this,"initializeCurrentLocation before : " + String.valueOf(locationResource));
					//if no location is provided, query latify for the last known location
					if(locationResource == null){
						Utils.logDebugMsg(GpsView.this,"locationResource was null, querying latify");
						try {
							// Queried only when no location is set yet, e.g. on a resume without
							// one from the splash screen; a failure is logged and leaves the field
							// null.
							locationResource =  googleLatitudeLocationService.getCurrentLocation();						
						} catch (Exception ex) {
							Utils.addErrorMsg(this, "Error retrieving current location through Latify", ex);
						}
					}
					
					//check if the new retrieved location is younger as the one stored in prefs, if so overwrite
					LocationResource locationResourceSetPreviously = locationResource;
					LocationResource locationResourceFromPrefs = latifyPreferences.retrieveLastKnownLocation();
					
					// Picks the newer location by timestamp: with 1000 set and 2000 stored the
					// stored one wins, and equal timestamps also favour the stored one. With
					// nothing stored the set location stays, and with nothing set the stored one,
					// possibly null, is used.
					if(locationResourceSetPreviously != null && locationResourceFromPrefs != null){
						if(locationResourceSetPreviously.getTimestamp() > locationResourceFromPrefs.getTimestamp()){
							Utils.logDebugMsg(GpsView.this,"locationResource that was set is newer then location stored in prefs.");
							locationResource = locationResourceSetPreviously;
						}else{
							Utils.logDebugMsg(GpsView.this,"locationResource that was set is older then location stored in prefs.");
							locationResource = locationResourceFromPrefs;
						}						
					}else if(locationResourceSetPreviously == null){
						locationResource = locationResourceFromPrefs;
					}
					Utils.logDebugMsg(GpsView.this,"initializeCurrentLocation after : " + String.valueOf(locationResource));
				}catch(Exception ex){
					Utils.addErrorMsg(this, "Error retrieving current location", ex);
				}

				// Both steps run even after an exception, so the address text and the map, or the
				// error toast, are refreshed in every case.
				setGeoAddressSatus();
				mHandler.post(mUpdateLocationOnMap);
			}
		};
		t.start();
	}

	/**
	 * Simply notify the user of the unavailability of the network.
	 */
	private void showNoInternetMessage() {
		Utils.logDebugMsg(this,"No internet connection available");
		// Not cancelable, so the user must press OK to close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.latify_popup_nointernet_title)
		.setMessage(R.string.latify_popup_nointernet_msg)
		.setCancelable(false)
		.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Same kind of dialog with a report button: Report opens a mail intent built from the title
	 * and the HTML detail before closing, while OK only closes.
	 */
	private void showNoInternetMessage(final String title, final String message, final String emailDetail) {
		Utils.logDebugMsg(this,"No internet connection available");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton(R.string.report,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				Intent mailIntent = Utils.prepareMailIntent(title, emailDetail);
				startActivity(mailIntent);
				dialog.cancel();
			}
		}).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Simply open up the database and notify if any errors occurred
	 */
	private void openDatabase(){
		//Open up the database
		try{
			// A failure is logged and shown in a dialog; the adapter stays unopened and onCreate
			// goes on.
			db.open();
		}catch (Exception ex) {
			Utils.addErrorMsg(this, "Error occured while opening the database", ex);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.database_open_error)
			.setCancelable(false)
			.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					// Simply close the dialog
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * When resuming register the location broadcast receiver, read whether the
	 * accuracy radius is required and set the current location
	 */
	protected void onResume() {
		// The receiver is registered before the lookup thread starts, and showAccuracyRadius is
		// read before the map is redrawn with the found location.
		Utils.logDebugMsg(this,"onResume");
		Utils.logDebugMsg(this,"registerReceiver " + String.valueOf(myLocationBroadcastReceiver));
		if(myLocationBroadcastReceiver != null){			
			registerReceiver(myLocationBroadcastReceiver, new IntentFilter("com.torletec.latify.intent.send.location.to.ui"));
		}
		showAccuracyRadius = latifyPreferences.showAccuracyRadius();
		initializeCurrentLocationAndUpdateMap();
		initializeStatusCircleColor();
		super.onResume();
	}


	/**
	 * onPause deregister the location broadcast receiver
	 */
	@Override
	protected void onPause() {
		Utils.logDebugMsg(this,"onPause");
		Utils.logDebugMsg(this,"unregisterReceiver " + String.valueOf(myLocationBroadcastReceiver));
		// The same null check as in onResume keeps registration and unregistration paired;
		// unregisterReceiver on a receiver that is not registered throws IllegalArgumentException.
		if(myLocationBroadcastReceiver != null){			
			unregisterReceiver(myLocationBroadcastReceiver);
		}
		super.onPause();
	}
	
	/**
	 * Removed the listener from the list of listeners
	 */
	@Override
	protected void onDestroy() {
		Utils.logDebugMsg(this,"onDestroy");
		// Pairs with the registration in onCreate, so a destroyed activity gets no more preference
		// callbacks.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * MapActivity requires this answer; this map never shows a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		//I do not need google routing direction functionality
		return false;
	}

	/**
	 * Register the GPS listener service
	 */
	private void initializeGpsListener2() {
		//Simply register the location listener
		minTime = latifyPreferences.getGpsInterval();
		// Called from onCreate and again whenever the polling interval or fallback preference
		// changes; minTime is refreshed first because the notification shows it. The notification
		// starts with timestamp 0 and the current address text, and setGeoAddressSatus replaces
		// both once a location is geocoded.
		LocationPollingUtils.initializeGpsListener(getApplicationContext(), latifyPreferences);
		if(latifyPreferences.isGpsTrackingEnabled() && latifyPreferences.isShowPollingNotificationEnabled()){
			Utils.initializeNotification(getApplicationContext(), minTime, 0L, latifyPreferences.getPreferredLocationProvider(locationManager), geoAddressFromLocation.toString());
		}
	}

	/**
	 * Simply disable the GPS service (and notifications)
	 */
	private void disableGpsListener2() {
		Utils.logDebugMsg(this,"Disabling GPS listener");
		// Rebuilds the PendingIntent rather than keeping one: AlarmManager.cancel removes only an
		// alarm whose PendingIntent matches, meaning request code 0 and an intent equal by action,
		// component, data and type, with extras not compared.
		AlarmManager mgr=(AlarmManager)getSystemService(ALARM_SERVICE);			
		Intent i=new Intent(this, LocationPoller.class);

		i.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", new Intent(this, LocationReceiver.class));
		String provider= latifyPreferences.getPreferredLocationProvider(locationManager);
		i.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", provider);
		PendingIntent pi=PendingIntent.getBroadcast(getApplicationContext(),
				0, i, PendingIntent.FLAG_UPDATE_CURRENT);			
		Utils.logDebugMsg(this,"Cancel AlarmManager for GPS updates");
		mgr.cancel(pi);

		// The notification is dropped together with the alarm, so no polling status stays in the
		// status bar.
		cancelNotification();
	}
	
	/**
	 * Simply removed the notification from the statusbar
	 */
	private void cancelNotification() {
		// Tell the NotificationManager to cancel it.
		notificationManager.cancel(3);

	}
	/**
	 * Creates nicely formatted string of the given argument
	 * @param LocationResource
	 * @return String
	 */
	private String getLocationUpdateText(LocationResource locactionResource) {
		// Builds the marker snippet shown by the tap dialog, one labelled field per line; the
		// argument must not be null.
		String seperator = "\n";
		String text = "time      :" + locactionResource.getDateFormatted() + seperator
		+ "latitude  :" + locactionResource.getLatitude() + seperator
		+ "longitude :" + locactionResource.getLongitude() + seperator
		+ "accuracy  :" + locactionResource.getAccuracy() + seperator
		+ "speed     :" + locactionResource.getSpeed();
		return text;
	}

	/**
	 * Navigate the map to the given point and add a marker for it
	 * @param GeoPoint
	 * @param boolean
	 * @param String
	 * @param String
	 */
	private void navigateToPoint(GeoPoint p, boolean zoom, String title, String msg) {
		// Adds a new marker rather than moving one, so earlier positions stay on the map.
		// setCenter right after animateTo puts the point in the centre at once; zoom 16 applies
		// only when asked, so broadcast updates keep the user's zoom.
		Utils.logDebugMsg(this,"navigateToPoint " +  p.getLatitudeE6() + " - " + p.getLongitudeE6());
		HelloItemizedOverlay itemizedoverlay = (HelloItemizedOverlay) mapView
		.getOverlays().get(0);
		OverlayItem overlayitem = new OverlayItem(p, title, msg);

		itemizedoverlay.addOverlay(overlayitem);

		mc.animateTo(p);
		mc.setCenter(p);
		if(zoom){
			mc.setZoom(16);
		}
		mapView.invalidate();
	}

	/**
	 * Overriden SharedPreferenceChange method
	 * The following preferences are taken into account
	 * - GPS polling interval
	 * - Fallback to cell/wifi
	 * - Update location history interval
	 * - Enable debug logging
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored. The polling interval and the fallback setting both restart the
		// GPS listener and recolour the status circle.
		if("gps_preference_polling_interval".equals(key) || "gps_preference_fallback_cell_wifi".equals(key)){
			//Restart the gps service
			initializeStatusCircleColor();
			initializeGpsListener2();
		}else if("gps_preference_location_history_update_interval".equals(key)){
			//Stop the service if the interval is set to once
			int interval = Integer.parseInt(prefs.getString("gps_preference_location_history_update_interval", "3600000"));
			// The history interval is a string preference holding milliseconds and must parse as
			// an int; 0 stops CurrentLocationRefresherService and any other value restarts it.
			if(interval == 0){
				stopTimer();
			}else{
				//Stop the current running timer (if one is running) and restart
				// the timer with the new interval
				restartTimer();
			}
		}
		else if("latify_preference_debug_logging".equals(key)){
			//Update the debug state
			Constants.ENABLE_LOGCAT_DEBUG = prefs.getBoolean("latify_preference_debug_logging", false);
		}
	}	

	/**
	 * Start the timer for retrieving locations from history
	 */
	public void startTimer() {
		Utils.logDebugMsg(this,"Starting CurrentLocationRefresherService Timer");
		startService(updateLocationServiceIntent);
	}

	/**
	 * Simply stops the timer if running
	 */
	public void stopTimer(){
		Utils.logDebugMsg(this,"Stopping CurrentLocationRefresherService Timer");
		stopService(updateLocationServiceIntent);
	}

	/**
	 * Restart the timer for retrieving locations from history
	 */
	public void restartTimer() {
		// The interval is only logged, e.g. 3600000 is shown as 3600 seconds; the service is
		// stopped and then started again through the same intent.
		int interval = Integer.parseInt(prefs.getString("gps_preference_location_history_update_interval", "3600000"));
		Utils.logDebugMsg(this,"Restarting Timer with interval " + interval/1000 + " seconds.");
		stopService(updateLocationServiceIntent);
		startService(updateLocationServiceIntent);
	}


	/**
	 * HelloItemizedOverlay to manage overlays on the map.
	 */
	private class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private Context mContext;
		private Drawable marker;
		private int width;
		private int height;
		private Paint accuracyPaint;
		private Point center;
		private Point left;

		/**
		 * boundCenterBottom sets the drawable's bounds so its bottom centre sits on the geo point
		 * for the default drawing path.
		 */
		public HelloItemizedOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			this(defaultMarker);
			// Kept for the dialog that onTap(int) shows.
			mContext = context;
		}

		/**
		 * populate() must follow each add: it makes ItemizedOverlay read size() and createItem()
		 * again from mOverlays, and adding to the list alone would not show the marker.
		 */
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public int size() {
			return mOverlays.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// With the option off, the default drawing shows every marker in mOverlays. With it
			// on, only the current location is drawn, as a pin over an accuracy circle, and
			// nothing is drawn while locationResource is null.
			if(!showAccuracyRadius){
				super.draw(canvas, mapView, shadow);
			}else{
				if(locationResource != null){
					// The paint, marker and points are created on the first such draw and reused,
					// since draw runs on every map redraw.
					if (marker == null) {
						accuracyPaint = new Paint();
						accuracyPaint.setAntiAlias(true);
						accuracyPaint.setStrokeWidth(2.0f);

						marker = mapView.getContext().getResources()
						.getDrawable(R.drawable.pin_red);
						width = marker.getIntrinsicWidth();
						height = marker.getIntrinsicHeight();
						center = new Point();
						left = new Point();
					}
					Projection projection = mapView.getProjection();
					double latitude  = locationResource.getLatitude();
					double longitude = locationResource.getLongitude();
					float accuracy   = locationResource.getAccuracy();

					float[] result = new float[1];
					// result[0] is the length in metres of one degree of longitude at this
					// latitude, used to turn the accuracy in metres into degrees.
					Location.distanceBetween(latitude, longitude, latitude, longitude+1, result);
					float longitudeLineDistance = result[0];

					GeoPoint leftGeo = new GeoPoint((int)(latitude*1.0E6), (int)((longitude-accuracy/longitudeLineDistance)*1.0E6));
					projection.toPixels(leftGeo, left);
					GeoPoint p = new GeoPoint((int)(locationResource.getLatitude() * 1E6),
							(int)(locationResource.getLongitude() * 1E6));
					projection.toPixels(p, center);

					// The pixel radius is the horizontal gap between the centre and the point
					// shifted west by the accuracy. Example: at the equator one degree of
					// longitude is about 111 km, so 50 m accuracy is a shift of about 0.00045
					// degrees, projected to pixels at the current zoom.
					int radius=center.x-left.x;
					// ARGB colours: the outline is drawn fully opaque, then the same colour with
					// alpha 0x18 fills the circle lightly.
					accuracyPaint.setColor(0xff6666ff);
					accuracyPaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

					accuracyPaint.setColor(0x186666ff);
					accuracyPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(center.x, center.y, radius, accuracyPaint);	        

					// Here the pin is centred on the point, unlike the bottom-centre anchoring of
					// the default path.
					marker.setBounds(center.x - width / 2, center.y - height / 2,
							center.x + width / 2, center.y + height / 2);
					marker.draw(canvas);
				}
			}
		}

		@Override
		protected boolean onTap(int index) {
			// Shows the marker's title and snippet in a dialog; a tap that ends a pinch returns
			// false and opens nothing.
			if(isPinch){
				return false;
			}else{
				OverlayItem item = mOverlays.get(index);            
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle(item.getTitle());
				dialog.setMessage(item.getSnippet());
				dialog.show();

				return true;
			}
		}

		/**
		 * Toggle the var isPinch when a pinch movement is detected
		 * as we do not want to set a new location when we are pinching
		 * the user wants to zoom in (and by this pinching) and not
		 * set a new location
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) 
		{
			// Every gesture starts with ACTION_DOWN, which clears the flag; a move with exactly
			// two pointers sets it. The event still goes to super, so panning and zooming keep
			// working.
			int fingers = e.getPointerCount();
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				isPinch = false;
			}
			if (e.getAction() == MotionEvent.ACTION_MOVE && fingers == 2) {
				isPinch = true;
			}           
			return super.onTouchEvent(e, mapView);
		}       

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			
			if(isPinch){
				return false;
			}else{
				 Utils.logDebugMsg(this, "onTap called with point : " + p);
				if(isTapOnMapAllowed){
					// The tapped point becomes the current location and is handed to
					// UpdateLatitudeFromGpsLocationChange together with the database, both
					// services and the realtime sync flag.
					locationResource = new LocationResource(p);
					boolean realtimeSyncEnabled = latifyPreferences.isRealtimeSyncEnabled(GpsView.this);
					new UpdateLatitudeFromGpsLocationChange(GpsView.this, db, googleLatitudeLocationService, fusionTableService, locationResource, realtimeSyncEnabled).execute();
					
					Utils.logDebugMsg(this,"LocationResrouce from onTap Received" + String.valueOf(locationResource));
					HelloItemizedOverlay itemizedoverlay = (HelloItemizedOverlay) mapView.getOverlays().get(0);
					OverlayItem overlayitem = new OverlayItem(p, "Location at " + locationResource.getDateFormatted(), getLocationUpdateText(locationResource));
					itemizedoverlay.addOverlay(overlayitem);
					mapView.invalidate();
					// Runs the address lookup for the tapped point, which also refreshes the
					// notification and the status text.
					setGeoAddressSatus();
					
					//Build a new intent 
					Intent widgetIntent=new Intent("com.torletec.latify.intent.send.location.to.widget");
					// No address text: the lookup above still runs, and the 2x2 widget looks the
					// new place up itself.
					widgetIntent.putExtra("com.torletec.latify.intent.extra.location", locationResource);					
					// Sends the tapped location to the widget; the broadcast goes out through the
					// context given at construction.
					mContext.sendBroadcast(widgetIntent);
				}
				// Consumes the tap while placement is on, so the default handling, which would
				// call onTap(int) for a hit marker, does not also run; otherwise the default
				// decides.
				return isTapOnMapAllowed || super.onTap(p, mapView);
			}
		}
		
	}

	/**
	 * Receives the locations broadcast to the UI and shows them on the map */
	private class MyLocationBroadcastReceiver extends BroadcastReceiver{

		/**
		 * Runs on the UI thread, so it moves the map directly and keeps the zoom level. A
		 * broadcast without the location extra sets locationResource to null, clearing the current
		 * location until the next one arrives.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//Take the latitude and longitude data and update the map
			locationResource = (LocationResource) intent.getSerializableExtra("com.torletec.latify.intent.extra.location");
			Utils.logDebugMsg(this,"UI Broadcasting message Received" + String.valueOf(locationResource));
			if(locationResource != null){
				GeoPoint p = new GeoPoint((int)(locationResource.getLatitude() * 1E6),
						(int)(locationResource.getLongitude() * 1E6));
				navigateToPoint(p, false, "Location at " + locationResource.getDateFormatted(), getLocationUpdateText(locationResource));
				setGeoAddressSatus();
			}else{
				Utils.logDebugMsg(this,"Unable to navigate to point and set the geo address status because locationResource was null");
			}			
		}
	}
	


	/**
	 * Resolves the geo address of the current location in a background thread
	 * and updates the address status text
	 */
	private void setGeoAddressSatus(){
		// Update the address.
		Thread t = new Thread() {
			public void run() {			
				// Geocoder.getFromLocation can block on network I/O, hence the thread; up to two
				// addresses are asked for and Utils.getGeoAddressFromLocation turns them into one
				// GeoAddress.
				if(locationResource != null){
					try {
						Utils.logDebugMsg(GpsView.this, "setGeoAddressSatus locally " + String.valueOf(locationResource));
						Utils.logDebugMsg(GpsView.this, "setGeoAddressSatus from prefs " + latifyPreferences.retrieveLastKnownLocation());
						double latitude = locationResource.getLatitude();
						double longitude = locationResource.getLongitude();
						List<Address> toAddresses = gc.getFromLocation(latitude, longitude, 2);
						Utils.logDebugMsg(this, "setGeoAddressSatus - converting locationResource");
						geoAddressFromLocation = Utils.getGeoAddressFromLocation(toAddresses);
						
						//if gps tracking is enabled, and the polling notification is enabled update the notification content
						if(latifyPreferences.isGpsTrackingEnabled() && latifyPreferences.isShowPollingNotificationEnabled()){						
							Utils.initializeNotification(GpsView.this, minTime, locationResource.getTimestamp(), latifyPreferences.getPreferredLocationProvider(locationManager), geoAddressFromLocation.toString());
						}			
					} catch (Exception ex) {
						// Any failure in the lookup or the notification update leaves
						// ERROR_LOCATION in place; the status text is still posted below.
						geoAddressFromLocation = GeoAddress.ERROR_LOCATION;
						Utils.addErrorMsg(this, "Error geocoding address", ex);
					}
					try{
						mGeoAddressStatusHandler.post(mUpdateLocationGeoStatusText);						
					}catch(Exception ex){
						Utils.addErrorMsg(this, "Error setting geo address status", ex);
					}
				}else{
					// With no location the address is reset, so the share buttons see
					// UNKNOWN_LOCATION again.
					geoAddressFromLocation = GeoAddress.UNKNOWN_LOCATION;
					mGeoAddressStatusHandler.post(mUpdateNoLocationGeoStatusText);
				}
			}
		};
		t.start();
	}

	/**
	 * Creates a string of the form "prefix  address on date"
	 * 
	 * @return A String representation of the provided address enriched with the
	 *         current date.
	 */
	private String getLocalityStringFromAddress(final String prefix) {
		// Same message without a link, as used for SMS.
		return getLocalityStringFromAddress(prefix, null);
	}
	/**
	 * Creates a string of the form "prefix  address on date - url"
	 * 
	 * @return A String representation of the provided address enriched with the
	 *         current date.
	 */
	private String getLocalityStringFromAddress(final String prefix, final String url) {
		
		//Set the prefix
		String msg = "";
		// A null or empty prefix adds nothing, so the message then starts with the single space
		// added before the address.
		if(prefix !=  null && !"".equals(prefix)){
			msg = prefix + " ";
		}
		
		//Add the address
		if (latifyPreferences.isStreetLevelSharingEnabled()) {
			// Street-level sharing uses the full address, otherwise only the city-level form; a
			// non-null url is appended after " - ". Example: prefix "At" and no url gives "At
			// address on date", with two spaces because the prefix and the address each add one.
			// locationResource must not be null here.
			if(url == null){
				msg += " " + geoAddressFromLocation.toString() + " on "
				+ Utils.getDateFormatted(locationResource.getTimestamp());			
			}else{
				msg += " " + geoAddressFromLocation.toString() + " on "
				+ Utils.getDateFormatted(locationResource.getTimestamp())+ " - "+ url;
			}
		} else {
			if(url == null){
				msg += " " + geoAddressFromLocation.toCityLevelString() + " on "
				+ Utils.getDateFormatted(locationResource.getTimestamp());
			}else{
				msg += " " + geoAddressFromLocation.toCityLevelString() + " on "
				+ Utils.getDateFormatted(locationResource.getTimestamp()) + " - "+ url;
			}
		}
		return msg;
	}

	/**
	 * Retrieve the facebook location prefix
	 * @return facebook location prefix
	 */
	private String getFacebookPrefix(){
		return getApplicationContext().getString(R.string.location_share_facebook_prefix);
	}
	/**
	 * Retrieve the twitter location prefix
	 * @return twitter location prefix
	 */
	private String getTwitterPrefix(){
		return getApplicationContext().getString(R.string.location_share_twitter_prefix);
	}
	/**
	 * Retrieve the email location prefix
	 * @return email location prefix
	 */
	private String getEmailPrefix(){
		return getApplicationContext().getString(R.string.location_share_email_prefix);
	}
	/**
	 * Retrieve the sms location prefix
	 * @return location sms prefix
	 */
	private String getSmsPrefix(){
		return getApplicationContext().getString(R.string.location_share_sms_prefix);
	}
	/**
	 * Switch between the map and the satellite view.
	 */
	protected void toggleSatellite() {
		// onPrepareOptionsMenu reads isSatellite to label the toggle item, so the label always
		// offers the other mode.
		mapView.setSatellite(!mapView.isSatellite());
	}
	/**
	 * Log out the user from the applications he previously granted permissions
	 */
	protected void clearCredentialsAndLogout() {
		// The clearing runs on a worker thread while finish() is called at once, so the activity
		// closes without waiting. The steps run in order, and the first exception skips the rest,
		// including stopping the timer and the GPS alarm.
		Thread t = new Thread() {
			public void run() {
				try {
					twitterConnector.logout();
					facebookConnector.logout();
					latifyPreferences.clearOauth2Token();
					latifyPreferences.removeLastKnownLocation();
					latifyPreferences.clearFusionTableId();
					latifyPreferences.clearDashboardSettings();
					db.deleteAllHistoryRecords();
					stopTimer();		
					disableGpsListener2();
				} catch (Exception ex) {
					Utils.addErrorMsg(GpsView.this, "Error during logout...", ex);
				}
			}
		};
		t.start();
		finish();
	}

	/**
	 * Menu related methods.
	 * The options menu offers logout, the satellite toggle, the history map,
	 * the preferences, the polling profiles, the fusion table setup and the dashboard
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on the seventh item of main_menu (index 6) being the map/satellite toggle;
		// reordering the menu would relabel another item.
		MenuItem item = menu.getItem(6);

		if (mapView.isSatellite()) {
			item.setTitle(R.string.menu_main_toggle_map);
		} else {
			item.setTitle(R.string.menu_main_toggle_satellite);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		// Ids not handled here go to the superclass, whose result is returned.
		if (item.getItemId() == R.id.logout) {
			clearCredentialsAndLogout();
		// Toggle via the menu
		} else if (item.getItemId() == R.id.toggle_satellite) {
			toggleSatellite();
		//show history overview
		} else if(item.getItemId()==R.id.show_historymap) {
			startActivity(new Intent(getApplicationContext(), HistoryRangeWidgets.class));
		//show preferences
		} else if(item.getItemId()==R.id.show_preferences) {
			startActivity(new Intent(getApplicationContext(), Preferences.class));
		// Polling profiles option menu
		}else if(item.getItemId()==R.id.show_profiles){
			startActivity(new Intent(getApplicationContext(), PollingProfiles.class));
		// Fusion Table option menu
		}else if(item.getItemId()==R.id.fusion_table_setup){
			ActivityUtils.showFusionTableOverview(this);
		// show location dashboard
		}else if(item.getItemId()==R.id.show_dashboard){
			startActivity(new Intent(getApplicationContext(), DashboardRangeActivity.class));
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	/**
	 * Post the location from {@link GpsView#locationResource} on the Facebook wall.
	 * If the current session is not valid, a listener is added that posts
	 * the location once the login succeeded, and is removed when the login ends
	 */
	private void syncLocationToFacebook() {
		// With a valid session the post happens at once on a worker thread; otherwise a listener
		// is registered first and the post waits for the login result.
		if (facebookConnector.getFacebook().isSessionValid()) {

			Thread t = new Thread() {
				public void run() {
					try {
						facebookConnector.postMessageOnWall(getFacebookPrefix(),
								getLocalityStringFromAddress(null, null),
								getDynamicGoogleMapUrl(),
								"http://static.example/map-icon.png",
								locationResource.getLatitude(),
								locationResource.getLongitude());
						mFacebookHandler.post(mUpdateFacebookNotification);
					} catch (Exception ex) {
						Utils.addErrorMsg(this, "Error posting location on Facebook wall", ex);
						mFacebookHandler.post(mErrorUpdateFacebookNotification);
					}
				}
			};
			t.start();

		} else {
			SessionEvents.AuthListener mSessionListener = new SessionEvents.AuthListener() {
				public void onAuthSucceed() {
					// Removed before posting so the listener reacts to this login only; onAuthFail
					// removes it too.
					SessionEvents.removeAuthListener(this);
					Thread t = new Thread() {
						public void run() {
							try {
								facebookConnector.postMessageOnWall(getFacebookPrefix(),
										getLocalityStringFromAddress(null, null),
										getDynamicGoogleMapUrl(),
										"http://static.example/map-icon.png",
										locationResource.getLatitude(),
										locationResource.getLongitude());
								mFacebookHandler
								.post(mUpdateFacebookNotification);
							} catch (Exception ex) {
								Utils.addErrorMsg(this, "Error posting location on Facebook wall", ex);
								mFacebookHandler.post(mErrorUpdateFacebookNotification);
							}
						}
					};
					t.start();
				}

				public void onAuthFail(String error) {
					SessionEvents.removeAuthListener(this);
					mFacebookHandler.post(mErrorUpdateFacebookNotification);
				}
			};
			SessionEvents.addAuthListener(mSessionListener);
			facebookConnector.login();
		}
	}
	/**
	 * Pass the result of the Facebook authorization on to the Facebook connector
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result with data is forwarded to the Facebook callback, whatever its request code.
		if (data != null) {
			facebookConnector.getFacebook().authorizeCallback(requestCode,
					resultCode, data);
		}
	}
	/**
	 * Post the location on Twitter if authenticated, otherwise start the
	 * OAuth activity with the tweet to send
	 */
	private void syncLocationToTwitter() {
		// All of the work, including URL shortening and the tweet itself, runs on this worker
		// thread; results reach the UI through mTwitterHandler.
		Thread t = new Thread() {
			public void run() {
				try {
					if (twitterConnector.isAuthenticated()) {
						String msg = getLocalityStringFromAddress(getTwitterPrefix(), getShortUrl());
						Utils.logDebugMsg(this,"msg sent to twitter = "+ msg);
						twitterConnector.sendTweet(msg,
								locationResource.getLatitude(),
								locationResource.getLongitude());
						mTwitterHandler.post(mUpdateTwitterNotification);
					} else {// We were not authenticated, start the OAuth activity
						// When not authenticated, the prepared message and coordinates go to the
						// OAuth activity as extras, so it has everything needed for the tweet once
						// access is granted.
						Intent i = new Intent(getApplicationContext(),
								OAuthAccessTokenActivity.class);
						i.putExtra(
								"tweet_msg",
								getLocalityStringFromAddress(getTwitterPrefix(), getShortUrl()));
						i.putExtra("tweet_latitude",
								locationResource.getLatitude());
						i.putExtra("tweet_longitude",
								locationResource.getLongitude());
						startActivity(i);
					}
				} catch (Exception ex) {
					Utils.addErrorMsg(this, "Error posting location on Twitter", ex);
					mTwitterHandler.post(mErrorUpdateTwitterNotification);
				}
			}
		};
		t.start();
	}
	
	/**
	 * Sends a static map picture via mail
	 */
	private void syncLocationToEmail() {
		// The map image is downloaded off the UI thread by the task; the mail is composed when it
		// finishes.
		new SyncLocationToEmailTask().execute();
	}

	/**
	 * Prepare a sms and sends it via the sms application
	 */
	private void syncLocationToSms() {
		try{
			// The body is the prefixed address and date, without a link; the mms-sms type opens
			// the messaging app, and any exception, such as no activity matching, is only logged.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", getLocalityStringFromAddress(getSmsPrefix()));
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		}catch (Exception ex) {
			Utils.addErrorMsg(this, "Error sending location via sms", ex);
		}
	}
	
	/**
	 * Start the service that syncs all records
	 */
	private void syncRecords(){
		// Syncing runs in LocationRecordSyncService, so it goes on after this dialog and activity
		// close.
		Utils.logDebugMsg(this, "About to start the syncService");
		Intent locationRecordSyncServiceIntent = new Intent(getApplicationContext(),LocationRecordSyncService.class);
		startService(locationRecordSyncServiceIntent);
		Utils.logDebugMsg(this, "syncService started");
	}
	
	/**
	 * Shows a dialog whereby the user can delete or sync records depending on his choice
	 */
	private void showSyncDialog(Context ctx, String title, String msg){
		// Sync starts the sync service, while Delete dismisses all pending records; a
		// GoogleLatitudeLocationServiceException from the database is swallowed and the dialog
		// closes either way.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg)
		.setCancelable(true)
		.setPositiveButton(R.string.sync_history_button_sync, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				syncRecords();
			    dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.sync_history_button_delete,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int id) {
				try {
					db.dismissLocationsToBeSynced();
				} catch (GoogleLatitudeLocationServiceException e) {
					// Ignored
				}
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns null when building or shortening fails, and getLocalityStringFromAddress then leaves
	 * the link out of the message.
	 */
	private String getShortUrl(){
		String url = null;
		String shortenUrl = null;
		try{
			url = getDynamicGoogleMapUrl();
			shortenUrl = Utils.shortenUrl(getApplicationContext(), url);
		} catch (Exception ex) {
			Utils.addErrorMsg(this, "Error creating short Url for "+url+ " - " + ex.getMessage(), ex);
		}
		return shortenUrl;
		
	}

	/**
	 * Creates a URL with a dynamic google map for the
	 * current location
	 * 
	 * @return A URL which shows the current location on a dynamic google map
	 */
	private String getDynamicGoogleMapUrl() {
		// Street-level sharing links to the exact coordinates; otherwise only the URL-encoded
		// city-level address is shared, so the link reveals no more than the message text.
		String dynamicGoogleMap = null;
		if (latifyPreferences.isStreetLevelSharingEnabled()) {
			dynamicGoogleMap = "http://maps.google.com/?ll="
					+ locationResource.getLatitude() + ","
					+ locationResource.getLongitude() + "&q="
					+ locationResource.getLatitude() + ","
					+ locationResource.getLongitude();
		} else {
			dynamicGoogleMap = "http://maps.google.com/maps?f=q&source=s_q&hl=en&"
					+ "geocode=&q=" + URLEncoder.encode(geoAddressFromLocation.toCityLevelString());
		}
		Utils.logDebugMsg(this, "dynamicGoogleMap = " + dynamicGoogleMap);
		return dynamicGoogleMap;
	}
	/**
	 * Creates a URL with a static google map with a width and height of 400
	 * @return
	 */
	private String getStaticGoogleMap (){
		// Default 400 by 400 image, as used by the email share.
		return getStaticGoogleMap(400, 400);
	}
	/**
	 * Creates a URL with a static google map for a current location
	 * 
	 * @param width The width of the image
	 * @param height The height of the image 
	 * @return A URL which shows the current location on a static google map
	 */
	private String getStaticGoogleMap (int width , int height) {
		// Follows the same privacy split as the dynamic URL: coordinates for street level,
		// otherwise city and country code, both used as centre and marker at zoom 13.
		String staticGoogleMap = null;
		if (latifyPreferences.isStreetLevelSharingEnabled()) {
			staticGoogleMap = "http://maps.google.com/maps/api/staticmap?center="
					+ locationResource.getLatitude()
					+ ","
					+ locationResource.getLongitude()
					+ "&markers="
					+ locationResource.getLatitude()
					+ ","
					+ locationResource.getLongitude()
					+ "&zoom=13&size="
					+ width+"x"+height+"&sensor=false";
		} else {					
			staticGoogleMap = "http://maps.google.com/maps/api/staticmap?center="
					+ URLEncoder.encode(geoAddressFromLocation.getCity()+","
					+ geoAddressFromLocation.getCountryCode())
					+ "&zoom=13&size="
					+ width+"x"+height
					+ "&markers="
					+ URLEncoder.encode(geoAddressFromLocation.getCity()+","
					+ geoAddressFromLocation.getCountryCode())
					+ "&sensor=false";
		}
		Utils.logDebugMsg(this, "staticGoogleMap = " + staticGoogleMap);
		return staticGoogleMap;
	}
	
	/**
	 * Downloads the static map picture and offers it to an email application
	 */
	private class SyncLocationToEmailTask extends AsyncTask<Uri, Void, Void>{
		private File file;
		private boolean success;

		/**
		 * Always writes to map.png in the external storage root, so each email share overwrites
		 * the previous image.
		 */
		public SyncLocationToEmailTask() {
			super();
			success = false;
			file = new File(Environment.getExternalStorageDirectory(), "map.png");
		}

		@Override
		protected Void doInBackground(Uri... params) {		
			try{				
				// Utils.toServiceUrl rewrites the static map URL before it is fetched, and the
				// response body is copied to the file.
				URL url = new URL(Utils.toServiceUrl(getStaticGoogleMap()));
			    InputStream is = (InputStream) url.getContent();
			    OutputStream out = new FileOutputStream(file);
			    int len;
			    byte[] buf = new byte[1024];
			    // Copies in 1024-byte chunks until read returns -1 at end of stream; success is
			    // set only after both streams are closed.
			    while((len = is.read(buf)) > 0){
			        out.write(buf, 0, len);
			    }
			    out.close();
			    is.close();
			    success = true;
			}catch(Exception ex){
				success = false;
				Utils.addErrorMsg(GpsView.this, "Error sending location via email", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the download; on failure only a toast is shown and no
			// mail is composed.
			if(success){
				String emailTitle = getApplicationContext().getString(R.string.location_share_email_title);
				String html = getLocalityStringFromAddress(getEmailPrefix(), getShortUrl());
				Uri fileUri = Uri.fromFile(file);				
				//Setup mail intent
				Intent i = new Intent(android.content.Intent.ACTION_SEND);							
				i.setType("image/png");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
				i.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
				// The text goes in as Spanned, so any HTML in the message is turned into styled
				// text for the mail app.
				i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html) );										
				startActivity(Intent.createChooser(i, "Select email application."));
			}else{
				Toast.makeText(getApplicationContext(), "Error sending mail", Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Set the status circle color according to the polling settings
	 */
	private void initializeStatusCircleColor(){
		// Called on resume and whenever the polling preferences change, so the colour always
		// follows the current settings.
		statusCircle.setImageResource(LocationPollingUtils.getCircleColor(this, latifyPreferences));
	}
	
}
