// Stand-in for the Google Maps add-on's Projection: Web Mercator pixels (256 per tile) around the
// MapView's center at its zoom level; fromPixels undoes toPixels.
package com.google.android.maps;

import android.graphics.Point;

/**
 * A concrete class tied to one MapView, unlike the add-on's Projection interface; it has no
 * metersToEquatorPixels and reads the view's center and zoom anew on each call.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize();
		out.x = (int) Math.round(worldX(in, size) - worldX(mapView.center, size) + mapView.getWidth() / 2);
		out.y = (int) Math.round(worldY(in, size) - worldY(mapView.center, size) + mapView.getHeight() / 2);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize();
		double wx = x - mapView.getWidth() / 2 + worldX(mapView.center, size);
		double wy = y - mapView.getHeight() / 2 + worldY(mapView.center, size);
		double lon = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	private double worldSize() {
		return 256.0 * (1 << mapView.zoomLevel);
	}

	private static double worldX(GeoPoint p, double size) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
	}

	private static double worldY(GeoPoint p, double size) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
	}
}
