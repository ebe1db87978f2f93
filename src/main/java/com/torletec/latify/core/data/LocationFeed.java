/*
 * Holds a LocationList that nothing here assigns, so a new instance returns null.
 */
package com.torletec.latify.core.data;

public class LocationFeed {
	private LocationList data;

	public LocationList getData() {
		return data;
	}

}
