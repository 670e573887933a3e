// Stand-in for the mapsforge 0.3 map library, which no registry serves: Web Mercator pixels of the
// MapView's centre, zoom level and size, 256 px tiles.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double mapSize() {
		return 256.0 * Math.pow(2, mapView.zoomLevel);
	}

	private double pixelX(double longitude) {
		return (longitude + 180) / 360 * mapSize();
	}

	private double pixelY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		out.x = (int) Math.round(pixelX(in.getLongitude()) - pixelX(mapView.center.getLongitude()) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(pixelY(in.getLatitude()) - pixelY(mapView.center.getLatitude()) + mapView.getHeight() / 2.0);
		return out;
	}

	GeoPoint fromPixels(float x, float y) {
		double px = x - mapView.getWidth() / 2.0 + pixelX(mapView.center.getLongitude());
		double py = y - mapView.getHeight() / 2.0 + pixelY(mapView.center.getLatitude());
		double longitude = px / mapSize() * 360 - 180;
		double latitude = 90 - 360 * Math.atan(Math.exp((py / mapSize() - 0.5) * 2 * Math.PI)) / Math.PI;
		return new GeoPoint(latitude, longitude);
	}
}
