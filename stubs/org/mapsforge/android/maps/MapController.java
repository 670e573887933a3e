// Stand-in for the mapsforge 0.3 map library, which no registry serves: sets the zoom of its MapView.
package org.mapsforge.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		mapView.redrawTiles();
	}
}
