/*
 * Builds the KML text in memory from the title and locationResources fields set through the base
 * constructor call. Each location writes its own placemark through toKmlString, so this class adds
 * only the document wrapper.
 */
package com.torletec.latify.core.history.gpx;

import android.content.Context;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;

import java.util.List;

/**
 * Writes the locations as a KML document with one placemark per location, in list order.
 */
public class LocationPointsKmlExporter extends LocationPointsExporter {

	public LocationPointsKmlExporter(Context context, List<LocationResource> locationResources) {
		super(context, "Latify locations", "kml", R.string.history_map_kml_export_written, locationResources);
	}

	@Override
	public String getContentAsString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
		sb.append("<Document><name>" + title + "</name>\n");
		for (LocationResource locationResource : locationResources) {
			// One placemark per line; an empty list still gives an empty Document element.
			sb.append(locationResource.toKmlString());
			sb.append("\n");
		}
		sb.append("</Document>\n");
		sb.append("</kml>\n");
		return sb.toString();
	}
}
