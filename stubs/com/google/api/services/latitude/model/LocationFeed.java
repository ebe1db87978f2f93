// Stand-in for the Latitude API client's model LocationFeed: the list of locations a list request
// answers.
package com.google.api.services.latitude.model;

import java.util.List;

public class LocationFeed {
	private List<Location> items;

	/**
	 * The library's model is built empty and gets its items through setItems.
	 */
	public LocationFeed(List<Location> items) {
		this.items = items;
	}

	public List<Location> getItems() {
		return items;
	}
}
