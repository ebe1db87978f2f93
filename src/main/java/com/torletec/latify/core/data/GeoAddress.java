/*
 * Holds a postal address split into street, postal code, city and country code, and renders it as
 * one line of text. Two shared instances mark an address that is unknown or could not be
 * translated. Both put a fixed text in street, and isValid recognises them by that text alone.
 * toString and toCityLevelString join the non-null parts with spaces, and the latter leaves out
 * the street.
 */
package com.torletec.latify.core.data;

import java.io.Serializable;

public class GeoAddress implements Serializable {
	private static final String UNKNOWN_LOCATION_STRING = "Unknown address";
	private static final String ERROR_LOCATION_STRING = "Error translating address";

	private static final long serialVersionUID = 849974930125680855L;

	/**
	 * Street holds the marker text and every other part is null, so toString yields the marker
	 * followed by one trailing space.
	 */
	public static GeoAddress UNKNOWN_LOCATION = new GeoAddress(
			UNKNOWN_LOCATION_STRING, null, null, null);

	public static GeoAddress ERROR_LOCATION = new GeoAddress(
			ERROR_LOCATION_STRING, null, null, null);

	private String street = null;
	private String postcalCode = null;
	private String city = null;
	private String countryCode = null;

	/**
	 * Default constructor
	 * 
	 * @param street
	 *            string representation of the street
	 * @param postalCode
	 *            string representation of the postal/zip code
	 * @param city
	 *            string representation of the city
	 * @param countryCode
	 *            string representation of the country code
	 */
	public GeoAddress(String street, String postalCode, String city,
			String countryCode) {
		super();

		this.street = street;
		this.postcalCode = postalCode;
		this.city = city;
		this.countryCode = countryCode;
	}

	/**
	 * Is this GeoAddress valid enough to display in the UI?
	 * 
	 * @return true if GeoAddress has enough data for display
	 */
	public boolean isValid() {
		// Matches by value, so any GeoAddress whose street equals either marker text counts as
		// invalid, not just the two shared instances; a null street counts as valid.
		return !UNKNOWN_LOCATION_STRING.equals(street)
				&& !ERROR_LOCATION_STRING.equals(street);

	}

	public String getStreet() {
		return street;
	}

	public String getPostcalCode() {
		return postcalCode;
	}

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String toString() {
		// Each part that is present adds itself plus a space, but the country code adds no space.
		// For example, ("Main St", null, "Springfield", "US") gives "Main St Springfield US",
		// while a null country code leaves a trailing space.
		StringBuffer locality = new StringBuffer();

		// street
		if (street != null) {
			locality.append(street);
			locality.append(" ");
		}

		// postcalCode
		if (postcalCode != null) {
			locality.append(postcalCode);
			locality.append(" ");
		}

		// city
		if (city != null) {
			locality.append(city);
			locality.append(" ");
		}

		// country code
		if (countryCode != null)
			locality.append(countryCode);

		return locality.toString();
	}
	
	public String toCityLevelString() {
		// Joins the parts the same way as toString but leaves out the street, so an address with
		// only a street gives an empty string.
		StringBuffer locality = new StringBuffer();

		// postcalCode
		if (postcalCode != null) {
			locality.append(postcalCode);
			locality.append(" ");
		}

		// city
		if (city != null) {
			locality.append(city);
			locality.append(" ");
		}

		// country code
		if (countryCode != null)
			locality.append(countryCode);

		return locality.toString();
	}
}
