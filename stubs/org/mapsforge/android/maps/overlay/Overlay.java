// Stand-in for the mapsforge 0.3 map library, which no registry serves: a layer of the MapView (nothing is drawn).
package org.mapsforge.android.maps.overlay;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

public abstract class Overlay {
	public enum EventType {
		TAP
	}

	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}
}
