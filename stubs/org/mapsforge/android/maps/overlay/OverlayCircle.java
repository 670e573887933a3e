// Stand-in for the mapsforge 0.3 map library, which no registry serves: a circle around a point.
package org.mapsforge.android.maps.overlay;

import org.mapsforge.core.GeoPoint;

public class OverlayCircle {
	GeoPoint center;

	public void setCircleData(GeoPoint center, float radius) {
		this.center = center;
	}
}
