/*
 * Groups the history records of one place for the dashboard list. When placeName is null the
 * constructor needs a non-empty record list, since the name then comes from the first record, and
 * the geocoder is used only for that lookup. getDatesVisited buckets record times by day, and
 * compareTo gives the order in which places are sorted.
 */
package com.torletec.latify.core.dashboard;

import android.location.Address;
import android.location.Geocoder;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A place visited repeatedly: its records, their count and a readable name. The geocoder is not
 * serialized, so a copy read from an intent extra gets it back through setGeocoder.
 */
public class HistoryLocation implements Serializable, Comparable<HistoryLocation> {

	private static final long serialVersionUID = 3120596354786125713L;

	// "<lat>-<lng>" of the place, as built by EntireHistoryActivity
	private String locationKey;
	/**
	 * Passed in by the caller, not derived from the size of locations.
	 */
	private int visits;
	private String placeName;
	private List<LocationResource> locations;
	private transient Geocoder geocoder;

	/**
	 * A null placeName is looked up by reverse geocoding the first record, which lies on the key's
	 * coordinates.
	 */
	public HistoryLocation(String locationKey, int visits, String placeName,
			List<LocationResource> locations, Geocoder geocoder) {
		this.locationKey = locationKey;
		this.visits = visits;
		this.locations = locations;
		this.geocoder = geocoder;
		// The fields above must already be set, since reverseGeocode reads locations and geocoder.
		this.placeName = placeName != null ? placeName : reverseGeocode();
	}

	/**
	 * The first address line of the place, or its coordinates when the geocoder finds nothing or
	 * fails.
	 */
	private String reverseGeocode() {
		// An empty list throws here, outside the try, so it does not turn into the coordinates
		// fallback.
		LocationResource first = locations.get(0);
		// Built before the lookup so every failure path can return it; a record at 52.37, 4.89
		// gives "52.37, 4.89".
		String coordinates = first.getLatitude() + ", " + first.getLongitude();
		try {
			List<Address> addresses = geocoder.getFromLocation(first.getLatitude(), first.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				return Utils.getGeoAddressFromLocation(addresses).toString();
			}
		} catch (Exception e) {
			// Catching Exception also covers a null geocoder, which then yields the coordinates.
			Utils.addErrorMsg(this, "Reverse geocoding failed for " + locationKey, e);
		}
		return coordinates;
	}

	public void setGeocoder(Geocoder geocoder) {
		this.geocoder = geocoder;
	}

	public String getPlaceName() {
		return placeName;
	}

	public int getVisits() {
		return visits;
	}

	/**
	 * Maps each visit day (midnight, default time zone) to the times of that day's records.
	 */
	public Map<Date, List<Date>> getDatesVisited() {
		Map<Date, List<Date>> datesVisited = new HashMap<Date, List<Date>>();
		for (LocationResource locationResource : locations) {
			// A fresh Calendar per record, in the default time zone, truncated to that day's
			// midnight below.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(locationResource.getTimestamp());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date day = cal.getTime();
			// Dates with the same millisecond value are equal keys, so records at 09:15 and 18:40
			// of one day share the list under that day's midnight. The HashMap keeps no day order.
			if (!datesVisited.containsKey(day)) {
				datesVisited.put(day, new ArrayList<Date>());
			}
			datesVisited.get(day).add(new Date(locationResource.getTimestamp()));
		}
		return datesVisited;
	}

	/**
	 * Most visited first; equal counts go by key.
	 */
	public int compareTo(HistoryLocation another) {
		// The other's count minus this one's puts higher counts first: 5 visits against 3 gives 3
		// - 5 = -2, so this place sorts ahead.
		if (visits != another.visits) {
			return another.visits - visits;
		}
		// Two places compare as 0 only when their keys are equal.
		return locationKey.compareTo(another.locationKey);
	}
}
