/*
 * Holds LocationResource items and a kind; getLocationList returns the array itself, not a copy.
 */
package com.torletec.latify.core.data;

public class LocationList {

	private LocationResource[] items;
	private String kind;

	public LocationResource[] getLocationList() {
		return items;
	}

	public String getKind() {
		return kind;
	}
}
