// Stand-in for the mapsforge 0.3 map library, which no registry serves: a geographic point.
package org.mapsforge.core;

public class GeoPoint {
	private final double latitude;
	private final double longitude;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this(latitudeE6 / 1E6, longitudeE6 / 1E6);
	}

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
