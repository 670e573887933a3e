// Stand-in for the mapsforge 0.3 map library, which no registry serves: a line through points.
package org.mapsforge.android.maps.overlay;

import org.mapsforge.core.GeoPoint;

public class OverlayWay {
	final GeoPoint[][] wayNodes;

	public OverlayWay(GeoPoint[][] wayNodes) {
		this.wayNodes = wayNodes;
	}
}
