/*
 * Holds the settings of one polling profile and converts them to and from a comma-separated
 * key=value string. Three static instances give the driving, home and travel defaults, and
 * loadStaticProfilingData picks one by identifier. getProperties splits a settings string into a
 * map, and assignProperties lays the recognised keys over an existing profile, converting seconds
 * to milliseconds for the two intervals and raising small values to per-field minimums.
 * toLocaleString writes the string back in the same format, with intervals in seconds, while
 * toLocaleShortMsg builds a one-line summary.
 */
package com.torletec.latify.core.location.polling.profiles;

import com.torletec.latify.core.sync.strategy.RealtimeSyncStrategy;
import com.torletec.latify.core.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PollingProfileData
{
	public static String PROFILING_DATA_DRIVING = "driving";
	
	public static String PROFILING_DATA_HOME = "home";
	
	public static String PROFILING_DATA_TRAVEL = "travel";
	
	public static String PROVIDER_GPS = "GPS";
	
	public static String PROVIDER_WIFI = "WIFI";
	
	public static String FIELD_IDENTIFIER = "identifier";
	
	public static String FIELD_WIFI_FALLBACK = "wifi_fallback";
	
	public static String FIELD_WIFI_FALLBACK_ON_GPS_FAILURE = "wifi_fallback_on_gps_failure_int";
	
	public static String FIELD_WIFI_PREFER = "wifi_prefer";
	
	public static String FIELD_MIN_DISTANCE = "minimum_distance";
	
	public static String FIELD_PREFERRED_ACCURACY = "preferred_accuracy";
	
	public static String FIELD_GPS_TIMEOUT_VALUE = "gps_timeout_value";
	
	public static String FIELD_SYNC_STRATEGY = "sync_strategy";
	
	public static String FIELD_POLLING_INTERVAL = "polling_interval";
	
	public static String FIELD_REFRESH_INTERVAL = "republish_interval";
	
    /**
     * Arguments follow the constructor's order, in which minimumDistance comes before
     * wifiFallBackOnGpsFailure; here polling is 30000 ms and refresh is 0.
     */
    public static PollingProfileData DRIVING_PROFILE = new PollingProfileData(
    	PROFILING_DATA_DRIVING,
    	RealtimeSyncStrategy.ALWAYS_STRATEGY,
    	30000,
    	0,
    	false,
    	false,
    	0,
    	0,
    	0,
    	0);
    
    /**
     * Polls every 600000 ms, prefers wifi, and sets wifiFallBackOnGpsFailure to 3 with
     * minimumDistance 0.
     */
    public static PollingProfileData HOME_PROFILE = new PollingProfileData(
        PROFILING_DATA_HOME,
    	RealtimeSyncStrategy.ALWAYS_STRATEGY,
    	600000,
    	0,
    	false,
    	true,
    	0,
    	3,
    	0,
    	0);
    
    /**
     * Same 600000 ms interval as home, but with wifi fallback on, wifi preference off and the
     * wifi-only sync strategy.
     */
    public static PollingProfileData TRAVEL_PROFILE = new PollingProfileData(
    	PROFILING_DATA_TRAVEL,
        RealtimeSyncStrategy.WIFI_ONLY_STRATEGY,
        600000,
        0,
        true,
        false,
        0,
        3,
        0,
        0);
    
    public static PollingProfileData loadStaticProfilingData(String identifier) {
    	// Matching is exact and case-sensitive; any identifier that is neither driving nor home,
    	// including null, yields the travel profile. The object returned is the static instance
    	// itself, not a copy.
    	return PROFILING_DATA_DRIVING.equals(identifier) ? PollingProfileData.DRIVING_PROFILE : 
    		PROFILING_DATA_HOME.equals(identifier) ? PollingProfileData.HOME_PROFILE : 
    			PollingProfileData.TRAVEL_PROFILE;
    }
    
    /**
     * Expects a settings string such as "identifier=home,polling_interval=60": the identifier
     * picks the static profile and every recognised key then overrides it, here giving a 60000 ms
     * interval. A string without an identifier key falls back to travel. Because the static
     * instance is returned, the assigned values change that shared object.
     */
    public static PollingProfileData loadStaticProfilingDataFromActionIntentString(String actionIntentString) {
    	Map<String, String> properties = PollingProfileData.getProperties(actionIntentString);
    	PollingProfileData profileData = PollingProfileData.loadStaticProfilingData(properties.get(PollingProfileData.FIELD_IDENTIFIER));
    	profileData.assignProperties(properties);
    	
    	return profileData;
    }
    
	private String identifier = PROFILING_DATA_DRIVING;
	
	private String syncStrategy = null;
	
	private int pollingInterval = 120000;

	private int refreshInterval = 3600000;
	
	private boolean wifiFallBack = false;
	
	private boolean preferWifi = false;
	
	private int wifiFallBackOnGpsFailure = 0;
	
	private int minimumDistance = 0;
	
	private int preferredAccuracy = 0;

	private int gpsTimeoutValue = 0;
	
	/**
	 * Both intervals are in milliseconds, and minimumDistance precedes wifiFallBackOnGpsFailure in
	 * the parameter order.
	 */
	public PollingProfileData(
			String identifier,
			String syncStrategy,
			int pollingInterval,
			int refreshInterval,
			boolean wifiFallBack,
			boolean preferWifi,
			int minimumDistance,
			int wifiFallBackOnGpsFailure,
			int preferredAccuracy,
			int gpsTimeoutValue) {
		
		this.identifier = identifier;
		this.syncStrategy = syncStrategy;
		this.pollingInterval = pollingInterval;
		this.refreshInterval = refreshInterval;
		this.wifiFallBack = wifiFallBack;
		this.preferWifi = preferWifi;
		this.minimumDistance = minimumDistance;
		this.preferredAccuracy = preferredAccuracy;
		this.wifiFallBackOnGpsFailure = wifiFallBackOnGpsFailure;
		this.gpsTimeoutValue = gpsTimeoutValue;
	}

	/**
	 * Only keys present in the map are applied, so a partial map leaves the other fields
	 * unchanged. A non-numeric value for an integer field makes parseInt throw
	 * NumberFormatException partway through, after the earlier fields have already been assigned.
	 */
	public void assignProperties(Map<String, String> properties) {
		if (properties.get(PollingProfileData.FIELD_SYNC_STRATEGY) != null) {
			// The fallback passed here is wifi-only, so unrecognised strategy text sets wifi-only
			// rather than keeping the current strategy.
			this.syncStrategy = convertObjectToSyncStrategy(properties.get(PollingProfileData.FIELD_SYNC_STRATEGY), RealtimeSyncStrategy.WIFI_ONLY_STRATEGY);
		}
		
		if (properties.get(PollingProfileData.FIELD_POLLING_INTERVAL) != null) {			
			// Input is in seconds with a minimum of 30: "10" becomes 30 and then 30000 ms, "45"
			// becomes 45000 ms, and "0" stays 0.
			this.pollingInterval = this.convertObjectToInt(properties.get(PollingProfileData.FIELD_POLLING_INTERVAL), 30) * 1000;
		}
		
		if (properties.get(PollingProfileData.FIELD_REFRESH_INTERVAL) != null) {
			// Also in seconds; with a minimum of 0 only negative values change, being raised to 0,
			// so "-5" gives 0 and "120" gives 120000 ms.
			this.refreshInterval = this.convertObjectToInt(properties.get(PollingProfileData.FIELD_REFRESH_INTERVAL), 0) * 1000;
		}
		
		if (properties.get(PollingProfileData.FIELD_WIFI_FALLBACK) != null) {
			this.wifiFallBack = this.convertObjectToBoolean(properties.get(PollingProfileData.FIELD_WIFI_FALLBACK), false);
		}
		
		if (properties.get(PollingProfileData.FIELD_WIFI_PREFER) != null) {
			this.preferWifi = this.convertObjectToBoolean(properties.get(PollingProfileData.FIELD_WIFI_PREFER), false);
		}
		
		if (properties.get(PollingProfileData.FIELD_MIN_DISTANCE) != null) {
			this.minimumDistance = this.convertObjectToInt(properties.get(PollingProfileData.FIELD_MIN_DISTANCE), 0);
		}
		
		if (properties.get(PollingProfileData.FIELD_PREFERRED_ACCURACY) != null) {
			this.preferredAccuracy = this.convertObjectToInt(properties.get(PollingProfileData.FIELD_PREFERRED_ACCURACY), 0);
		}
		
		if (properties.get(PollingProfileData.FIELD_WIFI_FALLBACK_ON_GPS_FAILURE) != null) {
			// Minimum of 3 unless the value is zero: "1" becomes 3, "0" stays 0 and "5" stays 5.
			this.wifiFallBackOnGpsFailure = this.convertObjectToInt(properties.get(PollingProfileData.FIELD_WIFI_FALLBACK_ON_GPS_FAILURE), 3);
		}
		
		if (properties.get(PollingProfileData.FIELD_GPS_TIMEOUT_VALUE) != null) {
			this.gpsTimeoutValue = this.convertObjectToInt(properties.get(PollingProfileData.FIELD_GPS_TIMEOUT_VALUE), 0);
		}
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getSyncStrategy() {
		return this.syncStrategy;
	}
	
	public void setSyncStrategy(String syncStrategy) {
		this.syncStrategy = syncStrategy;
	}

	public int getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public boolean isWifiFallbackEnabled() {
		return wifiFallBack;
	}

	public void setWifiFallBack(boolean wifiFallBack) {
		this.wifiFallBack = wifiFallBack;
	}
	
	public int getWifiFallBackOnGpsFailure() {
		return wifiFallBackOnGpsFailure;
	}
	
	public void setWifiFallBackOnGpsFailure(int wifiFallBackOnGpsFailure) {
		this.wifiFallBackOnGpsFailure = wifiFallBackOnGpsFailure;
	}

	public boolean isPreferWifi() {
		return preferWifi;
	}

	public void setPreferWifi(boolean preferWifi) {
		this.preferWifi = preferWifi;
	}

	public int getMinimumDistance() {
		return minimumDistance;
	}

	public void setMinimumDistance(int minimumDistance) {
		this.minimumDistance = minimumDistance;
	}

	public int getPreferredAccuracy() {
		return preferredAccuracy;
	}

	public void setPreferredAccuracy(int preferredAccuracy) {
		this.preferredAccuracy = preferredAccuracy;
	}
	
	public int getGpsTimeoutValue() {
		return gpsTimeoutValue;
	}
	
	public void setGpsTimeoutValue(int gpsTimeoutValue)
	{
		this.gpsTimeoutValue = gpsTimeoutValue;
	}


	/**
	 * A zero result is kept as is, while any other value below defaultVal is raised to it;
	 * defaultVal is returned unchanged only for null input.
	 */
	private int convertObjectToInt(Object propertyVal, int defaultVal)
	{
		int val = defaultVal;

		if (propertyVal != null) {
			val = Integer.parseInt(String.valueOf(propertyVal));
			if (val != 0 && val < defaultVal) {
				val = defaultVal;
			}
		}
		
		return val;
	}
	
	/**
	 * Only "true" or "false", in any letter case, change the result; "yes" or "1" return
	 * defaultVal.
	 */
	private boolean convertObjectToBoolean(Object propertyVal, boolean defaultVal)	{		
		if (propertyVal != null) {
			if ("true".equalsIgnoreCase(propertyVal.toString())) {
				defaultVal = true;
			} else if ("false".equalsIgnoreCase(propertyVal.toString())) {
				defaultVal = false;
			}
		}
		
		return defaultVal;
	}
		
	/**
	 * "WIFI", "Always" and "Never", in any letter case, map to the strategy constants; the digits
	 * 0, 1 and 2 are stored as the same text; anything else returns defaultVal.
	 */
	private String convertObjectToSyncStrategy(Object propertyVal, String defaultVal) {
		Utils.logDebugMsg(this, "convertObjectToSyncStrategy : " + propertyVal);
		if (propertyVal != null) {
			if (PollingProfileData.PROVIDER_WIFI.equalsIgnoreCase(propertyVal.toString())) {
				defaultVal = RealtimeSyncStrategy.WIFI_ONLY_STRATEGY;
			} else if ("Always".equalsIgnoreCase(propertyVal.toString())) {
				defaultVal = RealtimeSyncStrategy.ALWAYS_STRATEGY;
			} else if ("Never".equalsIgnoreCase(propertyVal.toString())) {
				defaultVal = RealtimeSyncStrategy.NEVER_STRATEGY;				
			} else if ("0".equalsIgnoreCase(propertyVal.toString())
				|| "1".equalsIgnoreCase(propertyVal.toString())
				|| "2".equalsIgnoreCase(propertyVal.toString())) {
				defaultVal = propertyVal.toString();
			}
		}
		
		return defaultVal;
	}

	/**
	 * Splits on commas and then on equals signs without trimming, so a key with surrounding spaces
	 * keeps them and will not match the field names. A piece without exactly one equals sign, such
	 * as "a=b=c", "flag" or "key=", is dropped, and a repeated key keeps its last value. A null
	 * argument throws.
	 */
	public static Map<String, String> getProperties(String intentData) {
		final Map<String, String> keyValues = new HashMap<String, String>();
		
		String[] keyValueStrings = intentData.split(",");
		for (String keyValueString : keyValueStrings) {
			String[] pair = keyValueString.split("=");
			if (pair.length == 2) {
				keyValues.put(pair[0], pair[1]);
			}
		}
		
		return keyValues;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("wifiFallBack = " + this.wifiFallBack);
		sb.append(",");
		sb.append("preferWifi = " + this.preferWifi);
		sb.append(",");
		sb.append("minimumDistance = " + this.minimumDistance);
		sb.append(",");
		sb.append("preferredAccuracy = " + this.preferredAccuracy);
		sb.append(",");
		sb.append("syncStrategy = " + this.syncStrategy);
		sb.append(",");
		sb.append("pollingInterval = " + this.pollingInterval);
		sb.append(",");
		sb.append("wifiFallBackOnGpsFailure = " + this.wifiFallBackOnGpsFailure);
		sb.append(",");
		sb.append("gpsTimeoutValue = " + this.gpsTimeoutValue);
		
		return sb.toString();
	}

	/**
	 * Produces the format getProperties reads, with both intervals divided by 1000 into seconds;
	 * for DRIVING_PROFILE it begins "identifier=driving,polling_interval=30,wifi_fallback=false".
	 * Integer division drops any remainder below a whole second.
	 */
	public String toLocaleString() {
		StringBuffer sb = new StringBuffer();
		sb.append(PollingProfileData.FIELD_IDENTIFIER);
		sb.append("=");
		sb.append(this.getIdentifier());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_POLLING_INTERVAL);
		sb.append("=");
		sb.append(this.getPollingInterval() / 1000);
		sb.append(",");
		sb.append(PollingProfileData.FIELD_WIFI_FALLBACK);
		sb.append("=");
		sb.append(this.isWifiFallbackEnabled());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_WIFI_PREFER);
		sb.append("=");
		sb.append(this.isPreferWifi());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_SYNC_STRATEGY);
		sb.append("=");
		sb.append(this.getSyncStrategy());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_MIN_DISTANCE);
		sb.append("=");
		sb.append(this.getMinimumDistance());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_PREFERRED_ACCURACY);
		sb.append("=");
		sb.append(this.getPreferredAccuracy());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_REFRESH_INTERVAL);
		sb.append("=");
		sb.append(this.getRefreshInterval() / 1000);
		sb.append(",");
		sb.append(PollingProfileData.FIELD_WIFI_FALLBACK_ON_GPS_FAILURE);
		sb.append("=");
		sb.append(this.getWifiFallBackOnGpsFailure());
		sb.append(",");
		sb.append(PollingProfileData.FIELD_GPS_TIMEOUT_VALUE);
		sb.append("=");
		sb.append(this.getGpsTimeoutValue());
		
		return sb.toString();
	}

	/**
	 * A nonzero polling interval takes precedence over the refresh interval; for HOME_PROFILE,
	 * 600000 ms is passed as 600 seconds to the formatter after "home - polling ". When both are
	 * zero the text ends in "polling disabled".
	 */
	public String toLocaleShortMsg() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getIdentifier());
		sb.append(" - ");
		if (this.getPollingInterval() != 0) {
			String pollingFormatted = Utils.getIntervalTimeFormatted(this.getPollingInterval() / 1000);
			sb.append("polling ");
			sb.append(pollingFormatted);
		} else if (this.getRefreshInterval() != 0) {
			String refreshFormatted = Utils.getIntervalTimeFormatted(this.getRefreshInterval() / 1000);
			sb.append("refreshing ");
			sb.append(refreshFormatted);
		} else {
			sb.append("polling disabled");
		}

		return sb.toString();
	}
}
