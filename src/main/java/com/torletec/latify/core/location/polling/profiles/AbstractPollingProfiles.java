/*
 * Base activity that shows one polling profile's settings as buttons, checkboxes and a radio
 * group, lets the user change them through list dialogs, and keeps each change in the in-memory
 * pollingProfileData until saveSettings hands it to LatifyPreferences. onCreate sets the subclass
 * layout, opens preferences, calls the subclass initialize hook, loads the current profile, wires
 * every view and listener, then calls updateUIElements to copy the profile's values into the
 * controls. Each list dialog pairs a display array with a key array of the same order, so the
 * chosen row index picks the integer key to store; getValueByKey does the reverse lookup when
 * filling the controls. Subclasses can replace the profile through setPollingProfileData, redraw
 * with updateUIElements, and react to profile picture taps in setupProfilePictureOnClickListener.
 */
package com.torletec.latify.core.location.polling.profiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a base activity for choosing and editing the polling profile
 * to be applied on the location polling.
 */

public abstract class AbstractPollingProfiles extends FragmentActivity {
	/**
	 * Pictures for the three stored profiles (driving, home, travel); setupProfilePicture attaches
	 * the subclass click hook to each.
	 */
	private ImageView profileCar;
	private ImageView profileHome;
	private ImageView profileTravel;
	
	/**
	 * Help icons next to each setting; setupQuestionMarks makes each one open a dialog with that
	 * setting's name and help text.
	 */
	private ImageView pollingIntervalHelp;
	private ImageView wifiFallBackHelp;
	private ImageView wifiPreferHelp;
	private ImageView wifiFallBackOnGpsFailureHelp;	
	private ImageView profileSyncStrategyHelp;
	private ImageView refreshIntervalHelp;
	private ImageView minimumDistanceHelp;
	private ImageView preferredAccuracyHelp;
	private ImageView gpsTimeoutValueHelp;
	
	private CheckBox wifiFallBack=null;
	private CheckBox preferWifi=null;

	private Button wifiFallBackOnGpsFailure=null;
	private Button pollingInterval=null;
	private Button refreshInterval=null;
	private Button minimumDistance=null;
	private Button preferredAccuracy=null;
	private Button gpsTimeoutValue=null;
	private RadioGroup profileSyncStrategyRadioGroup;

	/**
	 * Labels under the profile pictures; the one whose profile matches the current identifier is
	 * drawn red, the others black.
	 */
	protected TextView profileCarTxt;
	protected TextView profileHomeTxt;
	protected TextView profileTravelTxt;

	protected LatifyPreferences latifyPreferences;
	protected SharedPreferences prefs;
	
	/**
	 * Working copy of the profile being edited. Every listener below writes into it directly, and
	 * updateUIElements reads from it, so it must be non-null before any control is shown or
	 * clicked.
	 */
	protected PollingProfileData pollingProfileData=null;
	
	/**
	 * Maps each sync strategy key from latitude_sync_type_values to the radio button built for it;
	 * updateUIElements uses it to check the matching button and lite mode uses it to disable all
	 * of them.
	 */
	private Map<String, RadioButton> profileSyncStrategiesRadioButtons = new HashMap<String, RadioButton>();
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, otherwise the lookups return
		// null.
		setContentView(getLayout());		

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		latifyPreferences = new LatifyPreferences(prefs);
		
		// Runs after the layout and preferences exist but before the profile is loaded, so
		// anything this hook puts into pollingProfileData is replaced on the next line.
		initialize(savedInstanceState);

		pollingProfileData = latifyPreferences.getPollingProfileData(getApplicationContext());
		
		profileCar = (ImageView) findViewById(R.id.polling_profile_image_car);
		profileHome = (ImageView) findViewById(R.id.polling_profile_image_home);
		profileTravel = (ImageView) findViewById(R.id.polling_profile_image_travel);
		
		profileCarTxt = (TextView) findViewById(R.id.polling_profile_txt_car);
		profileHomeTxt = (TextView) findViewById(R.id.polling_profile_txt_home);
		profileTravelTxt = (TextView) findViewById(R.id.polling_profile_txt_travel);
		
		pollingInterval = (Button) findViewById(R.id.profiles_polling_interval);
		wifiFallBack = (CheckBox) findViewById(R.id.profiles_wifi_fallback);
		preferWifi = (CheckBox) findViewById(R.id.profiles_wifi_prefer);
		wifiFallBackOnGpsFailure = (Button) findViewById(R.id.profiles_wifi_fallback_on_gps_failure);		
		minimumDistance = (Button) findViewById(R.id.profiles_minimum_distance);
		preferredAccuracy = (Button) findViewById(R.id.profiles_preferred_accuracy);
		gpsTimeoutValue = (Button) findViewById(R.id.profiles_gps_timeout_value);
		profileSyncStrategyRadioGroup = (RadioGroup) findViewById(R.id.profiles_sync_strategy);
		
		refreshInterval = (Button) findViewById(R.id.profiles_refresh_interval);
		
		pollingIntervalHelp = (ImageView) findViewById(R.id.profiles_polling_interval_question);
		wifiFallBackHelp = (ImageView) findViewById(R.id.profiles_wifi_fallback_question);
		wifiPreferHelp = (ImageView) findViewById(R.id.profiles_wifi_prefer_question);
		wifiFallBackOnGpsFailureHelp = (ImageView) findViewById(R.id.profiles_wifi_fallback_on_gps_failure_question);	
		profileSyncStrategyHelp = (ImageView) findViewById(R.id.profiles_sync_strategy_question);
		refreshIntervalHelp = (ImageView) findViewById(R.id.profiles_refresh_interval_question);
		minimumDistanceHelp = (ImageView) findViewById(R.id.profiles_minimum_distance_question);
		preferredAccuracyHelp = (ImageView) findViewById(R.id.profiles_preferred_accuracy_question);
		gpsTimeoutValueHelp = (ImageView) findViewById(R.id.profiles_gps_timeout_value_question);

		// Each help icon gets its own title and body string resources; the ids are passed through
		// unchanged to the dialog builder.
		setupQuestionMarks(pollingIntervalHelp, R.string.profiles_polling_interval_fieldname, R.string.profiles_polling_interval_help);
		setupQuestionMarks(wifiFallBackHelp, R.string.profiles_wifi_fallback_fieldname, R.string.profiles_wifi_fallback_help);
		setupQuestionMarks(wifiPreferHelp, R.string.profiles_wifi_prefer_fieldname, R.string.profiles_wifi_prefer_help);
		setupQuestionMarks(wifiFallBackOnGpsFailureHelp, R.string.profiles_wifi_fallback_on_gps_failure_fieldname, R.string.profiles_wifi_fallback_on_gps_failure_help);
		setupQuestionMarks(profileSyncStrategyHelp, R.string.profiles_sync_strategy_fieldname, R.string.profiles_sync_strategy_help);
		setupQuestionMarks(refreshIntervalHelp, R.string.profiles_refresh_interval_fieldname, R.string.profiles_refresh_interval_help);
		setupQuestionMarks(minimumDistanceHelp, R.string.profiles_minimum_distance_fieldname, R.string.profiles_minimum_distance_help);
		setupQuestionMarks(preferredAccuracyHelp, R.string.profiles_preferred_accuracy_fieldname, R.string.profiles_preferred_accuracy_help);
		setupQuestionMarks(gpsTimeoutValueHelp, R.string.profiles_gps_timeout_value_fieldname, R.string.profiles_gps_timeout_value_help);
		
		// Polling interval picker: shows the gps_interval labels and stores the matching entry
		// from gps_interval_values.
		pollingInterval.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				String[] gpsIntervalValues = getResources().getStringArray(R.array.gps_interval);
				
				// The key array is indexed with the same row number as the label array, so both
				// resource arrays must have the same length and order.
				final String[] gpsIntervalKeys = getResources().getStringArray(R.array.gps_interval_values);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbstractPollingProfiles.this, R.layout.single_item, gpsIntervalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
				builder.setTitle(R.string.profiles_polling_builder_location_update_title);
			 	
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
								String pollingIntervalValue = adapter.getItem(item);
								String pollingIntervalKey = gpsIntervalKeys[item];
								int iPollingInterval = Integer.valueOf(pollingIntervalKey);
								int iGpsTimeoutValue = pollingProfileData.getGpsTimeoutValue();

								// Keeps the rule that the GPS timeout is never larger than the
								// polling interval. For example, with a timeout of 60 and a newly
								// chosen interval of 30, 60 > 30, so the timeout is reset to 0 and
								// its button shows "Automatic".
								if(iGpsTimeoutValue>iPollingInterval){
									//GPS timeout need to be set to automatic
									Toast.makeText(getApplicationContext(), "At the moment, you can only set GPS timeout values that are smaller or equal to your update interval. Setting GPS timeout to automatic.", Toast.LENGTH_LONG).show();
									
									pollingProfileData.setGpsTimeoutValue(0);
									gpsTimeoutValue.setText("Automatic");
								}
								
								// The interval itself is always stored, whether or not the timeout
								// had to be reset.
								pollingProfileData.setPollingInterval(iPollingInterval);
								pollingInterval.setText(pollingIntervalValue);
						}
				});
				
				builder.show();
				
			}
			
		});

		
		// Refresh interval picker; same label and key pairing as the polling interval, with no
		// cross-check against other settings.
		refreshInterval.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				String[] historyIntervalValues = getResources().getStringArray(R.array.location_history_interval);

				final String[] historyIntervalKeys = getResources().getStringArray(R.array.location_history_interval_values);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbstractPollingProfiles.this, R.layout.single_item, historyIntervalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
				builder.setTitle(R.string.profiles_polling_builder_location_refresh_title);
			 	
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
								String refreshIntervalValue = adapter.getItem(item);
								String refreshIntervalKey = historyIntervalKeys[item];
								
								pollingProfileData.setRefreshInterval(Integer.valueOf(refreshIntervalKey));
								refreshInterval.setText(refreshIntervalValue);
						}
				});
				
				builder.show();
				
			}
			
		});
		
		// Minimum distance picker; the chosen key is parsed as an integer and stored as is.
		minimumDistance.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				String[] minimumDistanceIntervalValues = getResources().getStringArray(R.array.minimum_distance);

				final String[] minimumDistanceIntervalKeys = getResources().getStringArray(R.array.minimum_distance_values);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbstractPollingProfiles.this, R.layout.single_item, minimumDistanceIntervalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
				builder.setTitle(R.string.profiles_polling_builder_minimum_distance_title);
			 	
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
								String minimumDistanceValue = adapter.getItem(item);
								String minimumDistanceKey = minimumDistanceIntervalKeys[item];
								
								pollingProfileData.setMinimumDistance(Integer.valueOf(minimumDistanceKey));
								minimumDistance.setText(minimumDistanceValue);
						}
				});
				
				builder.show();
				
			}
			
		});
		
		// Preferred accuracy picker; same pattern, the row index selects the key from
		// preferred_accuracy_values.
		preferredAccuracy.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				String[] preferredAccuracyValues = getResources().getStringArray(R.array.preferred_accuracy);

				final String[] preferredAccuracyKeys = getResources().getStringArray(R.array.preferred_accuracy_values);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbstractPollingProfiles.this, R.layout.single_item, preferredAccuracyValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
				builder.setTitle(R.string.profiles_polling_builder_preferred_accuracy_title);
			 	
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
								String preferredAccuracyValue = adapter.getItem(item);
								String preferredAccuracyKey = preferredAccuracyKeys[item];
								
								pollingProfileData.setPreferredAccuracy(Integer.valueOf(preferredAccuracyKey));
								preferredAccuracy.setText(preferredAccuracyValue);
						}
				});
				
				builder.show();
				
			}
			
		});
		
		// GPS timeout picker, the other half of the timeout versus interval rule.
		gpsTimeoutValue.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				String[] gpsTimeoutValues = getResources().getStringArray(R.array.gps_timeout_value);

				final String[] gpsTimeoutKeys = getResources().getStringArray(R.array.gps_timeout_value_values);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbstractPollingProfiles.this, R.layout.single_item, gpsTimeoutValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
				builder.setTitle(R.string.profiles_polling_builder_gps_timeout_value_title);
			 	
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
								String gpsTimeoutValueValue = adapter.getItem(item);
								String gpsTimeoutKey = gpsTimeoutKeys[item];

								int iGpsTimeoutKey = Integer.valueOf(gpsTimeoutKey);
								int iPollingInterval = pollingProfileData.getPollingInterval();								
								
								// The check is strict, so a timeout equal to the interval is
								// accepted. With an interval of 30, choosing 60 shows the popup
								// and leaves both the profile and the button text unchanged, while
								// choosing 30 is stored.
								if(iGpsTimeoutKey>iPollingInterval)
									Utils.showPopup(AbstractPollingProfiles.this, "GPS Timeout", "At the moment, you can only set GPS timeout values that are smaller or equal to your update interval");
								else {									
									pollingProfileData.setGpsTimeoutValue(iGpsTimeoutKey);
									gpsTimeoutValue.setText(gpsTimeoutValueValue);
								}
						}
				});
				
				builder.show();
				
			}
			
		});
		
		// The radio buttons must exist before updateUIElements runs, because that method checks
		// them through profileSyncStrategiesRadioButtons.
		setRadioGroup(profileSyncStrategyRadioGroup);

		// Both checkboxes write their new checked state straight into the profile on each click.
		wifiFallBack.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				pollingProfileData.setWifiFallBack(((CheckBox)v).isChecked());
			}
			
		});
		
		preferWifi.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				pollingProfileData.setPreferWifi(((CheckBox)v).isChecked());
			}
			
		});

		// Wi-Fi fallback on GPS failure picker; stores the integer key of the chosen row.
		wifiFallBackOnGpsFailure.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				String[] wifiFallBackOnGpsFailureValues = getResources().getStringArray(R.array.wifi_fallback_on_gps_failure);

				final String[] wifiFallBackOnGpsFailureKeys = getResources().getStringArray(R.array.wifi_fallback_on_gps_failure_values);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbstractPollingProfiles.this, R.layout.single_item, wifiFallBackOnGpsFailureValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
				builder.setTitle(R.string.profiles_polling_builder_wifi_fallback_on_gps_failure);
				
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
								String wifiFallBackOnGpsFailureValue = adapter.getItem(item);
								String wifiFallBackOnGpsFailureKey = wifiFallBackOnGpsFailureKeys[item];
								
								pollingProfileData.setWifiFallBackOnGpsFailure(Integer.valueOf(wifiFallBackOnGpsFailureKey));
								wifiFallBackOnGpsFailure.setText(wifiFallBackOnGpsFailureValue);
						}
				});
				
				builder.show();
				
			}
			
		});
		
		// Passes the loaded profile through setPollingProfileData, so a subclass override of that
		// method sees it before the UI is filled.
		setPollingProfileData(pollingProfileData);
		
		// Each stored profile is read from preferences by its identifier and compared with the
		// current one to colour its label.
		setupProfilePicture(
				profileCar, 
				profileCarTxt, 
				latifyPreferences.retrievePollingProfilingData(getApplicationContext(), PollingProfileData.PROFILING_DATA_DRIVING),
				this);
						
		setupProfilePicture(
				profileHome,
				profileHomeTxt,
				latifyPreferences.retrievePollingProfilingData(getApplicationContext(), PollingProfileData.PROFILING_DATA_HOME),
				this);
		
		setupProfilePicture(
				profileTravel,
				profileTravelTxt,
				latifyPreferences.retrievePollingProfilingData(getApplicationContext(), PollingProfileData.PROFILING_DATA_TRAVEL),
				this);
		
		// Fills every control from the current profile and recomputes the label colours set just
		// above.
		updateUIElements();
		
		
		// In the lite version only the polling and refresh interval pickers stay usable. Each
		// radio button is disabled one by one, because disabling a RadioGroup does not disable its
		// children.
		if(Utils.isLiteVersion(getApplicationContext())){
			profileSyncStrategyRadioGroup.setEnabled(false);
			for (RadioButton radioButton : profileSyncStrategiesRadioButtons.values())
				radioButton.setEnabled(false);
			wifiFallBack.setEnabled(false);
			preferWifi.setEnabled(false);
			wifiFallBackOnGpsFailure.setEnabled(false);
			minimumDistance.setEnabled(false);
			preferredAccuracy.setEnabled(false);
			gpsTimeoutValue.setEnabled(false);
			Utils.showAdd(this);
		}
		
	}
	
	/**
	 * title and body are string resource ids. The dialog can be dismissed with back, and its
	 * single button just cancels it.
	 */
	private void setupQuestionMarks(ImageView questionMark, final int title, final int body){
		questionMark.setOnClickListener(new View.OnClickListener(){
	
			public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AbstractPollingProfiles.this);
					builder
						.setTitle(title)
						.setMessage(body)
						.setCancelable(true)
						.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});
					
					AlertDialog alert = builder.create();			
					alert.show();
			}
			
		});
	}
	
	/**
	 * Layout resource for setContentView; it must contain every view id looked up in onCreate.
	 */
	public abstract int getLayout();
	
	/**
	 * Subclass setup hook, called from onCreate before the profile is loaded and the views are
	 * looked up.
	 */
	public abstract void initialize(Bundle savedInstanceState);

 	/**
 	 * Builds one radio button per sync strategy key, labelled with the display string at the same
 	 * index.
 	 */
 	private void setRadioGroup(RadioGroup group) {
 		String[] syncTypeValues = this.getResources().getStringArray(R.array.latitude_sync_type);
		String[] syncTypeKeys = this.getResources().getStringArray(R.array.latitude_sync_type_values);
				
		int i=0;
 		for (String key : syncTypeKeys) {
            RadioButton r = new RadioButton(this);
            r.setText(syncTypeValues[i++]);
            r.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Inserting at position 0 puts each new button at the top, so buttons appear in
            // reverse array order: keys k0, k1, k2 are shown as k2, k1, k0.
            group.addView(r, 0, layoutParams);
            r.setOnClickListener(radio_listener_sync_strategy);
            profileSyncStrategiesRadioButtons.put(key, r);
        }
 	}
 	
 	/**
 	 * Stores the sync strategy as the position of the clicked button's label in the display array,
 	 * written as a string. For example, a label at position 2 stores "2". A label that is not
 	 * found stores "0" through getIndexByValue's fallback.
 	 */
 	private View.OnClickListener radio_listener_sync_strategy = new View.OnClickListener() {
        public void onClick(View v) {
        	RadioButton rb = (RadioButton) v;
        	
        	String[] syncTypeValues = AbstractPollingProfiles.this.getResources().getStringArray(R.array.latitude_sync_type);
        	
        	pollingProfileData.setSyncStrategy(String.valueOf(getIndexByValue(syncTypeValues, rb.getText().toString())));
        }
    };

   	/**
   	 * The parameter pollingProfileData is the stored profile for this picture, while
   	 * this.pollingProfileData is the one being edited. The label turns red only when both
   	 * identifiers are non-null and equal.
   	 */
   	private void setupProfilePicture(ImageView profileImageView, TextView profileTextView, PollingProfileData pollingProfileData, Context context){
		if(pollingProfileData.getIdentifier()!=null && this.pollingProfileData.getIdentifier()!=null && this.pollingProfileData.getIdentifier().equals(pollingProfileData.getIdentifier())){
			profileTextView.setTextColor(Color.RED);
		}
		else 
			profileTextView.setTextColor(Color.BLACK);
		
		setupProfilePictureOnClickListener(
				profileImageView, 
				profileTextView, 
				pollingProfileData,
				context);
	}
   	
   	/**
   	 * Empty by default, so profile pictures do nothing when tapped unless a subclass overrides
   	 * this.
   	 */
   	protected void setupProfilePictureOnClickListener(ImageView profileImageView, TextView profileTextView, PollingProfileData pollingProfileData, Context context) {
		/*
		 * Available only in the extended class
		 */
	};
	
   	protected void setPollingProfileData(PollingProfileData pollingProfileData){
   		this.pollingProfileData=pollingProfileData;	
   	}
   	
	/**
	 * Copies every setting of the current profile into its control; subclasses can call it again
	 * after replacing the profile.
	 */
	protected void updateUIElements(){
		String[] gpsIntervalValues = getResources().getStringArray(R.array.gps_interval);		
		final String[] gpsIntervalKeys = getResources().getStringArray(R.array.gps_interval_values);	
		String[] historyIntervalValues = getResources().getStringArray(R.array.location_history_interval);		
		final String[] historyIntervalKeys = getResources().getStringArray(R.array.location_history_interval_values);
		String[] minimumDistanceValues = getResources().getStringArray(R.array.minimum_distance);		
		final String[] minimumDistanceKeys = getResources().getStringArray(R.array.minimum_distance_values);
		String[] preferredAccuracyValues = getResources().getStringArray(R.array.preferred_accuracy);		
		final String[] preferredAccuracyKeys = getResources().getStringArray(R.array.preferred_accuracy_values);
		String[] wifiFallBackOnGpsFailureValues = getResources().getStringArray(R.array.wifi_fallback_on_gps_failure);		
		final String[] wifiFallBackOnGpsFailureKeys = getResources().getStringArray(R.array.wifi_fallback_on_gps_failure_values);
		String[] gpsTimeoutValueValues = getResources().getStringArray(R.array.gps_timeout_value);		
		final String[] gpsTimeoutValueKeys = getResources().getStringArray(R.array.gps_timeout_value_values);
		
		// Each stored integer is turned back into its display label; getValueByKey returns null
		// when the value is not among the keys.
		pollingInterval.setText(getValueByKey(gpsIntervalValues, gpsIntervalKeys, pollingProfileData.getPollingInterval()));
		refreshInterval.setText(getValueByKey(historyIntervalValues, historyIntervalKeys, pollingProfileData.getRefreshInterval()));
		wifiFallBack.setChecked(pollingProfileData.isWifiFallbackEnabled());
		wifiFallBackOnGpsFailure.setText(getValueByKey(wifiFallBackOnGpsFailureValues, wifiFallBackOnGpsFailureKeys, pollingProfileData.getWifiFallBackOnGpsFailure()));
		preferWifi.setChecked(pollingProfileData.isPreferWifi());
		minimumDistance.setText(getValueByKey(minimumDistanceValues, minimumDistanceKeys, pollingProfileData.getMinimumDistance()));
		preferredAccuracy.setText(getValueByKey(preferredAccuracyValues, preferredAccuracyKeys, pollingProfileData.getPreferredAccuracy()));
		gpsTimeoutValue.setText(getValueByKey(gpsTimeoutValueValues, gpsTimeoutValueKeys, pollingProfileData.getGpsTimeoutValue()));
		
		
		// Checks only the button whose key string equals the stored sync strategy and clears all
		// others, so at most one stays checked.
		Set<String> keySet = profileSyncStrategiesRadioButtons.keySet();
		
		for (String key : keySet) {
			RadioButton radioButton = profileSyncStrategiesRadioButtons.get(key);
			radioButton.setChecked(key.equals(pollingProfileData.getSyncStrategy()));
		}
		
		// Resets all three labels, then marks at most one red by testing the identifier against
		// the driving, home and travel constants in that order.
		profileCarTxt.setTextColor(Color.BLACK);
		profileHomeTxt.setTextColor(Color.BLACK);
		profileTravelTxt.setTextColor(Color.BLACK);

		if(PollingProfileData.PROFILING_DATA_DRIVING.equals(pollingProfileData.getIdentifier()))
			profileCarTxt.setTextColor(Color.RED);
		else if(PollingProfileData.PROFILING_DATA_HOME.equals(pollingProfileData.getIdentifier()))
			profileHomeTxt.setTextColor(Color.RED);
	 	else if(PollingProfileData.PROFILING_DATA_TRAVEL.equals(pollingProfileData.getIdentifier()))
			profileTravelTxt.setTextColor(Color.RED);
	}

	/**
	 * Converts the int to its decimal string and returns the label at the index of the first equal
	 * key. For example, key 300 with keys ["60","300"] returns valuesArray[1]. The result is null
	 * when nothing matches.
	 */
	private CharSequence getValueByKey(String []valuesArray, String []keysArray, int key) {
		int i=0;
		for (String keyFromArray : keysArray) {
			if((String.valueOf(key)).equals(keyFromArray)){
				return valuesArray[i];
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Returns the index of the first equal entry, or 0 when none matches, which cannot be told
	 * apart from a match at position 0.
	 */
	private int getIndexByValue(String []valuesArray, String value) {
		int i=0;
		for (String valueFromArray : valuesArray) {
			if(valueFromArray.equals(value)){
				return i;
			}
			i++;
		}
		return 0;
	}
	
	/**
	 * Listener edits stay only in memory until this runs; it hands the whole working profile to
	 * LatifyPreferences for storage.
	 */
	protected void saveSettings(){
		latifyPreferences.storePollingProfilingData(pollingProfileData, this);
	}
	
}
