/*
 * Stores one position fix: a millisecond timestamp kept as a string, coordinates in degrees, and
 * whole-number accuracy, altitude, heading and speed. Constructors build it from raw values,
 * another instance, an Android fix, a map GeoPoint or a Latitude API location model, and
 * getLatitudeLocationModel converts back to that model. Distances go through Android's Location
 * class. The text writers produce display, CSV, KML and SQL INSERT forms, and the SQL form can add
 * a reverse-geocoded address. equals and hashCode compare every field, timestamp included.
 */
package com.torletec.latify.core.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.torletec.latify.core.util.Utils;
import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.List;

public class LocationResource implements Serializable {

	private static final long serialVersionUID = 5254484975646916667L;
	private String timestampMs;
	private double latitude;
	private double longitude;
	private int accuracy;
	private int altitude;
	private int altitudeAccuracy;
	private int heading;
	private int speed;
	private String kind;
	private String placeid;

	public LocationResource() {

	}

	/**
	 * Fills accuracy with 10 when none is given; altitude, heading, speed and the rest stay 0 or
	 * null.
	 */
	public LocationResource(String timestampMs, double latitude, double longitude) {
		this(timestampMs, latitude, longitude, 10);
	}

	/**
	 * @param timestampMs
	 *            - referenced time of the location
	 * @param latitude
	 * @param longitude
	 * @param accuracy
	 */
	public LocationResource(String timestampMs, double latitude,
			double longitude, int accuracy) {
		super();
		this.timestampMs = timestampMs;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	/**
	 * Copies every field from the source, including kind and placeid, but takes the new timestamp.
	 * The chained call sets accuracy to the default of 10, and the source's value then overwrites
	 * it.
	 */
	public LocationResource(LocationResource locationResource, String timestampMs) {
		this(timestampMs, locationResource.getLatitude(), locationResource
				.getLongitude());

		this.timestampMs = timestampMs;
		this.kind = locationResource.getKind();
		this.accuracy = locationResource.getAccuracy();
		this.altitude = locationResource.getAltitude();
		this.heading = locationResource.getHeading();
		this.speed = locationResource.getSpeed();
		this.altitudeAccuracy = locationResource.getAltitudeAccuracy();
		this.placeid = locationResource.getPlaceid();
	}

	public LocationResource(android.location.Location locFromGps) {
		// Uses the fix's own time, which Android gives in milliseconds since the epoch.
		this(locFromGps, locFromGps.getTime());
	}
	
	/**
	 * Each field is set only when the model supplies it and otherwise keeps 0 or null. Numbers are
	 * read through their string form, so a value that does not parse as an int or double throws
	 * NumberFormatException. placeid is never set here.
	 */
	public LocationResource(com.google.api.services.latitude.model.Location location) {
		if (location.getTimestampMs() != null)
			this.timestampMs = location.getTimestampMs().toString();
		if (location.getLatitude() != null)
			this.latitude = Double.parseDouble(location.getLatitude().toString());
		if (location.getLongitude() != null)
			this.longitude = Double.parseDouble(location.getLongitude().toString());

		if (location.getKind() != null)
			this.kind = location.getKind();
		
		if (location.getAccuracy() != null)
			this.accuracy = Integer.parseInt(location.getAccuracy().toString());
		
		if (location.getAltitude() != null)
			this.altitude = Integer.parseInt(location.getAltitude().toString());
		
		if (location.getHeading() != null)
			this.heading = Integer.parseInt(location.getHeading().toString());
		
		if (location.getSpeed() != null)
			this.speed = Integer.parseInt(location.getSpeed().toString());
		
		if (location.getAltitudeAccuracy() != null)
			this.altitudeAccuracy = Integer.parseInt(location.getAltitudeAccuracy().toString());		
		
	}
	
	public LocationResource(android.location.Location locFromGps, long timestamp) {
		this(String.valueOf(timestamp), locFromGps.getLatitude(), locFromGps
				.getLongitude());
		// Float values are cast to int, which truncates toward zero, so an accuracy of 12.9 m
		// becomes 12. altitudeAccuracy, kind and placeid are left unset.
		accuracy = (int) locFromGps.getAccuracy();
		altitude = (int) locFromGps.getAltitude();
		heading = (int) locFromGps.getBearing();
		speed = (int) locFromGps.getSpeed();
	}

	/**
	 * Convenience constructor
	 * 
	 * @param timestampMs
	 *            - referenced time of the location
	 * @param point
	 */
	public LocationResource(String timestampMs, GeoPoint point) {
		// GeoPoint stores microdegrees, so 48137000 becomes 48.137 degrees.
		this(timestampMs, point.getLatitudeE6() / 1E6, point
				.getLongitudeE6()
				/ 1E6);
	}

	public GeoPoint getGeoPoint() {
		// Converts back to microdegrees with a cast that truncates toward zero, so -12.3456789
		// becomes -12345678 and any precision below one microdegree is lost.
		return new GeoPoint((int) (getLatitude() * 1E6),
				(int) (getLongitude() * 1E6));
	}

	/**
	 * Convenience constructor
	 * 
	 * @param point
	 */
	public LocationResource(GeoPoint point) {
		// Stamps the point with the current system time in milliseconds.
		this(String.valueOf(System.currentTimeMillis()), point);
	}

	public float distanceBetween(LocationResource locationResource) {

		// With three slots, Android's distanceBetween stores the initial and final bearings after
		// the distance in meters; only the distance is returned.
		float[] results = new float[3];
		android.location.Location
				.distanceBetween(getLatitude(), this.getLongitude(),
						locationResource.getLatitude(), locationResource
								.getLongitude(), results);
		return results[0];
	}

	/**
	 * Get the distance from this point to another one
	 * 
	 * @param locationResource
	 * @return distance - in meters
	 */
	public float distanceTo(LocationResource locationResource) {

		// Both points become Android locations that hold only latitude and longitude, so altitude
		// plays no part in the distance.
		android.location.Location currentLoc = this.convertToAndroidLocation();
		android.location.Location otherloc = locationResource.convertToAndroidLocation();

		return currentLoc.distanceTo(otherloc);
	}

	/**
	 * @return an Android location holding this latitude and longitude
	 */
	public android.location.Location convertToAndroidLocation() {
		// The provider name is left empty, and only latitude and longitude are set, so time and
		// accuracy keep Android's defaults.
		android.location.Location currentLoc = new android.location.Location("");
		currentLoc.setLatitude(this.getLatitude());
		currentLoc.setLongitude(this.getLongitude());
		return currentLoc;
	}

	public boolean isValid() {
		// Validity depends only on a timestamp being present, not on its format or on the
		// coordinates.
		return getTimestampMs() != null;
	}

	public String getKind() {
		return kind;
	}

	public String getTimestampMs() {
		return timestampMs;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public int getSpeed() {
		return speed;
	}

	public int getHeading() {
		return heading;
	}

	public int getAltitude() {
		return altitude;
	}

	public int getAltitudeAccuracy() {
		return altitudeAccuracy;
	}

	public String getPlaceid() {
		return placeid;
	}

	/**
	 * Mixes the same fields that equals compares and folds each double into an int through its bit
	 * pattern, so equal objects always share a hash code.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + accuracy;
		result = prime * result + altitude;
		result = prime * result + altitudeAccuracy;
		result = prime * result + heading;
		result = prime * result + ((kind == null) ? 0 : kind.hashCode());
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((placeid == null) ? 0 : placeid.hashCode());
		result = prime * result + speed;
		result = prime * result
				+ ((timestampMs != null ? timestampMs.hashCode() : 0));
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final LocationResource other = (LocationResource) obj;
		if (accuracy != other.accuracy)
			return false;
		if (altitude != other.altitude)
			return false;
		if (altitudeAccuracy != other.altitudeAccuracy)
			return false;
		if (heading != other.heading)
			return false;
		if (kind == null) {
			if (other.kind != null)
				return false;
		} else if (!kind.equals(other.kind))
			return false;
		// Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 are not equal.
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		if (placeid == null) {
			if (other.placeid != null)
				return false;
		} else if (!placeid.equals(other.placeid))
			return false;
		if (speed != other.speed)
			return false;
		if (timestampMs == null) {
			if (other.timestampMs != null)
				return false;
		} else if (!timestampMs.equals(other.timestampMs))
			return false;
		return true;
	}

	/**
	 * Get the date formatted
	 * 
	 * @return the formatted date, or null if there is no timestamp
	 */
	public String getDateFormatted() {
		String formatted = null;

		// A null or empty timestamp yields null rather than a date; any other text must parse as a
		// long, or NumberFormatException is thrown.
		if (getTimestampMs() != null && !"".equals(getTimestampMs())) {
			formatted = Utils.getDateFormatted(Long
					.parseLong(getTimestampMs()));
		}

		return formatted;
	}

	public long getTimestamp() {
		// A missing timestamp counts as 0, while an empty or non-numeric one throws
		// NumberFormatException.
		if (timestampMs != null)
			return Long.parseLong(timestampMs);
		else
			return 0;
	}

	/**
	 * Set the timestamp to the object
	 * 
	 * @param timestampMs
	 */
	public void setTimestampMs(String timestampMs) {
		this.timestampMs = timestampMs;
	}

	@Override
	public String toString() {
		// A missing date, place id or kind appears as the text null.
		return getDateFormatted() + " - " + getLatitude() + " - "
 + getLongitude()
 + " - " + getAccuracy() + " - " + getSpeed()
				+ " - " + getHeading() + " - " + getPlaceid() + " - "
				+ getKind();
	}

	/**
	 * Write the locationResource in .csv format
	 * 
	 * @return
	 */
	public String toCsvString() {

		// The date goes through getTimestamp, so a missing timestamp passes 0 to the formatter
		// rather than being skipped; a null placeid or kind prints as null.
		return Utils.getDateFormatted(getTimestamp(), "yyyy.MM.dd - HH:mm:ss")
				+ "," + getLatitude() + "," + getLongitude() + ","
				+ getAccuracy() + "," + getSpeed() + "," + getHeading() + ","
				+ getPlaceid() + "," + getKind();
	}


	/**
	 * Write a .kml element for this Location Resource
	 * 
	 * @return - point element in .kml format
	 */
	public String toKmlString() {
		// Builds one Placemark whose ExtendedData lists accuracy, timestamp, speed, heading and
		// altitudeAccuracy, followed by the point geometry; altitude and placeid are not written.
		String date = Utils.getDateFormatted(getTimestamp());
		StringBuffer sb = new StringBuffer();

		sb.append("<Placemark>");
		sb.append("<name>Location at " + date + "</name>");
		sb.append("<description></description>");

		sb.append("<ExtendedData>");


		sb.append(writeDataElement("accuracy", accuracy));
		sb.append(writeDataElement("timestamp", timestampMs));
		sb.append(writeDataElement("speed", speed));
		sb.append(writeDataElement("heading", heading));
		sb.append(writeDataElement("altitudeAccuracy", altitudeAccuracy));
		sb.append("</ExtendedData>");

		sb.append(getPointXml());

		sb.append("</Placemark>");

		return sb.toString();

	}

	/**
	 * @param name
	 * @param value
	 * @return - a .kml Data element with the given name and value
	 */
	private String writeDataElement(String name, Object value) {
		// The value is appended in its string form, so a null timestamp becomes the text null.
		StringBuffer sb = new StringBuffer();

		sb.append("<Data name=\"" + name + "\">");

		sb.append("<value>");

		sb.append(value);

		sb.append("</value>");

		sb.append("</Data>");

		return sb.toString();
	}

	/**
	 * @return - a .kml Point element for this location
	 */
	private String getPointXml() {
		StringBuffer sb = new StringBuffer();

		// KML orders coordinates as longitude, latitude, altitude, and altitude is always written
		// as 0 here.
		sb.append("<Point>");
		sb.append("<coordinates>");
		sb.append(longitude);
		sb.append(",");
		sb.append(latitude);
		sb.append(",0");
		sb.append("</coordinates>");
		sb.append("</Point>");

		return sb.toString();
	}

	/**
	 * Write an Sql insert statement for this location resource
	 * 
	 * @param remoteTableId
	 *            - the corresponding table id
	 * @return - sql statement inserting the location resource in a database
	 */
	public String toSqlString(Context context, String remoteTableId,
			boolean shouldGetAddress) {
		// Every branch assigns insertSql, so the result is never null. Without an address the row
		// fills nine columns; with one, the escaped reverse-geocoded text goes into info1 as well.
		// The geometry column receives the KML Point element as a quoted string, and the timestamp
		// is written unquoted.
		String date = Utils.getDateFormatted(getTimestamp());

		String insertSql = null;

		if (shouldGetAddress) {
			try {
				String address = escapeSqlString(reverseGeoCode(context));
				insertSql = "INSERT INTO "
						+ remoteTableId
						+ " (description, name,accuracy,timestamp,geometry,speed,heading,altitude,altitudeAccuracy,info1) VALUES ("
						+ "'','Location at " + date + "'" + "," + accuracy
						+ "," + timestampMs + ",'" + getPointXml() + "'" + ","
						+ speed + "," + heading + "," + altitude + ","
						+ altitudeAccuracy + ",'" + address
						+ "');";
			} catch (Exception e) {

				// If the first lookup or string build throws, the same lookup runs once more
				// before the address is dropped.
				try {
					String address = escapeSqlString(reverseGeoCode(context));
					insertSql = "INSERT INTO "
							+ remoteTableId
							+ " (description, name,accuracy,timestamp,geometry,speed,heading,altitude,altitudeAccuracy,info1) VALUES ("
							+ "'','Location at " + date + "'" + ","
							+ accuracy + "," + timestampMs + ",'"
							+ getPointXml() + "'" + "," + speed + "," + heading
							+ "," + altitude + "," + altitudeAccuracy + ",'"
							+ address + "');";

				} catch (Exception e2) {

					// After two failures the row is written without info1, in the same form as the
					// no-address branch.
					insertSql = "INSERT INTO "
							+ remoteTableId
							+ " (description, name,accuracy,timestamp,geometry,speed,heading,altitude,altitudeAccuracy) VALUES ("
							+ "'','Location at " + date + "'" + "," + accuracy
							+ "," + timestampMs + ",'" + getPointXml() + "'"
							+ "," + speed + "," + heading + "," + altitude
							+ "," + altitudeAccuracy + ");";
				}

			}

		}

		else {
			insertSql = "INSERT INTO "
					+ remoteTableId
					+ " (description, name,accuracy,timestamp,geometry,speed,heading,altitude,altitudeAccuracy) VALUES ("
					+ "'','Location at " + date + "'" + "," + accuracy + ","
					+ timestampMs + ",'" + getPointXml() + "'" + "," + speed
					+ "," + heading + "," + altitude + "," + altitudeAccuracy
					+ ");";

		}

		return insertSql;
	}

	/**
	 * Escape backslashes and single quotes so the value stays inside its
	 * quoted sql literal
	 */
	private static String escapeSqlString(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not itself doubled; O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * @param context
	 * @return - the address of this location as a string
	 * @throws Exception
	 */
	private String reverseGeoCode(Context context) throws Exception {

		Geocoder gc = new Geocoder(context);
		// Asks Geocoder for at most two addresses near this point; a failed lookup throws, and
		// toSqlString's retry and fallback handle it.
		List<Address> list = gc.getFromLocation(latitude, longitude, 2);
		Utils.logDebugMsg(this, "converting locationResource");
		GeoAddress geoAddressFromLocation = Utils.getGeoAddressFromLocation(list);
		// The text comes from GeoAddress.toString, so its parts are space-separated and may end
		// with a trailing space.
		return geoAddressFromLocation.toString();
	}
	
	public com.google.api.services.latitude.model.Location getLatitudeLocationModel() {
		// Copies every field except placeid into a new API model, including zero and null values,
		// so a round trip through the model constructor loses placeid.
		com.google.api.services.latitude.model.Location loc = new com.google.api.services.latitude.model.Location();
		loc.setTimestampMs(this.timestampMs);
		loc.setLatitude(this.latitude);
		loc.setLongitude(this.longitude);
		loc.setKind(this.kind);
		loc.setAccuracy(this.accuracy);
		loc.setAltitude(this.altitude);
		loc.setHeading(this.heading);
		loc.setSpeed(this.speed);
		loc.setAltitudeAccuracy(this.altitudeAccuracy);
		return loc;
	}

}
