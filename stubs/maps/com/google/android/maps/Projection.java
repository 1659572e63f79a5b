// Stand-in for the Google Maps add-on's Projection: Web Mercator with 256-pixel tiles, between
// positions and the pixels of a MapView at its current centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between microdegree positions and view pixels by offsetting world coordinates from the
 * map centre by half the view's size.
 */
public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double worldSize() {
		return 256.0 * (1 << map.getZoomLevel());
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize();
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		GeoPoint centre = map.getMapCenter();
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - worldX(centre.getLongitudeE6() / 1E6) + map.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - worldY(centre.getLatitudeE6() / 1E6) + map.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint centre = map.getMapCenter();
		double wx = worldX(centre.getLongitudeE6() / 1E6) + x - map.getWidth() / 2.0;
		double wy = worldY(centre.getLatitudeE6() / 1E6) + y - map.getHeight() / 2.0;
		double longitude = wx / worldSize() * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}
}
