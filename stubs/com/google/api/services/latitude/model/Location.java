// Stand-in for the Latitude API client's model Location: the fields are untyped ("any") as in the
// API, so the getters return Object.
package com.google.api.services.latitude.model;

/**
 * Setters here return void, unlike the generated client model, whose setters return the Location
 * so calls can be chained.
 */
public class Location {
	private Object timestampMs;
	private Object latitude;
	private Object longitude;
	private String kind;
	private Object accuracy;
	private Object altitude;
	private Object heading;
	private Object speed;
	private Object altitudeAccuracy;

	public Object getTimestampMs() {
		return timestampMs;
	}

	public void setTimestampMs(Object timestampMs) {
		this.timestampMs = timestampMs;
	}

	public Object getLatitude() {
		return latitude;
	}

	public void setLatitude(Object latitude) {
		this.latitude = latitude;
	}

	public Object getLongitude() {
		return longitude;
	}

	public void setLongitude(Object longitude) {
		this.longitude = longitude;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public Object getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Object accuracy) {
		this.accuracy = accuracy;
	}

	public Object getAltitude() {
		return altitude;
	}

	public void setAltitude(Object altitude) {
		this.altitude = altitude;
	}

	public Object getHeading() {
		return heading;
	}

	public void setHeading(Object heading) {
		this.heading = heading;
	}

	public Object getSpeed() {
		return speed;
	}

	public void setSpeed(Object speed) {
		this.speed = speed;
	}

	public Object getAltitudeAccuracy() {
		return altitudeAccuracy;
	}

	public void setAltitudeAccuracy(Object altitudeAccuracy) {
		this.altitudeAccuracy = altitudeAccuracy;
	}
}
