// Stand-in for the Google Latitude API client (the service is gone): a small working replacement
// that keeps the account's locations in memory for the process, keyed by their timestamp.
package com.google.api.services.latitude;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.latitude.model.LocationFeed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class Latitude {

	private static final TreeMap<Long, com.google.api.services.latitude.model.Location> STORE = new TreeMap<Long, com.google.api.services.latitude.model.Location>();

	public final Location location = new Location();

	public Latitude(HttpTransport transport, HttpRequestInitializer httpRequestInitializer, JsonFactory jsonFactory) {
	}

	/**
	 * The key is ignored, as no request is ever made.
	 */
	public void setKey(String key) {
	}

	public CurrentLocation currentLocation() {
		return new CurrentLocation();
	}

	/** Empties the store. */
	public static void clear() {
		synchronized (STORE) {
			STORE.clear();
		}
	}

	/** A missing or "null" value gives the default. */
	private static long parse(String value, long defaultValue) {
		return value == null || "null".equals(value) ? defaultValue : Long.parseLong(value);
	}

	public class Location {

		public List list() {
			return new List();
		}

		/** Adds the location, or replaces the one with the same timestamp. */
		public Insert insert(com.google.api.services.latitude.model.Location content) {
			return new Insert(content);
		}

		public Delete delete(String locationId) {
			return new Delete(locationId);
		}

		/** Answers newest first the locations from minTime to maxTime (both inclusive), at most maxResults. */
		public class List {
			private String minTime;
			private String maxTime;
			private String maxResults;

			public void setMinTime(String minTime) {
				this.minTime = minTime;
			}

			public void setMaxTime(String maxTime) {
				this.maxTime = maxTime;
			}

			public void setMaxResults(String maxResults) {
				this.maxResults = maxResults;
			}

			/**
			 * Ignored: points always come back at full precision, where the service returned
			 * city-level points for city granularity.
			 */
			public void setGranularity(String granularity) {
			}

			public LocationFeed execute() throws IOException {
				java.util.List<com.google.api.services.latitude.model.Location> items = new ArrayList<com.google.api.services.latitude.model.Location>();
				long limit = parse(maxResults, Long.MAX_VALUE);
				synchronized (STORE) {
					for (com.google.api.services.latitude.model.Location location : STORE
							.subMap(parse(minTime, Long.MIN_VALUE), true, parse(maxTime, Long.MAX_VALUE), true).descendingMap()
							.values()) {
						if (items.size() >= limit) {
							break;
						}
						items.add(location);
					}
				}
				return new LocationFeed(items);
			}
		}

		public class Insert {
			private com.google.api.services.latitude.model.Location content;

			Insert(com.google.api.services.latitude.model.Location content) {
				this.content = content;
			}

			public com.google.api.services.latitude.model.Location execute() throws IOException {
				synchronized (STORE) {
					STORE.put(Long.parseLong(content.getTimestampMs().toString()), content);
				}
				return content;
			}
		}

		public class Delete {
			private String locationId;

			Delete(String locationId) {
				this.locationId = locationId;
			}

			public void execute() throws IOException {
				synchronized (STORE) {
					STORE.remove(Long.parseLong(locationId));
				}
			}
		}
	}

	/** Answers the newest location, or an empty one when there is none. */
	public class CurrentLocation {

		public Get get() {
			return new Get();
		}

		public class Get {

			public void setGranularity(String granularity) {
			}

			public com.google.api.services.latitude.model.Location execute() throws IOException {
				synchronized (STORE) {
					Map.Entry<Long, com.google.api.services.latitude.model.Location> newest = STORE.lastEntry();
					return newest == null ? new com.google.api.services.latitude.model.Location() : newest.getValue();
				}
			}
		}
	}
}
