/*
 * Builds the whole GPX text in memory. The title and locationResources fields it reads are set
 * through the base constructor call, which also passes the "gpx" extension and the message shown
 * once the file is written.
 */
package com.torletec.latify.core.history.gpx;

import android.content.Context;

import com.torletec.latify.core.R;
import com.torletec.latify.core.data.LocationResource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes the locations as one GPX 1.1 track, in list order.
 */
public class LocationPointsGpxExporter extends LocationPointsExporter {

	public LocationPointsGpxExporter(Context context, List<LocationResource> locationResources) {
		super(context, "Latify locations", "gpx", R.string.history_map_gpx_export_written, locationResources);
	}

	@Override
	public String getContentAsString() {
		// GPX times are UTC.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Timestamp 0 is written as 1970-01-01T00:00:00Z whatever the device's zone, because the
		// formatter is set to UTC.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The document grows in this buffer and is returned as one string.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<gpx version=\"1.1\" creator=\"Latify\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		// All points go into one track segment, so a viewer draws them as one continuous line in
		// list order.
		sb.append("<trk><name>" + title + "</name><trkseg>\n");
		for (LocationResource locationResource : locationResources) {
			sb.append("<trkpt lat=\"" + locationResource.getLatitude() + "\" lon=\""
					+ locationResource.getLongitude() + "\">");
			sb.append("<ele>" + locationResource.getAltitude() + "</ele>");
			sb.append("<time>" + timeFormat.format(new Date(locationResource.getTimestamp())) + "</time>");
			sb.append("</trkpt>\n");
		}
		sb.append("</trkseg></trk>\n");
		sb.append("</gpx>\n");
		return sb.toString();
	}
}
